/*
 * Hosts a single fragment in gallery_container, chosen from intent extras: BarInfoFragment when a
 * tab is given, otherwise InfoDinamicHolderFragment. The startActivity overloads pack title,
 * section, tab and a background resource id into the intent. The background id is written in
 * onSaveInstanceState and read back on recreation. The fragment is added only on first creation,
 * because the fragment manager restores it afterwards.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.velsarix.karaoke.fragments.gallery.InfoDinamicHolderFragment;
import ru.velsarix.karaoke.fragments.gallery.info.BarInfoFragment;

public class InfoBarActivity extends FragmentActivity {
	protected static final String TITLE_KEY = "TITLE_KEY";
	protected static final String SECTION_KEY = "SECTION_KEY";
	public static final String BACKGROUND_KEY = "BACKGROUND_KEY";
	protected static final String TAB_KEY = "TAB_KEY";
	private int mBcgResId;

	/**
	 * With a null tab, onCreate takes the InfoDinamicHolderFragment path.
	 */
	public static void startActivity(Activity activity, String title, String section, int bcgResId) {
		startActivity(activity, title, section, null, bcgResId);
	}

	public static void startActivity(Activity activity, String title, String section, String tab) {
		// A background id of 0 is passed, which clears the root background in onCreate.
		startActivity(activity, title, section, tab, 0);
	}

	public static void startActivity(Activity activity, String title, String section, String tab, int bcgResId) {
		Intent intent = new Intent(activity, InfoBarActivity.class);
		intent.putExtra(TITLE_KEY, title);
		intent.putExtra(SECTION_KEY, section);
		intent.putExtra(TAB_KEY, tab);
		intent.putExtra(BACKGROUND_KEY, bcgResId);
		activity.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// On recreation, the saved bundle supplies the background id instead of the intent.
		Bundle b = savedInstanceState;
		if (b == null) {
			b = getIntent().getExtras();
		}
		mBcgResId = b.getInt(BACKGROUND_KEY);
		findViewById(R.id.root).setBackgroundResource(mBcgResId);

		// Adding again after recreation would stack a second copy over the restored fragment.
		if (savedInstanceState == null) {
			String title = getIntent().getStringExtra(TITLE_KEY);
			String section = getIntent().getStringExtra(SECTION_KEY);
			String tab = getIntent().getStringExtra(TAB_KEY);
			if (tab != null)
				getSupportFragmentManager().beginTransaction().add(R.id.gallery_container, BarInfoFragment.getInstance(title, section, tab))
						.commit();
			else
				getSupportFragmentManager().beginTransaction().add(R.id.gallery_container, InfoDinamicHolderFragment.getInstance(title, section))
						.commit();

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BACKGROUND_KEY, mBcgResId);
	}
}
