/*
 * Full-screen splash that runs AppInitializator off the main thread and keeps itself visible for
 * at least a second. On success it finishes and opens the main screen through CoreFactory. On
 * failure it logs the error and shows a dialog whose OK button closes the activity.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import ru.velsarix.karaoke.common.AlertDialogBuilder;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Обеспечиваем полноэкранный интерфейс
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View decorView = getWindow().getDecorView();
			// Hides both the navigation bar and the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		new AppInitializerTask().execute((Void[])null);

	}

	private void showInitErrorDialog(String message) {
		new AlertDialogBuilder(this).setTitle("Ошибка =(").setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						SplashActivity.this.finish();
					}
				}).show();
	}

	/**
	 * mEx is written on the background thread and read in onPostExecute on the UI thread, after
	 * doInBackground returns.
	 */
	private class AppInitializerTask extends AsyncTask<Void, Void, Boolean> {

		private Throwable mEx;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				Date start = new Date();
				new AppInitializator().initialize();
				Date end = new Date();
				// Example: if initialization takes 300 ms, the thread sleeps a further 700 ms. If
				// it takes 1200 ms, there is no sleep.
				long time = end.getTime() - start.getTime();
				// Keep the splash visible for at least one second
				if (time < 1000) {
					Thread.sleep(1000 - time);
				}
			} catch (final Throwable ex) {
				// Any Throwable, Errors included, is kept for logging and turns into a false
				// result.
				mEx = ex;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// The splash finishes before the main screen starts, so Back from there does not
				// return to it.
				finish();
				CoreFactory.startMainActivity(SplashActivity.this);
			} else {
				// TODO - добавить проверку подключения к интернету, если нет, вывести соответствующее сообщение, иначе общее
				showInitErrorDialog(getString(R.string.initialization_error));
				AppLog.e(SplashActivity.this, mEx);
			}

		}
	}

}
