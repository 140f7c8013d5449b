/*
 * Background worker that reinitializes the online database helper, rebases the content provider,
 * then broadcasts DB_CHANGED_ACTION so listeners can reload; any exception is logged, not
 * propagated.
 */
package ru.velsarix.karaoke.downloadservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.db.AppContentProvider;
import ru.velsarix.karaoke.db.OnlineDbHelper;

/**
 * Сервис для обновления и скачивания базы караоке.
 */
public class DbDownloadService extends IntentService {
	private static final String TAG = "DbDownloadService";
	public static final String DB_CHANGED_ACTION = "DB_CHANGED_ACTION";
	/**
	 * Static completion flag: it is reset when an instance is created and set in the finally
	 * block, so it becomes true after each run whether or not initialization succeeded.
	 */
	public static Boolean m_Downloaded = false;

	public DbDownloadService() {
		super("DbDownloadService");
		m_Downloaded = false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		try {
			OnlineDbHelper.initilize();
			AppContentProvider.rebase();
			App.getInstance().sendBroadcast(new Intent(DB_CHANGED_ACTION));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			m_Downloaded = true;
		}
	}
}
