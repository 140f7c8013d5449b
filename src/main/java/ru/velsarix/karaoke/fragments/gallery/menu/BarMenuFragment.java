/*
 * Shows a grid of menu items for one section and tab, fetched through a support-library loader.
 * onCreate restores the items, section, tab, title and category index from saved state, or else
 * from the arguments set by getInstance. onCreateView builds the adapter over the item list, and
 * onActivityCreated gives it the screen width, attaches it and starts a load when nothing was
 * restored. The nested loader calls the Api in the background, writes the items to a private
 * per-section-and-tab file cache, and falls back to that cache when the call throws.
 * onLoadFinished refills mData's items and notifies the adapter; pull-to-refresh asks the image
 * download service to refresh, then reloads; a tap opens the image viewer at that item.
 */
package ru.velsarix.karaoke.fragments.gallery.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.velsarix.karaoke.Api;
import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.BarMenuItemsListData;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AppGridView;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.fragments.BarMenuAdapter;
import ru.velsarix.karaoke.fragments.gallery.info.BarInfoFragment;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;

public class BarMenuFragment extends PlaceholderFragment
        implements LoaderManager.LoaderCallbacks<BarMenuItemsListData>, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * These keys are used in the saved-state bundle, and section and tab also in the loader's
     * argument bundle; DATA_KEY also ends each cache file name.
     */
    private static final String DATA_KEY = "ListFragment.DATA_KEY";

    private static final String FIRST_VISIBLE_POSITION_KEY = "ListFragment.FIRST_VISIBLE_POSITION_KEY";
    private static final String FIRST_VISIBLE_VIEW_KEY = "ListFragment.FIRST_VISIBLE_VIEW_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String SECTION_KEY = "SECTION_KEY";
    public static final String TAB_KEY = "TAB_KEY";


    /**
     * The page number and refresh flag go into the loader arguments along with section and tab.
     */
    public static final String PAGE_KEY = "ListFragment.URL_KEY";
    private static final String IS_REFRESH_KEY = "ListFragment.IS_REFRESH_KEY";
    private static final String CURRENT_CATEGORY_INDEX_KEY = "CURRENT_CATEGORY_INDEX_KEY";
    private static final String TAG = "BarInfoFragment";

    private BarMenuAdapterBase mAdapter;
    protected BarMenuItemsListData mData;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    protected AppGridView mListView;
    private TextView mEmptyTextView;
    protected String mTitle;
    protected String mSection;
    protected String mTab;
    private int m_CurrentCategoryIndex = 0;

    /**
     * Stores title, section and tab in the arguments so they survive recreation; onCreate reads
     * them back.
     */
    public static BarMenuFragment getInstance(String title, String section, String tab) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(SECTION_KEY, section);
        bundle.putString(TAB_KEY, tab);
        BarMenuFragment fragment = new BarMenuFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, so this screen shows an empty options menu;
        // setHasOptionsMenu(true) in onCreate is what makes this callback run.
        menu.clear();
    }

    public BarMenuFragment() {
        // Starts with an empty list so the views can read its size before any load or restore.
        mData = new BarMenuItemsListData();
    }

    @Override
    public String getUniqueName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle data = null;
        // Saved state takes precedence over arguments. Both carry section, tab and title, but only
        // saved state carries the loaded items and the category index.
        if (savedInstanceState != null) data = savedInstanceState;
        else data = getArguments();

        if (data != null) {
            if (data.containsKey(DATA_KEY))
                mData = (BarMenuItemsListData) data.getSerializable(DATA_KEY);
            if (data.containsKey(SECTION_KEY))
                mSection = data.getString(SECTION_KEY);
            if (data.containsKey(TAB_KEY))
                mTab = data.getString(TAB_KEY);
            if (data.containsKey(TITLE_KEY))
                mTitle = data.getString(TITLE_KEY);
            m_CurrentCategoryIndex = data.getInt(CURRENT_CATEGORY_INDEX_KEY, 0);
        }



    }

    protected int getFragmentResId() {
        return R.layout.fragment_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getFragmentResId(), container, false);
        assert rootView != null;

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The adapter is created here, after onCreate has restored mData, so it is built over the
        // restored items.
        initAdapter();


        mListView = (AppGridView) rootView.findViewById(R.id.gridView1);
        mListView.setOnItemClickListener(this);

        mEmptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
        // The empty-text view is hidden when restored items exist; setLoading later changes only
        // its text, not its visibility.
        mEmptyTextView.setVisibility(mData.getItems().size() > 0 ? View.GONE : View.VISIBLE);

        ListImageLoader.getInstance();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!TextUtils.isEmpty(mTitle))
            setTitle(mTitle);
        // The width is set before the adapter is attached, so the first getView calls compute
        // image heights from the real screen width rather than 0.
        setAdapterImageHeight();
        mListView.setAdapter(mAdapter);

        // Loads page 1 only when there is nothing restored; a recreated fragment with saved items
        // shows them without a network call.
        if (mData.getItems().size() == 0) loadData(1, true);
    }


    protected AsyncTaskLoader<BarMenuItemsListData> createLoader(int id, Bundle args) {
        // The loader reads section and tab from the argument bundle that loadData builds.
        return new OrdersListLoader(getActivity(), args.getString(SECTION_KEY), args.getString(TAB_KEY));
    }

    @Override
    public Loader<BarMenuItemsListData> onCreateLoader(int id, Bundle args) {

        Loader loader = null;

        // Any other id returns null. The spinner is turned on before the loader is created.
        if (id == getLoaderId()) {
            setLoading(true);
            loader = createLoader(id, args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<BarMenuItemsListData> loader, BarMenuItemsListData data) {
        // The error is logged, but the items that came with it (the cached fallback) are still
        // applied below.
        if (data != null && data.getError() != null) {
            AppLog.e(getActivity(), data.getError());
        }
        // An empty result leaves the current items in place, so a failed fetch with no cache does
        // not wipe a list already on screen. The list is refilled with clear and addAll rather
        // than replaced, keeping mData as the object the adapter was built from.
        if (data != null && data.getItems().size() > 0) {
            mData.getItems().clear();
            mData.getItems().addAll(data.getItems());

            setAdapterImageHeight();
            notifyDataSetChanged();
            mListView.refreshDrawableState();
        }
        setLoading(false);
    }

    private void setAdapterImageHeight() {
        // Needs an attached activity to reach the window manager; when detached, the adapter keeps
        // its previous width.
        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            mAdapter.setDisplayWidth(dm.widthPixels);
        }
    }

    @Override
    public void onLoaderReset(Loader<BarMenuItemsListData> loader) {
        setLoading(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mListView != null) {
            outState.putInt(FIRST_VISIBLE_POSITION_KEY, mListView.getFirstVisiblePosition());
            View v = mListView.getChildAt(0);
            // Top offset of the first visible cell, or 0 when the grid has no children.
            outState.putInt(FIRST_VISIBLE_VIEW_KEY, (v == null) ? 0 : v.getTop());
        }

        // The whole item list is serialized, so a restored fragment skips reloading.
        outState.putSerializable(DATA_KEY, mData);
        outState.putString(SECTION_KEY, mSection);
        outState.putString(TAB_KEY, mTab);
        outState.putString(TITLE_KEY, mTitle);
        outState.putInt(CURRENT_CATEGORY_INDEX_KEY, m_CurrentCategoryIndex);
    }

    public void reloadData() {
        loadData(1, true);
    }


    public void loadData(int page, boolean isRefresh) {
        Bundle params = new Bundle();
        params.putInt(PAGE_KEY, page);
        params.putBoolean(IS_REFRESH_KEY, isRefresh);
        params.putString(SECTION_KEY, mSection);
        params.putString(TAB_KEY, mTab);
        setLoading(true);

        // restartLoader is used when a loader with this id exists so the new argument bundle takes
        // effect; initLoader would reuse the existing loader with its old arguments.
        if (getLoaderManager().getLoader(getLoaderId()) != null) {
            getLoaderManager().restartLoader(getLoaderId(), params, this);
        } else {
            getLoaderManager().initLoader(getLoaderId(), params, this);
        }
    }

    private int getLoaderId() {
        return BarMenuAdapterBase.ID;
    }

    protected void setEmptyText(String text) {
        mEmptyTextView.setText(text);
    }

    protected void setLoading(final Boolean loading) {
        try {
            // Skipped when detached, because getString needs an attached fragment. The refreshing
            // state is posted to the layout's queue rather than set directly.
            if (getActivity() != null) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(loading);
                    }
                });

                if (loading) setEmptyText(getString(R.string.loading_));
                else setEmptyText("");
            }
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        }
    }


    protected void initAdapter() {
        mAdapter = createAdapter();
    }

    protected BarMenuAdapterBase createAdapter() {
        // Subclasses can override this to supply another adapter; the default is built over
        // mData's item list.
        return new BarMenuAdapter(getActivity(), getData().getItems());
    }

    protected BarMenuAdapterBase getAdapter() {
        return mAdapter;
    }


    protected void notifyDataSetChanged() {
        getAdapter().notifyDataSetChanged();
    }

    protected BarMenuItemsListData getData() {
        return mData;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        try {
            // Builds one big-image URL per item in list order, so the viewer's URL index matches
            // its item index.
            ArrayList<String> urls = new ArrayList<>();
            for (BarMenuItem info : mData.getItems()) {
                urls.add(info.getBigImgSrc());
            }
            // With the base adapter, id equals the tapped position, because getItemId returns the
            // position.
            MenuImageViewActivity.startActivity(getActivity(), mData.getItems(), urls, (int)id);

        } catch (Throwable e) {
            // Any failure while starting the viewer is logged instead of ending the click with an
            // exception.
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    public void onRefresh() {
        // Ask the download service to refresh all images, then reload the list
        Intent intent = new Intent(App.getInstance(), DownloadImagesService.class);
        intent.putExtra(DownloadImagesService.REFRESH_ALL_KEY, true);
        App.getInstance().startService(intent);
        reloadData();
    }


    public static class OrdersListLoader extends AsyncTaskLoader<BarMenuItemsListData> {

        private String mSection;
        private String mTab;
        /**
         * The last delivered result, kept so onStartLoading can deliver it again without
         * reloading.
         */
        BarMenuItemsListData mApps;
        private final String CACHE_FILE_PATH;

        public OrdersListLoader(Context context, String section, String tab) {
            super(context);
            mSection = section;
            mTab = tab;
            // One cache file per section and tab pair; section "bar" and tab "drinks" give
            // "bar_drinks_ListFragment.DATA_KEY" in the app's private files.
            CACHE_FILE_PATH = mSection + "_" +mTab + "_" + DATA_KEY;

        }

        @Override
        public BarMenuItemsListData loadInBackground() {

            // Starts as an empty result so the catch block has an object to fill from the cache.
            BarMenuItemsListData data = new BarMenuItemsListData();
            try {
                Api api = new Api();
                data = api.loadBarMenuItems(mSection, mTab, getContext().getResources().getInteger(R.integer.IMG_FOLDERS_USING));
                // The cache is rewritten after each successful fetch. saveCache catches its own
                // errors, so a write failure does not reach the fallback below.
                saveCache(data.getItems());
            } catch (Throwable e) {
                // Any throwable from the fetch falls back to the last cached items, and the error
                // is kept for onLoadFinished to log. A missing or unreadable cache gives an empty
                // list.
                data.getItems().addAll(loadCache());
                data.setError(e);
            }

            // Runs on both the fresh and the cached result before it is returned.
            BarInfoFragment.OrdersListLoader.getImageSize(data);

            return data;
        }
        private void saveCache(ArrayList<BarMenuItem> items) {
            FileOutputStream fos = null;
            try {
                // Creates a file with the file path.
                fos = App.getInstance().openFileOutput(CACHE_FILE_PATH, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);

                os.writeObject(items);

                os.close();
            } catch(Throwable e) {
                e.printStackTrace();
            } finally {
                // A failed write skips os.close(), so the file is closed here.
                if (fos != null) try { fos.close(); } catch (IOException e) { }
            }
        }

        protected ArrayList<BarMenuItem> loadCache() {
            //get the list which is previously saved
            ArrayList<BarMenuItem> list;
            FileInputStream fis = null;
            try {
                fis = App.getInstance().openFileInput(CACHE_FILE_PATH);

                ObjectInputStream is = new ObjectInputStream(fis);
                // Unchecked cast; a missing file or a mismatched type lands in the catch and
                // yields an empty list.
                list = (ArrayList<BarMenuItem>) is.readObject();
                is.close();

            } catch (Throwable e) {
                e.printStackTrace();
                list = new ArrayList<BarMenuItem>();
            } finally {
                // A failed read skips is.close(), so the file is closed here.
                if (fis != null) try { fis.close(); } catch (IOException e) { }
            }
            return list;
        }


        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(BarMenuItemsListData apps) {

            // Stored even when the loader is not started, so the next start delivers it.
            mApps = apps;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(apps);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mApps != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mApps);
            }

            if (takeContentChanged() || mApps == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
        }
    }
}
