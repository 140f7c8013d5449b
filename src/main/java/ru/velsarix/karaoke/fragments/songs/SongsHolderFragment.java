/*
 * A fragment that shows song lists in tabs: all songs, favorites and, when RequestsFactory.use()
 * is true, a third requests tab. The number of tabs is the size of mItems, which onCreate fills
 * with null placeholders. AppPagerAdapter creates each page fragment by position when it is first
 * needed and caches it. A broadcast receiver registered in onAttach refreshes the request-count
 * label. A timer started in onResume pings the request factory of the visible page every minute.
 * beforeChange passes the notice on to the visible page and then empties the pager.
 */
package ru.velsarix.karaoke.fragments.songs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.Consts;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.db.DataBaseHelper;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.velsarix.karaoke.nearby.NearbyService;

public class SongsHolderFragment extends PlaceholderFragment {

    AppPagerAdapter mAppPagerAdapter;
    ViewPager mViewPager;
    String mTitle;
    TextView mRequestsSongsCountView;
    private Timer pingTimer;

    private static final String TITLE_KEY = "TITLE_KEY";
    private ArrayList<Object> mItems = new ArrayList<>();

    /**
     * Writes the database authority and online flag into static fields before the fragment exists,
     * so the values apply to every later reader in the process, not just this instance. The title
     * travels in the arguments under TITLE_KEY.
     */
    public static SongsHolderFragment newInstance(String dbAuthority, Boolean isOnline, String title) {
        Consts.App.DB_AUTHORITY = dbAuthority;
        DataBaseHelper.isOnline = isOnline;

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);

