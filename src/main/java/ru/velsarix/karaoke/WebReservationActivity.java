/*
 * Hosts WebReservationFragment for a URL passed in the launch intent, over a background drawable
 * whose id is also passed in. The background id is saved across recreation. The fragment is added
 * only on first creation, because on recreation the fragment manager restores it. Back is offered
 * to the fragment first.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.velsarix.karaoke.fragments.WebReservationFragment;

public class WebReservationActivity extends FragmentActivity {

	private static final String URL_KEY = "URL_KEY";
	private static final String BACKGROUND_ID_KEY = "BACKGROUND_ID_KEY";
	/**
	 * 0 until onCreate reads it from the saved state or the intent extras.
	 */
	private int mBackgroundResId = 0;

	/**
	 * Запускай эту активити, тут нет никаких проверок
	 * 
	 * @param activity
	 * @param url
	 * @param bgResId
	 */
	public static void startActivity(Activity activity, String url, int bgResId) {
		Intent intent = new Intent(activity, WebReservationActivity.class);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(BACKGROUND_ID_KEY, bgResId);
		activity.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The fragment consumes Back when its onBackPressed returns true. This cast expects the
		// fragment to be in the container.
		if (!((WebReservationFragment)getSupportFragmentManager().findFragmentById(R.id.webreserve_container)).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_reservation);

		Bundle args = savedInstanceState;
		// On recreation the saved bundle holds the background id. On first creation the intent
		// extras do.
		if (savedInstanceState == null) {
			args = getIntent().getExtras();
		}

		// Отрисовка фона.
		mBackgroundResId = args.getInt(BACKGROUND_ID_KEY);
		findViewById(R.id.root).setBackgroundResource(mBackgroundResId);

		// The URL is read only here. On recreation the restored fragment keeps its own state, and
		// adding again would give a second fragment.
		if (savedInstanceState == null) {
			String url = getIntent().getStringExtra(URL_KEY);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.webreserve_container, WebReservationFragment.getInstance(url)).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the background id so onCreate can draw it after recreation.
		outState.putInt(BACKGROUND_ID_KEY, mBackgroundResId);
	}

}
