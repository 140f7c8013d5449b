package ru.velsarix.karaoke;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import com.parse.ParseAnalytics;

import ru.velsarix.karaoke.common.TypefaceSpan;
import ru.velsarix.karaoke.navitems.NavItem;

/**
 * Main activity with the navigation drawer. It inherits the NearbyService binding from
 * NearbyActivity.
 */
public class OldMainActivtiy extends NearbyActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	private boolean doubleBackToExitPressedOnce = false;
	private Handler m_BackHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Set up the drawer.

		String typeFaceName = getString(R.string.app_actionbar_font);
		// The action bar font falls back to the app font. If both are empty, the title keeps its
		// default typeface.
		if (TextUtils.isEmpty(typeFaceName)) {
			typeFaceName = getString(R.string.app_font);
		}

		if (!TextUtils.isEmpty(typeFaceName)) {
			SpannableString s = new SpannableString(getString(R.string.app_name));
			s.setSpan(new TypefaceSpan(this, typeFaceName), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(s);
			}
		}

		mNavigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);

		// If launched from push open selected nav item
		if (getIntent() != null && getIntent().getBooleanExtra(ParseReceiver.PUSH_KEY, false)) {
			// A launch from a push opened through ParseReceiver preselects the drawer item given
			// by the resource. This is set before setUp is called.
			mNavigationDrawerFragment.mCurrentSelectedPosition = getResources().getInteger(R.integer.PARSE_SELECTED_NAV_ITEM_INDEX);
		}

		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));

		ParseAnalytics.trackAppOpenedInBackground(getIntent());

	}

	@Override
	public void onBackPressed() {
		// The first Back press with the drawer closed opens the drawer. When the drawer is open,
		// Back shows a toast and arms a two-second window. A second Back inside that window
		// finishes the activity (the default handling would only pop the fragment back stack).
		if (!doubleBackToExitPressedOnce && mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.open();
		} else if (doubleBackToExitPressedOnce) {
			finish();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.please_select_back_again, Toast.LENGTH_SHORT).show();
			// Pending resets are dropped, so only one timer clears the flag.
			m_BackHandler.removeCallbacksAndMessages(null);
			m_BackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}

	}

	@Override
	public void onNavigationDrawerItemSelected(NavItem navItem) {

		// An item with a click action runs it and shows no fragment.
		Runnable clickAction = navItem.clickAction(this);
		if (clickAction != null) {
			clickAction.run();
		} else {
			showNavItemFragment(navItem);
		}
	}

	private void showNavItemFragment(NavItem navItem) {
		mNavigationDrawerFragment.close();
		FragmentManager fragmentManager = getSupportFragmentManager();

		PlaceholderFragment fragment = (PlaceholderFragment)getSupportFragmentManager().findFragmentById(R.id.container);
		if (getActionBar() != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& getResources().getBoolean(R.bool.CHANGE_APP_ICON_BY_FRAGMENT)) {
			getActionBar().setIcon(navItem.getActionBarImageId());
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// A fragment with the same unique name is reused. A different one gets beforeChange, then
		// is removed; the fragment manager runs its lifecycle from there.
		if (fragment != null && !navItem.getId().equals(fragment.getUniqueName())) {
			fragment.beforeChange();
			fragmentTransaction.remove(fragment);
			fragment = null;
		}
		if (fragment == null) {
			fragment = navItem.createFragment();
		}
		// Every switch is put on the back stack.
		fragmentTransaction.replace(R.id.container, fragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
