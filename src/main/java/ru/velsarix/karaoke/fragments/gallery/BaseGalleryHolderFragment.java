/*
 * Base for fragments that show a ViewPager with tabs, one child fragment per name the adapter
 * reports. onCreateView inflates the layout, gets the adapter from the subclass, links the tabs
 * and reselects the page saved by onSaveInstanceState. AppPagerAdapter takes page count and tab
 * titles from the subclass's name and title arrays. It asks the holder subclass to build each page
 * from the tab name and mSection.
 */
package ru.velsarix.karaoke.fragments.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;

public abstract class BaseGalleryHolderFragment extends PlaceholderFragment {

    ViewPager mViewPager;
    FragmentStatePagerAdapter mAppPagerAdapter;
    protected String mSection;
    protected TabLayout m_TabLayout;
    /** The restored page, for a subclass whose adapter gets its pages only later. */
    protected int mRestoredIndex;

    public BaseGalleryHolderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bars_fragments_holder, container, false);
        assert v != null;

        // Must match the literal used in onSaveInstanceState, where the index is stored.
        final String INDEX_KEY = "INDEX_KEY";

        int index = 0;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(INDEX_KEY))
                index = savedInstanceState.getInt(INDEX_KEY, 0);
        }

        mAppPagerAdapter = createFragmentStatePagerAdapter();

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mAppPagerAdapter);

        m_TabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
        m_TabLayout.setupWithViewPager(mViewPager);

        // Restores the page selected before recreation, or 0 on a fresh start. The pager ignores
        // this while the adapter has no pages.
        mViewPager.setCurrentItem(index);
        mRestoredIndex = index;

        return v;
    }

    /**
     * Returns the adapter built in onCreateView, or null before the view exists.
     */
    protected FragmentStatePagerAdapter getAdapter() {
        return mAppPagerAdapter;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("INDEX_KEY", mViewPager.getCurrentItem());
    }

    protected abstract FragmentStatePagerAdapter createFragmentStatePagerAdapter();

    protected abstract Fragment instantiateGalleryFragment(Bundle args);

    public abstract class AppPagerAdapter extends FragmentStatePagerAdapter {

        public AppPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The count comes from getNames alone, so getTitles must be at least as long.
            // Otherwise getPageTitle throws for the extra positions. The page receives its name
            // under "TAB_KEY" and the holder's section under "SECTION_KEY".
            String name = getNames()[i];
            Bundle args = new Bundle();
            args.putString("TAB_KEY", name);
            args.putString("SECTION_KEY", mSection);
            return instantiateGalleryFragment(args);
        }

        @Override
        public int getCount() {
            return getNames().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitles()[position];
        }

        protected abstract String[] getNames();
        protected abstract String[] getTitles();
    }
}
