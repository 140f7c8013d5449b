/*
 * Opens a menu screen that hosts one fragment in gallery_container. A non-null tab extra makes
 * CoreFactory build the fragment from all the intent extras; otherwise a MenuDinamicHolderFragment
 * gets the title and section. The background id is saved and restored across recreation, like in
 * the info screen.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.velsarix.karaoke.fragments.gallery.MenuDinamicHolderFragment;

public class MenuBarActivity extends FragmentActivity {
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String SECTION_KEY = "SECTION_KEY";
	public static final String BACKGROUND_KEY = "BACKGROUND_KEY";
	
	public static final String TAB_KEY = "TAB_KEY";
	private int mBcgResId;

	/**
	 * Puts no BACKGROUND_KEY extra, so onCreate reads 0 unless the intent gets that key elsewhere.
	 */
	public static void startActivity(Activity activity, String title, String section, String tab) {
		Intent intent = new Intent(activity, MenuBarActivity.class);
		intent.putExtra(TITLE_KEY, title);
		intent.putExtra(SECTION_KEY, section);
		intent.putExtra(TAB_KEY, tab);
		activity.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		Bundle b = savedInstanceState;
		if (b == null) {
			b = getIntent().getExtras();
		}
		mBcgResId = b.getInt(BACKGROUND_KEY);
		// A value of 0 skips the call and keeps the layout's own background.
		if (mBcgResId != 0) findViewById(R.id.root).setBackgroundResource(mBcgResId);

		// Only on first creation, since the fragment manager restores the fragment on later ones.
		if (savedInstanceState == null) {
			String title = getIntent().getStringExtra(TITLE_KEY);
			String section = getIntent().getStringExtra(SECTION_KEY);
			String tab = getIntent().getStringExtra(TAB_KEY);
			if (tab != null)
				getSupportFragmentManager().beginTransaction()
						.add(R.id.gallery_container, CoreFactory.getBarMenuFragmentInstance(getIntent().getExtras())).commit();
			else
				getSupportFragmentManager().beginTransaction().add(R.id.gallery_container, MenuDinamicHolderFragment.getInstance(title, section))
						.commit();

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BACKGROUND_KEY, mBcgResId);
	}
}
