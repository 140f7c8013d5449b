/*
 * Holds a tabbed gallery whose tabs are category folders and titles loaded in the background for
 * one section. onActivityCreated starts or restarts CategoriesLoader with mSection. onLoadFinished
 * fills BarPagerAdapter's arrays from the result or, on a load error, from the copies the last
 * successful load cached in AppPreferences. It then refreshes the pager, reselects a restored page
 * and rebuilds the tabs. Title and section come from saved state first, otherwise from arguments,
 * and subclasses supply the fragment for each page.
 */
package ru.velsarix.karaoke.fragments.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import ru.velsarix.karaoke.Api;
import ru.velsarix.karaoke.ApiBase;
import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.fragments.CategoriesData;

public abstract class BaseDinamicHolderFragment extends BaseGalleryHolderFragment implements LoaderManager.LoaderCallbacks<CategoriesData> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments. When neither exists, mTitle and mSection
        // stay null.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(TITLE_KEY, "");
            mSection = savedInstanceState.getString(FOLDER_KEY, "");
        } else if (getArguments() != null) {
            mTitle = getArguments().getString(TITLE_KEY, "");
            mSection = getArguments().getString(FOLDER_KEY, "");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
        loadData();
    }

    private String mTitle;
    protected static final String TITLE_KEY = "TITLE_KEY";
    protected static final String FOLDER_KEY = "FOLDER_KEY";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, mTitle);
        outState.putString(FOLDER_KEY, mSection);
    }

    private void loadData() {
        Bundle args = new Bundle();
        args.putString(FOLDER_KEY, mSection);
        // An existing loader is restarted so a fresh load runs with the current section. Calling
        // initLoader on it would only redeliver its earlier result.
        Loader loader = getLoaderManager().getLoader(CategoriesLoader.ID);
        if (loader != null) {
            getLoaderManager().restartLoader(CategoriesLoader.ID, args, this);
        } else {
            getLoaderManager().initLoader(CategoriesLoader.ID, args, this);
        }
    }

    @Override
    public String getUniqueName() {
        // Every subclass returns this same name unless it overrides the method.
        return "InfoDinamicHolderFragment";
    }

    @Override
    protected FragmentStatePagerAdapter createFragmentStatePagerAdapter() {
        return new BarPagerAdapter(getChildFragmentManager());
    }

    @Override
    public Loader<CategoriesData> onCreateLoader(int id, Bundle args) {
        Loader<CategoriesData> loader = null;
        if (id == CategoriesLoader.ID) {
            // Only this loader's ID creates a loader; any other ID gets null.
            loader = new CategoriesLoader(getActivity(), args.getString(FOLDER_KEY));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<CategoriesData> loader, CategoriesData data) {
        // A null result leaves the adapter arrays as they are, so the pager only refreshes its
        // current pages.
        if (data != null && data.getError() != null) {
            AppLog.e(getActivity(), data.getError());
            ((BarPagerAdapter) getAdapter()).mFolders = AppPreferences.getStringSet(mSection + ".folders");
            ((BarPagerAdapter) getAdapter()).mTitles = AppPreferences.getStringSet(mSection + ".titles");
        } else if (data != null) {
            // Cached per section for the error path above. Folders and titles must keep the same
            // order and length, because titles are looked up by page position.
            AppPreferences.putStringSet(mSection + ".folders", data.getFolders());
            AppPreferences.putStringSet(mSection + ".titles", data.getTitles());
            ((BarPagerAdapter) getAdapter()).mFolders = data.getFolders().toArray(new String[data.getFolders().size()]);
            ((BarPagerAdapter) getAdapter()).mTitles = data.getTitles().toArray(new String[data.getTitles().size()]);
        }
        getAdapter().notifyDataSetChanged();
        // The page restored after recreation is selected once the pages exist.
        if (mRestoredIndex > 0) {
            mViewPager.setCurrentItem(mRestoredIndex, false);
            mRestoredIndex = 0;
        }
        // Called again so the tabs are rebuilt from the page titles that just arrived.
        m_TabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onLoaderReset(Loader<CategoriesData> loader) {
    }

    public static class CategoriesLoader extends AsyncTaskLoader<CategoriesData> {
        /**
         * Assigned once per process, when the class is first initialised.
         */
        public static final int ID = App.getInstance().getUniqueIntValue();
        /**
         * The last result, redelivered by onStartLoading so a restarted screen gets data without a
         * new load.
         */
        CategoriesData mApps;
        private String folder;

        public CategoriesLoader(Context context, String folder) {
            super(context);
            this.folder = folder;
        }

        @Override
        public CategoriesData loadInBackground() {
            return ApiBase.loadCategories(new Api().getJsonVersion(), folder);
        }

        @Override
        public void deliverResult(CategoriesData apps) {
            mApps = apps;
            if (isStarted()) {
                super.deliverResult(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mApps != null) {
                deliverResult(mApps);
            }
            // If apps are NULL or loader detected any change - force load must occur
            if (takeContentChanged() || mApps == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
        }
    }

    public class BarPagerAdapter extends BaseGalleryHolderFragment.AppPagerAdapter {
        /**
         * Both arrays start empty, so the pager has no pages until onLoadFinished replaces them.
         * They are replaced as whole arrays and are not modified in place.
         */
        public String[] mFolders = new String[0];
        public String[] mTitles = new String[0];

        public BarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected String[] getNames() {
            return mFolders;
        }

        @Override
        protected String[] getTitles() {
            return mTitles;
        }
    }

}