        SongsHolderFragment songsHolderFragment = new SongsHolderFragment();
        songsHolderFragment.setArguments(args);
        return songsHolderFragment;
    }

    /**
     * Leaves the static database settings as they are and passes an empty bundle, so
     * onActivityCreated falls back to the karaoke string for the title.
     */
    public static SongsHolderFragment newInstance() {
        Bundle args = new Bundle();
        SongsHolderFragment songsHolderFragment = new SongsHolderFragment();
        songsHolderFragment.setArguments(args);

        return songsHolderFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is applied only when the resource flag is on and the activity has an action
        // bar. It is taken from saved state first, then from the arguments, then from the default
        // string.
        if (App.getInstance().getResources().getBoolean(R.bool.CHANGE_APP_TITLE_BY_FRAGMENT)
                && getActivity() != null && getActivity().getActionBar() != null) {
            mTitle = this.getString(R.string.karaoke);
            if (savedInstanceState != null && savedInstanceState.containsKey(TITLE_KEY)) {
                mTitle = savedInstanceState.getString(TITLE_KEY);
            } else if
                    (getArguments() != null && getArguments().containsKey(TITLE_KEY)) {
                mTitle = getArguments().getString(TITLE_KEY);
            }

            setTitle(mTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the resolved title lets a recreated fragment prefer it over the original
        // arguments.
        outState.putString(TITLE_KEY, mTitle);
    }


    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter also admits NearbyService.REFRESH_DATA_INTENT, but only the table-changed
            // action refreshes the count here.
            if (intent.getAction().equals(RequestsTable.TABLE_DATA_CHANGED_INTENT)) {
                refreshRequestsCount();
            }
        }
    }

    private DataUpdateReceiver dataUpdateReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // One receiver instance is reused across attach cycles, and onDetach unregisters it, so
        // each registration has a matching unregister.
        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver();

        IntentFilter intentFilter = new IntentFilter(NearbyService.REFRESH_DATA_INTENT);
        intentFilter.addAction(RequestsTable.TABLE_DATA_CHANGED_INTENT);
        getActivity().registerReceiver(dataUpdateReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(dataUpdateReceiver);
    }

    private void startRequestPingTimer() {
        pingTimer = new Timer();
        // The task runs on the Timer's own thread, first right away and then every 60000 ms. It
        // casts the visible page to IRequestFactoryListener. Any Throwable, such as a failed cast,
        // is printed here rather than escaping the task.
        pingTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (mAppPagerAdapter.getCurrentFragment() != null)
                                RequestsFactory.getFactory((RequestsFactory.IRequestFactoryListener) mAppPagerAdapter.getCurrentFragment()).pingAsync();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 60000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be scheduled again, so each resume builds a new one and onPause
        // cancels it.
        if (RequestsFactory.use()) {
            startRequestPingTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pingTimer != null)
            pingTimer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the size of this list matters, because getCount returns it: 3 tabs with requests
        // enabled, 2 without. The null entries are never read.
        mItems = new ArrayList<>();
        //filling the empty items (needed instances will be instantiated from getItem(int) )
        for (int i = 0; i < (RequestsFactory.use() ? 3 : 2); i++) {
            mItems.add(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.songs_fragments_holder, container, false);
        assert v != null;

        mRequestsSongsCountView = (TextView) v.findViewById(R.id.songs_count_textView);
        // When requests are off, the label is hidden and refreshRequestsCount does nothing.
        mRequestsSongsCountView.setVisibility(RequestsFactory.use() ? View.VISIBLE : View.GONE);
        refreshRequestsCount();

        // Using the child fragment manager makes this fragment the owner of the page fragments.
        mAppPagerAdapter = new
                AppPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mAppPagerAdapter);
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // When a tab is selected, the page that was showing before gets beforeChange. For example,
        // moving from tab 0 to tab 2 notifies the fragment cached at position 0, if the adapter
        // has not already destroyed it.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int prevPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (prevPosition != -1) {
                    // getFragment returns null for a page that destroyItem removed, and then
                    // nothing is called.
                    BaseSongsFragment fragment = (BaseSongsFragment) mAppPagerAdapter.getFragment(prevPosition);
                    if (fragment != null) fragment.beforeChange();
                }
                prevPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return v;
    }

    private void refreshRequestsCount() {
        try {
            if (RequestsFactory.use()) {
                // The factory is fetched with no listener, and the count comes back through the
                // callback, which writes it into the label.
                RequestsFactory.getFactory(null).getSongsCount(new RequestsFactory.OnSoundsCountResultListener() {
                    @Override
                    public void onSoundsCountResult(int count) {
                        mRequestsSongsCountView.setText(Integer.toString(count));
                    }
                });
            }
        } catch (Throwable ex) {
            // Failures are logged instead of thrown, so a count error does not break view creation
            // or broadcast handling.
            AppLog.e(getActivity(), ex);
        }
    }

    @Override
    public void beforeChange() {
        // The visible page is notified first. Clearing mItems then drops getCount to 0, and
        // notifyDataSetChanged removes every page from the pager.
        if (mAppPagerAdapter != null && mAppPagerAdapter.getCurrentFragment() != null) {
            ((PlaceholderFragment) mAppPagerAdapter.getCurrentFragment()).beforeChange();
        }
        mItems.clear();
        if (mAppPagerAdapter != null) mAppPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public String getUniqueName() {
        return "SongsHolderFragment";
    }


    public class AppPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Caches pages by position so getItem returns the same instance while a page lives, and
         * lets getFragment find a page other than the visible one. Entries are removed in
         * destroyItem.
         */
        private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();
        private Fragment mCurrentFragment;

        public AppPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Position 2 delegates creation to RequestsFactory. A new page is cached right away,
            // so a later getItem for the same position reuses it.
            if (mPageReferenceMap.containsKey(i)) fragment = mPageReferenceMap.get(i);
            else {
                switch (i) {
                    case 0:
                        fragment = Fragment.instantiate(getActivity(), SongsListFragment.class.getName(), null);
                        break;
                    case 1:
                        fragment = Fragment.instantiate(getActivity(), FavoritesFragment.class.getName(), null);
                        break;
                    case 2:
                        fragment = RequestsFactory.createRequestFragment(getActivity());
                        break;
                }
                mPageReferenceMap.put(i, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the page the pager shows. getCurrentFragment stays null until the pager first
            // calls this.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the known tabs get a one-based fallback label. For example,
            // position 3 yields "OBJECT 4".
            String string = "";
            switch (position) {
                case 0:
                    string = getString(R.string.All);
                    break;
                case 1:
                    string = App.getInstance().getString(R.string.songs_favorites);
                    break;
                case 2:
                    string = getString(R.string.Orders);
                    break;

                default:
                    string = "OBJECT " + (position + 1);
                    break;
            }

            return string;
        }
    }


    /**
     * Assumes the view has been created and a page is set as primary, and that this page is a
     * BaseSongsFragment.
     */
    public void refreshData() {
        ((BaseSongsFragment) mAppPagerAdapter.getCurrentFragment()).refreshData();
    }
}
