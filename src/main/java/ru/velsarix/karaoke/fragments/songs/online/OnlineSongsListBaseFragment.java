/*
 * Shows a list of song requests fetched through an online client and lets the user reorder them by
 * long-press drag. The loader RequestsSongsLoader does the fetching. For admins it can rebuild the
 * order in rounds across tables and save that order back, then it fills each item from the local
 * tracks database and caches the list to a private file. The fragment and RequestsSongsAdapter
 * share a single list instance, mData.getItems(), which onLoadFinished refills in place. Every
 * change (drop, admin menu action, search, pull) ends in refreshData, which restarts loader 0 so
 * the server order is shown again.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;
import ru.velsarix.karaoke.db.DataBaseHelper;
import ru.velsarix.karaoke.db.KaraokeTracksTable;
import ru.velsarix.karaoke.fragments.songs.BaseSongsFragment;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.RequestsSongsData;

/**
 * Subclasses supply only the client. Loading, the menu, drag reordering and row binding are all
 * handled here, and the base class supplies the search view, m_SearchText and notifyChanged.
 */
public abstract class OnlineSongsListBaseFragment extends BaseSongsFragment implements
        LoaderManager.LoaderCallbacks<RequestsSongsData>, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag string; not read anywhere in this class.
     */
    private static final String TAG = "OnlineSongsListBaseFragment";
    private BaseAdapter mAdapter;
    private DragSortListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView m_EmptyView;
    /**
     * Handles a finished drag by renumbering sort orders only. The list itself is not reordered
     * locally; the new order becomes visible after the server round trip and reload.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto its own row changes nothing, so no server call is made.
            if (from != to) {
                try {
                    // Adapter positions index the same list as mData.getItems(), so these are the
                    // shared item objects being renumbered in place.
                    RequestSongItem itemFrom = (RequestSongItem) mAdapter.getItem(from);
                    RequestSongItem itemTo = (RequestSongItem) mAdapter.getItem(to);

                    int fromSortOrder = itemFrom.getSortOrder();
                    int toSortOrder = itemTo.getSortOrder();

                    // Moving up: the dragged item takes the target's order and items in between
                    // shift down one place. Example: orders 0..4, drag position 4 to 1, so the
                    // dragged item gets 1 and the items with orders 1, 2 and 3 become 2, 3 and 4.
                    // This assumes each row's position matches its sort order.
                    if (from > to) {
                        itemFrom.setSortOrder(toSortOrder);

                        for (RequestSongItem item : mData.getItems()) {
                            if ((item != itemFrom) && (item.getSortOrder() >= toSortOrder) && (item.getSortOrder() < fromSortOrder))
                                item.setSortOrder(item.getSortOrder() + 1);
                        }
                    } else if (from < to) {
                        // Moving down is the mirror case. Example: drag position 1 to 3 with
                        // orders 0..4, so the dragged item gets 3 and the items with orders 2 and
                        // 3 become 1 and 2.
                        itemFrom.setSortOrder(toSortOrder);

                        for (RequestSongItem item : mData.getItems()) {
                            if ((item != itemFrom) && (item.getSortOrder() > fromSortOrder) && (item.getSortOrder() <= toSortOrder))
                                item.setSortOrder(item.getSortOrder() - 1);
                        }
                    }
                    setLoading(true);

                    // Sends the whole renumbered list, not just the moved item, off the UI thread.
                    new AsyncTask<Integer, Void, Throwable>() {

                        @Override
                        protected Throwable doInBackground(Integer... integers) {

                            Throwable ex = null;
                            try {
                                getClient().updateSongs(mData.getItems());
                            } catch (Throwable e) {
                                ex = e;
                            }
                            return ex;

                        }

                        @Override
                        protected void onPostExecute(Throwable throwable) {
                            super.onPostExecute(throwable);

                            // A failed update is only logged; the reload that follows then shows
                            // whatever order the server still holds.
                            if (throwable != null)
                                AppLog.e(null, throwable);

                            refreshData();
                        }
                    }.execute();
                } catch (Throwable ex) {
                    // Catches failures while renumbering (for example a bad cast or index) so a
                    // drop never crashes the list.
                    AppLog.e(getActivity(), ex);
                }
            }
        }
    };
    /**
     * Its item list is handed to the adapter in createAdapter, so it must be cleared and refilled,
     * never replaced, or the adapter would keep showing a stale list.
     */
    private RequestsSongsData mData = new RequestsSongsData();
    /**
     * Bound to the looper of the thread that builds the fragment; used only to delay search
     * reloads.
     */
    Handler mRefreshDelayHandler = new Handler();
    Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        // Created before any view exists; it is attached to the list in onActivityCreated, once
        // mListView has been inflated.
        mAdapter = createAdapter();
    }

    private BaseAdapter createAdapter() {
        return new RequestsSongsAdapter(getActivity(), mData.getItems());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.requests_songs_list_fragment, container, false);
        assert v != null;

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        // Turns off the pull gesture; setLoading still drives the layout's spinner as the loading
        // indicator.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView = (DragSortListView) v.findViewById(R.id.lvListSong);
        // Returning false declines platform drag events on the refresh layout; row dragging is
        // handled by the DragSortListView itself.
        mSwipeRefreshLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return false;
            }
        });
        mListView.setDropListener(onDrop);


        // Drags start on long press and only reorder rows (removal off). The controller must be
        // both the float view manager and the touch listener, otherwise the list neither draws the
        // floating row nor sees the gesture.
        DragSortController controller = new DragSortController(mListView);
        controller.setRemoveEnabled(false);
        controller.setFlingHandleId(R.id.fling_id);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);

        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        mListView.setDragEnabled(true);
        mListView.setFloatAlpha(0.5f);

        m_EmptyView = (TextView) v.findViewById(R.id.empty_view);
        mListView.setEmptyView(m_EmptyView);

        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(this);

        return v;
    }

    /**
     * Called on the UI thread in onCreateLoader and on background threads by the AsyncTasks and
     * the loader, so implementations must tolerate both.
     */
    public abstract OnlineBaseClient getClient();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mListView and the refresh layout are already set when the
        // adapter is attached and loading starts.
        super.onActivityCreated(savedInstanceState);

        // initialize the list view with the custom adapter
        mListView.setAdapter(mAdapter);

        // Start out with a progress indicator.
        setLoading(true);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Builds the menu for this list. Sort-by-author and sort-by-name items are removed if present,
     * since the order here comes from the server's sort order.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu.findItem(R.id.menu_item_sort_by_author) != null) {
            menu.removeItem(R.id.menu_item_sort_by_author);
        }

        if (menu.findItem(R.id.menu_item_sort_by_name) != null) {
            menu.removeItem(R.id.menu_item_sort_by_name);
        }

        // Admin-only actions; each runs its client call in the background and then reloads the
        // list.
        if (AppPreferences.Requests.isAdmin()) {
            menu.add(App.getInstance().getString(R.string.delete_executed_requests))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The spinner starts before the call so the user sees that work is in
                            // progress until refreshData finishes.
                            setLoading(true);

                            new AsyncTask<Integer, Void, Throwable>() {

                                @Override
                                protected Throwable doInBackground(Integer... integers) {

                                    Throwable ex = null;
                                    try {
                                        getClient().deleteExecutedSongs();
                                    } catch (Throwable e) {
                                        ex = e;
                                    }
                                    return ex;

                                }

                                @Override
                                protected void onPostExecute(Throwable throwable) {
                                    super.onPostExecute(throwable);

                                    // Errors are only logged; the reload runs either way so the
                                    // list reflects the server after the attempt.
                                    if (throwable != null)
                                        AppLog.e(null, throwable);

                                    refreshData();
                                }
                            }.execute();

                            return true;
                        }
                    })
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(App.getInstance().getString(R.string.clear_all_requests))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Clearing all requests needs confirmation; the negative button has no
                            // listener and simply closes the dialog.
                            AlertDialogBuilder dlg = new AlertDialogBuilder(getActivity());
                            dlg.setTitle(App.getInstance().getString(R.string.clear_all_requests))
                                    .setMessage(R.string.clear_all_your_and_tables_songs_question)
                                    .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setLoading(true);

                                            new AsyncTask<Integer, Void, Throwable>() {

                                                @Override
                                                protected Throwable doInBackground(Integer... integers) {

                                                    Throwable ex = null;
                                                    try {
                                                        getClient().clearAllRequests();
                                                    } catch (Throwable e) {
                                                        ex = e;
                                                    }
                                                    return ex;

                                                }

                                                @Override
                                                protected void onPostExecute(Throwable throwable) {
                                                    super.onPostExecute(throwable);

                                                    if (throwable != null)
                                                        AppLog.e(null, throwable);

                                                    refreshData();
                                                }
                                            }.execute();
                                        }
                                    })
                                    .setNegativeButton(R.string.Cancel, null)
                                    .show();

                            return true;
                        }
                    })
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Refresh item shown to every user; it reloads the list the same way as a pull or a drop.
        menu.add("Обновить")
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        refreshData();

                        return true;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Default returns null; subclasses may override this hook.
     */
    protected String getFilter() {
        return null;
    }

    /**
     * Posting to the view queues the change on the UI thread, so the spinner can be toggled from
     * callbacks such as onPostExecute or early lifecycle code before layout.
     */
    @Override
    public void setLoading(final Boolean loading) {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(loading);
            }
        });
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void refreshData() {
        // Skipped when the fragment is detached or not added, since getLoaderManager and the views
        // are not usable then.
        if (!isDetached() && isAdded()) {
            setLoading(true);
            m_EmptyView.setText(R.string.loading);
            // restartLoader discards the old loader and builds a new one through onCreateLoader,
            // which captures the current m_SearchText and client.
            getLoaderManager().restartLoader(0, null, this);
            notifyChanged();
        }
    }

    @Override
    protected void search(String filter) {
        // Relies on m_SearchText being non-null; beforeChange resets it to an empty string.
        // Repeating the same text does not schedule a reload.
        if (!m_SearchText.equals(filter)) {
            m_SearchText = filter;

            // Перезагрузка с задержкой, чтобы не дёргать сервер на каждый введённый символ
            mRefreshDelayHandler.removeCallbacksAndMessages(null);
            mRefreshDelayHandler.removeCallbacks(mRefreshRunnable);
            // Each keystroke cancels the pending reload, so only text that stays unchanged for 600
            // ms triggers refreshData.
            mRefreshDelayHandler.postDelayed(mRefreshRunnable, 600);
        }
    }

    @Override
    public void beforeChange() {

        // The listener is detached while the query is cleared so setQuery does not call
        // onQueryTextChange and schedule a search reload.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);

            searchView.setQuery("", false);

            searchView.setOnQueryTextListener(this);
        }
        m_SearchText = "";
    }

    /**
     * Each new loader stores the search text and client as they are at creation time; later text
     * changes reach the loader only through refreshData restarting it.
     */
    @Override
    public Loader<RequestsSongsData> onCreateLoader(int id, Bundle args) {
        /*
         * Создаю и возвращаю новый loader для текущего контекста
         * приложения.
         */
        RequestsSongsLoader apploader = new RequestsSongsLoader(getActivity(), m_SearchText, getClient());

        return apploader;
    }

    @Override
    public void onLoadFinished(Loader<RequestsSongsData> loader,
                               RequestsSongsData data) {
        // Так как loader может быть переиспользован - надо убедиться, что
        // адаптер не содержит старых значений
        m_EmptyView.setText(R.string.nodata);
        // The spinner stops even when the result carries an error, because a failed load still
        // returns data.
        setLoading(false);
        if ((data != null) && (data.getError() != null)) {
            // An error here means the items came from the file cache, possibly together with some
            // items already built before the failure.
            AppLog.e(getActivity(), data.getError());
        }
        // A null result leaves the current items on screen. Otherwise the shared list is refilled
        // in place so the adapter, which holds the same list, shows the new items.
        if (data != null) {
            mData.getItems().clear();
            mAdapter.notifyDataSetChanged();
            mListView.refreshDrawableState();
            mData.getItems().addAll(data.getItems());
        }

        mAdapter.notifyDataSetChanged();
        mListView.refreshDrawableState();
    }

    /**
     * Only the empty text and spinner are reset; the shared list keeps its items.
     */
    @Override
    public void onLoaderReset(Loader<RequestsSongsData> loader) {
        m_EmptyView.setText(R.string.nodata);
        setLoading(false);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        search(s);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        search(s);
        return true;
    }

    /**
     * Fixed name returned for every subclass.
     */
    @Override
    public String getUniqueName() {
        return "PhpSongsListFragment";
    }

    /**
     * A tap does nothing but hint that reordering needs a long press and drag.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Toast.makeText(getActivity(), R.string.hold_and_drag_song, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pull-to-refresh callback; it is wired up, though the pull gesture is disabled in
     * onCreateView.
     */
    @Override
    public void onRefresh() {
        refreshData();
    }

    // Loader for the requested songs list, with a local file cache as fallback
    public static class RequestsSongsLoader
            extends AsyncTaskLoader<RequestsSongsData> {
        /**
         * One file name in the app's private storage, shared by every instance and subclass, so
         * the last successful load from any client is what a failed load falls back to.
         */
        private final String CACHE_FILE_PATH = "OnlineRequestsSongsLoader";
        /**
         * Last delivered result, kept so onStartLoading can hand it back without reloading.
         */
        RequestsSongsData mApps;
        private String searchText;
        private OnlineBaseClient client;

        public RequestsSongsLoader(Context context, String searchText, OnlineBaseClient client) {
            super(context);
            this.searchText = searchText;
            this.client = client;
        }

        @Override
        public RequestsSongsData loadInBackground() {

            RequestsSongsData data = new RequestsSongsData();

            try {
                List<RequestSongItem> onlineData = client.getSongsList();
                // Non-admins always get the server order unchanged.
                if (client.isAdmin()) {
                    Boolean sortOrderInitialized = false;
                    RequestSongItem lastExecutedOnline = null;
                    for (RequestSongItem item : onlineData) {
                        if (item.isExecuted())
                            lastExecutedOnline = item;
                        // True if any item has a sort order of at least 1000. Only in that case is
                        // the round-based order rebuilt and saved below.
                        sortOrderInitialized = sortOrderInitialized || (item.getSortOrder() >= 1000);
                    }

                    if (sortOrderInitialized) { //не инициализирован sort_order
                        Integer currentTableNum = 0;

                        // Maximum songs per table in one round, from app resources. It must be
                        // above zero, since a table with zero capacity is never given items and
                        // the loop below would not end.
                        int circleCount = App.getInstance().getResources().getInteger(R.integer.CIRCLE_COUNT);

                        Hashtable<Integer, Integer> tables = new Hashtable<>();

                        // находим, начиная с какого стола будем заполнять круг и сколько в каждый круг уже спето (сколько заполнено)
                        if (lastExecutedOnline != null) {
                            // The new order starts at the table of the last executed request,
                            // continuing that table's round.
                            currentTableNum = lastExecutedOnline.getTableNum();

                            tables.put(currentTableNum, 0);
                            int index = onlineData.indexOf(lastExecutedOnline);

                            // Counts consecutive executed items walking back from the last
                            // executed one, up to circleCount, and credits them all to the
                            // starting table. Example: circleCount 3, last executed at index 4,
                            // index 3 executed, index 2 not, so the count is 2 and that table gets
                            // one more song in this round.
                            for (int i = 0; i < circleCount; i++) {

                                if (index - i >= 0) {
                                    RequestSongItem item = onlineData.get(index - i);
                                    if (item.isExecuted())
                                        tables.put(currentTableNum, tables.get(currentTableNum) + 1);
                                    else
                                        break;
                                } else {
                                    break;
                                }
                            }
                            //    Добавление в список тех элементов, которые уже выполнены
                            for (int i = 0; i < index + 1; i++) {
                                data.getItems().add(onlineData.get(i));
                            }
                        }

                        // Table numbers run from 0 to tablesCount inclusive. The while loop ends
                        // only when every item has been placed, which needs each item's table
                        // number to lie in that range.
                        int tablesCount = App.getInstance().getResources().getInteger(R.integer.TABLES_COUNT);
                        // Each pass is one round: tables from currentTableNum up to tablesCount
                        // each take up to circleCount of their unplaced items, in server order.
                        // Later rounds start at table 0 with fresh counts. For example, with
                        // circleCount 1, tablesCount 3 and requests A1 A2 B1 B2, the result is A1
                        // B1 A2 B2.
                        while (data.getItems().size() < onlineData.size()) {
                            for (int iterTableNum = currentTableNum; iterTableNum <= tablesCount; iterTableNum++) {
                                if (!tables.containsKey(iterTableNum))
                                    tables.put(iterTableNum, 0);

                                for (RequestSongItem item : onlineData) {
                                    if (tables.get(iterTableNum) == circleCount)
                                        break;
                                    if (!data.getItems().contains(item) && (item.getTableNum() == iterTableNum)) {
                                        data.getItems().add(item);
                                        tables.put(iterTableNum, tables.get(iterTableNum) + 1);
                                    }
                                }
                            }
                            // Later rounds start from table 0 with empty counts, as the note above
                            // describes.
                            currentTableNum = 0;
                            tables = new Hashtable<>();
                        }
                        // Renumbers 0, 1, 2... in the new order. With at most 1000 items every
                        // order is then below 1000, so later loads take the branch that keeps the
                        // server order.
                        int sortOrder = 0;
                        for (RequestSongItem item : data.getItems()) {
                            item.setSortOrder(sortOrder++);
                        }
                        // сохраняем новый порядок на сервере
                        client.updateSongs(data.getItems());

                    } else {
                        //считаем, что sort_order уже инициализирован
                        data.getItems().addAll(onlineData);
                    }
                } else
                    data.getItems().addAll(onlineData);

                // Server items carry only ids and request data; author, title, favorite,
                // back-vocal and type come from the local tracks table.
                SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();

                SQLiteDatabase db = null;
                try {
                    db = mDbHelper.getReadableDatabase();
                    KaraokeTracksTable table = new KaraokeTracksTable();

                    for (RequestSongItem item : data.getItems()) {
                        Cursor c = null;
                        try {
                            c = table.getSongCursor(db, Integer.toString(item.getSongId()));
                            // Items whose song id has no local row keep whatever fields the server
                            // sent.
                            if (c.moveToFirst()) {
                                item.setAuthor(c.getString(c.getColumnIndex("author")));
                                item.setTitle(c.getString(c.getColumnIndex("title")));
                                item.setIsFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
                                item.setBackVocal(c.getInt(c.getColumnIndex("back_vocal")) == 1);
                                item.setType(c.getString(c.getColumnIndex("type")));
                            }
                        } finally {
                            // Each cursor is closed per item, and the database in the outer
                            // finally, even if filling an item throws.
                            if (c != null)
                                c.close();
                        }
                    }
                } finally {
                    if (db != null)
                        db.close();
                }
                // Only a fully successful load reaches here, so the cache always holds the last
                // good list.
                saveCache(data.getItems());

            } catch (Throwable e) {
                // Cached items are appended to whatever data already holds, and the error travels
                // with the result for onLoadFinished to log.
                data.getItems().addAll(loadCache());
                data.setError(e);
            }

            return data;
        }

        /**
         * Writes the whole list with Java serialization, replacing the previous file. The items
         * must be serializable, otherwise the write fails and is only printed.
         */
        private void saveCache(ArrayList<RequestSongItem> data) {
            FileOutputStream fos = null;
            try {
                fos = App.getInstance().openFileOutput(CACHE_FILE_PATH, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(data);
                os.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Reads the list written by saveCache. A missing or unreadable file yields an empty list
         * instead of an exception.
         */
        protected ArrayList<RequestSongItem> loadCache() {
            ArrayList<RequestSongItem> result;
            FileInputStream fis = null;
            try {
                fis = App.getInstance().openFileInput(CACHE_FILE_PATH);
                ObjectInputStream is = new ObjectInputStream(fis);
                result = (ArrayList<RequestSongItem>) is.readObject();
                is.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
                result = new ArrayList<RequestSongItem>();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (Throwable e) {
                }
            }
            return result;
        }

        /*
         * Этот метод будет вызываться LoaderManager в тот момент, когда надо
         * будет доставить результат.
         */
        @Override
        public void deliverResult(RequestsSongsData apps) {
            // The result is kept even when the loader is stopped, so it can be delivered on the
            // next start.
            mApps = apps;
            if (isStarted()) {
                /*
                 * Если loader все еще "запущен", то надо доставить результат.
                 */
                super.deliverResult(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            // A held result is handed back at once so the list fills without waiting for the
            // network.
            if (mApps != null) {
                /*
                 * Если результат уже загружен
                 */
                deliverResult(mApps);
            }
            /*
             * Если данные изменились с последнего вызова или данные еще
             * никогда не загружались - запускаю загрузку.
             */
            if (takeContentChanged() || mApps == null) {
                // Reloads only when content was marked changed or nothing has loaded yet. Since
                // refreshData always creates a new loader, each refresh starts with no result and
                // fetches.
                forceLoad();
            }
        }

        /**
         * Остановка работы: если loader остановлен, то его загрузку надо
         * отменить.
         */
        @Override
        protected void onStopLoading() {
            // Попытка прервать работу loader'а
            cancelLoad();
        }

        /**
         * Полный сброс.
         */
        @Override
        protected void onReset() {
            // Stopping after the base reset cancels any load still running.
            super.onReset();
            // Останавливаю, если я запущен
            onStopLoading();
        }
    }

    /**
     * Inner class: it uses the fragment's activity, the shared item list and RequestsFactory for
     * deletions. Executed and pending requests use different row layouts.
     */
    public class RequestsSongsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        private static final int NORMAL_VIEW_TYPE = 0;
        private static final int EXECUTED_VIEW_TYPE = 1;
        private final LayoutInflater mInflater;

        /**
         * The same list object as the fragment's mData.getItems(), so the fragment's changes show
         * up here after notifyDataSetChanged.
         */
        protected ArrayList<? extends RequestSongItem> mData;

        public RequestsSongsAdapter(Context context, ArrayList<? extends RequestSongItem> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public RequestSongItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The song id serves as row id, so two requests for the same song share an id.
            return mData.get(position).getSongId();
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list recycle executed and pending rows separately, so a recycled
            // view always has the right layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            RequestSongItem item = getItem(position);
            return item.isExecuted() ? EXECUTED_VIEW_TYPE : NORMAL_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Listeners are attached once when a row is inflated. They read the item from the view
            // tag set at each bind, so a recycled row acts on its current item.
            if (view == null) {
                holder = new ViewHolder();
                switch (getItemViewType(position)) {
                    case EXECUTED_VIEW_TYPE:
                        view = mInflater.inflate(R.layout.item_table_executed_track, parent, false);
                        break;
                    default:
                        view = mInflater.inflate(R.layout.item_table_track, parent, false);
                }

                // Overrides whatever background the inflated layout sets.
                view.setBackgroundResource(android.R.color.transparent);


                holder.title = (TextView) view.findViewById(R.id.tv_track_name);
                holder.comment_button = view.findViewById(R.id.comment_button);
                holder.comment_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                        builder
                                .setTitle("Комментарий")
                                .setMessage(((RequestSongItem) view.getTag()).getComment())
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });

                holder.author = (TextView) view.findViewById(R.id.tv_track_author);
                holder.id = (TextView) view.findViewById(R.id.tv_track_code);
                holder.table_num = (TextView) view.findViewById(R.id.table_num);
                holder.favorite = (CheckBox) view.findViewById(R.id.tv_track_favorite);

                // The favorite box may be missing from a layout, so every use of it is
                // null-checked.
                if (holder.favorite != null)
                    holder.favorite.setOnCheckedChangeListener(this);

                holder.music_note = (ImageView) view.findViewById(R.id.music_note);

                holder.music_type = (TextView) view.findViewById(R.id.music_type);

                holder.delete_button = view.findViewById(R.id.delete_button);
                holder.delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is delegated to the factory chosen for this fragment.
                        RequestsFactory.getFactory(OnlineSongsListBaseFragment.this).deleteSongRequest((RequestSongItem) v.getTag());
                    }
                });

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RequestSongItem item = mData.get(position);

            // The comment button appears only when the request has a comment to show.
            holder.comment_button.setVisibility(TextUtils.isEmpty(item.getComment()) ? View.GONE : View.VISIBLE);
            // Table numbers are shown only to admins.
            holder.table_num.setVisibility(AppPreferences.Requests.isAdmin() ? View.VISIBLE : View.GONE);

            holder.author.setText(item.getAuthor());
            holder.title.setText(item.getTitle());
            holder.id.setText(Integer.toString(item.getSongId()));
            holder.table_num.setText(Integer.toString(item.getTableNum()));
            if (holder.favorite != null) {
                // The listener is removed while the stored state is applied, otherwise binding a
                // row would count as a user toggle and start a FavoritesTask.
                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(item.isFavorite());
                holder.favorite.setOnCheckedChangeListener(this);
                // The tag holds the song id as text; onCheckedChanged matches items and updates
                // the database by it.
                holder.favorite.setTag(holder.id.getText());
            }
            if (holder.music_note != null)
                holder.music_note.setVisibility(item.isBackVocal() ? View.VISIBLE : View.INVISIBLE);

            if (holder.music_type != null) {
                String type = item.getType();

                Boolean backVocal = item.isBackVocal();

                // Appends a marker to the type for back-vocal tracks, or uses the marker alone
                // when the type is empty.
                if (backVocal) {
                    if (!TextUtils.isEmpty(type))
                        type = type + " БЭК";
                    else
                        type = "БЭК";
                }


                holder.music_type.setText(type);
                holder.music_type.setVisibility(View.VISIBLE);
            }
            // Tags are refreshed on every bind so the click listeners reach this row's current
            // item.
            holder.comment_button.setTag(item);
            holder.delete_button.setTag(item);

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Updates every item with the toggled song id, so duplicate requests for one song stay
            // in step, then writes the flag to the local database in the background.
            for (RequestSongItem item : mData)
                if (Integer.toString(item.getSongId()).equals(compoundButton.getTag().toString()))
                    item.setIsFavorite(b);
            new FavoritesTask(compoundButton.getTag().toString(), b).execute();
        }

        class ViewHolder {
            TextView title;
            TextView author;
            TextView id;
            TextView table_num;
            TextView music_type;
            CheckBox favorite;
            ImageView music_note;
            View comment_button;
            View delete_button;
        }

        /**
         * Writes one favorite flag to the local tracks table behind a non-cancelable progress
         * dialog. It must be built on the UI thread while the fragment has an activity, since the
         * dialog is created in the constructor.
         */
        public class FavoritesTask extends AsyncTask<Void, Void, Void> {

            private String mId;
            private Boolean mAdd;

            private ProgressDialog dialog;

            protected Throwable mEx;

            public FavoritesTask(String id, Boolean add) {
                mId = id;
                mAdd = add;

                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setMessage(add ? getString(R.string.adding_to_favorites) : getString(R.string.deleting_from_favorites));
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Void doInBackground(Void... sParams) {

                KaraokeTracksTable karaokeTracksTable = new KaraokeTracksTable();
                karaokeTracksTable.setIsFavorite(mId, mAdd);

                return null;
            }

            @Override
            protected void onPreExecute() {
                try {
                    // Failures showing the dialog are ignored so the database write still runs.
                    dialog.show();
                } catch (Throwable e) {
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                try {
                    // The dialog is dismissed before the rows are redrawn; failures here are also
                    // ignored.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Throwable e) {
                }

                try {
                    if (mEx != null) {
                        AppLog.e(getActivity(), mEx);
                    } else {
                        // Redraws the rows so they show the favorite state already set on the
                        // items.
                        notifyDataSetChanged();
                    }
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);

                }
            }
        }
    }

}
