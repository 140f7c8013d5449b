package ru.velsarix.karaoke;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.velsarix.karaoke.navitems.CustomItem;
import ru.velsarix.karaoke.navitems.HorizontalItem;
import ru.velsarix.karaoke.navitems.NavItem;
import ru.velsarix.karaoke.navitems.NavItems;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer. It lists
 * NavItems.getItems(); the index of the last item that shows a fragment is remembered in
 * AppPreferences and selected again at the next start.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(NavItem navItem);
	}

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private ArrayList<NavItem> mItems;

	/**
	 * The list index of the selected item; the activity may set it before setUp.
	 */
	public int mCurrentSelectedPosition = 0;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_POSITION)) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		} else {
			mCurrentSelectedPosition = AppPreferences.getMainNavigationSelectedIndex();
		}
		mItems = NavItems.getItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.navigation_drawer_list, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		mDrawerListView.setAdapter(new NavItemsAdapter(inflater));
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void open() {
		if (mDrawerLayout != null)
			mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void close() {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * The item of mCurrentSelectedPosition is selected at once.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		selectItem(mCurrentSelectedPosition);
	}

	private void selectItem(int position) {
		selectItem(mItems.get(position), position);
	}

	/**
	 * An item without a click action shows a fragment: its list position (if it has one) is
	 * remembered and checked. The activity is told about every item.
	 */
	private void selectItem(NavItem navItem, int position) {
		if (position >= 0 && navItem.clickAction(getActivity()) == null) {
			mCurrentSelectedPosition = position;
			AppPreferences.setMainNavigationSelectedIndex(position);
		}
		// an action item keeps the shown fragment's row checked
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(navItem);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	/**
	 * One row layout per NavItem type.
	 */
	private class NavItemsAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		NavItemsAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public NavItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return NavItem.getTypesCount();
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getItemType();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			switch (getItem(position).getItemType()) {
				case NavItem.SIMPLE:
				case NavItem.SOCIAL:
				case NavItem.CUSTOM:
					return true;
				default:
					return false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NavItem item = getItem(position);
			switch (item.getItemType()) {
				case NavItem.GROUP:
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.navigation_drawer_group, parent, false);
					((TextView) convertView.findViewById(R.id.nav_item_title)).setText(item.getTitle());
					return convertView;
				case NavItem.EMPTY_GROUP:
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.navigation_drawer_empty_group, parent, false);
					return convertView;
				case NavItem.INVISIBLE:
					if (convertView == null) {
						convertView = new View(parent.getContext());
						convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
					}
					return convertView;
				case NavItem.HORIZONTAL:
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.navigation_drawer_horizontal, parent, false);
					fillHorizontal((LinearLayout) convertView.findViewById(R.id.nav_item_children), (HorizontalItem) item);
					return convertView;
				case NavItem.CUSTOM:
					if (convertView == null)
						convertView = mInflater.inflate(((CustomItem) item).getResId(), parent, false);
					return convertView;
				default:
					// SIMPLE, SIMPLE_UNCLICKABLE and SOCIAL: icon and title
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.navigation_drawer_item, parent, false);
					((ImageView) convertView.findViewById(R.id.nav_item_icon)).setImageResource(item.getImageId());
					TextView titleView = (TextView) convertView.findViewById(R.id.nav_item_title);
					if (item.getTitle() != 0)
						titleView.setText(item.getTitle());
					else
						titleView.setText("");
					return convertView;
			}
		}

		/**
		 * The row shows the icons of the children; a click on one selects that child.
		 */
		private void fillHorizontal(LinearLayout childrenLayout, HorizontalItem item) {
			childrenLayout.removeAllViews();
			for (final NavItem child : item.getItems()) {
				ImageView iconView = (ImageView) mInflater.inflate(R.layout.navigation_drawer_horizontal_icon, childrenLayout, false);
				iconView.setImageResource(child.getImageId());
				if (child.getTitle() != 0)
					iconView.setContentDescription(getString(child.getTitle()));
				iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectItem(child, -1);
					}
				});
				childrenLayout.addView(iconView);
			}
		}
	}
}
