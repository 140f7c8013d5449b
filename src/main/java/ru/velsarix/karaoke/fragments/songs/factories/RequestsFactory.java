/*
 * Drives the song-request feature for whichever backend the stored request type selects. The
 * static getFactory and createRequestFragment map that type to a concrete factory and a matching
 * list fragment. Shared dialogs for ordering a song, choosing a table, entering the admin password
 * and listing connected tables live here, while subclasses supply the backend operations. The
 * listener is held weakly and gives the activity, the list adapter and the refresh hooks. Table
 * number and admin flag are read from AppPreferences.Requests each time, so a change there affects
 * the next call.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Set;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.fragments.songs.RequestsSongsListFragment;
import ru.velsarix.karaoke.fragments.songs.online.ParseRequestsSongsListFragment;
import ru.velsarix.karaoke.fragments.songs.online.PhpSongsListFragment;
import ru.velsarix.karaoke.fragments.songs.online.QuickBloxRequestsSongsListFragment;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;

/**
 * Subclasses implement the abstract backend calls; the public dialog methods only build UI and
 * route the user's choice to them.
 */
public abstract class RequestsFactory {

    /**
     * Sets loading on the listener, fetches connected table numbers on a worker thread, then on
     * the main thread shows them as a plain list or logs the error.
     */
    public void showTablesList(){
        getFactoryListener().setLoading(true);
        new AsyncTask<Integer, Void, Set<Integer>>() {

            // Set on the worker thread in doInBackground and read in onPostExecute, which
            // AsyncTask runs after doInBackground returns.
            Throwable ex = null;

            protected Set<Integer> doInBackground(Integer... v) {
                Set<Integer> list = null;
                try {
                    // Catching Throwable keeps any backend failure off the worker thread; list
                    // stays null and the error path runs instead.
                    list = getConnectedTablesList();
                } catch (Throwable ex) {
                    this.ex = ex;
                }
                return list;
            }

            @Override
            protected void onPostExecute(Set<Integer> result) {
                super.onPostExecute(result);
                if (ex != null) {
                    AppLog.e(null, ex);

                } else {
                    // Dialog order follows the set's iteration order; a result of {2, 5} gives two
                    // rows, each formatted from table_num_ with its number.
                    CharSequence[] tables = new CharSequence[result.size()];
                    int ind = 0;
                    for (Integer tableNum : result) {
                        tables[ind++] = String.format(App.getInstance().getResources().getString(R.string.table_num_), tableNum);
                    }
                    new AlertDialogBuilder(getActivity()).setTitle(R.string.connected_tables)
                            .setItems(tables, null).show();
                }
                // Runs on both the success and the error path.
                refreshData();
            }
        }.execute();
    }

    /**
     * Called on the AsyncTask worker thread, never on the main thread.
     */
    protected abstract Set<Integer> getConnectedTablesList() throws Exception;

    /**
     * A non-admin removes a song by id alone. An admin first marks an unexecuted request as
     * executed, and a second delete on the now executed item removes it from that item's table.
     */
    public void deleteSongRequest(final RequestSongItem requestSongItem){
        if(!AppPreferences.Requests.isAdmin()) {
            deleteSong(requestSongItem.getSongId());
        }else if(requestSongItem.isExecuted()){
            deleteSong(requestSongItem.getTableNum(), requestSongItem.getSongId());
        }else{
            setSongExecuted(requestSongItem.getTableNum(), requestSongItem.getSongId());
        }
    }
    protected abstract void deleteSong(int songId);
    protected abstract void deleteSong(int tableNum, int songId);

    /**
     * Weak, so the factory does not keep the listener alive; get() returns null once the listener
     * has been collected.
     */
    private WeakReference<IRequestFactoryListener> m_Listener;
    protected IRequestFactoryListener getFactoryListener(){
        return m_Listener.get();
    }

    public RequestsFactory(IRequestFactoryListener requestFactoryListener) {
        m_Listener = new WeakReference<>(requestFactoryListener);
    }

    public Activity getActivity(){
        return m_Listener.get().getActivity();
    }

    public void refreshData(){
        m_Listener.get().refreshData();
    }

    public void setTableNum(){
        m_Listener.get().setTableNum();
    }

    /**
     * Static pass-through to the stored preference.
     */
    public static Boolean use() {
        return AppPreferences.Requests.use();
    }
    public static int usedType() {
        return AppPreferences.Requests.usedType();
    }

    /**
     * Each supported stored type maps to one subclass; any other value leaves the result null.
     */
    public static RequestsFactory getFactory(IRequestFactoryListener listener) {
        RequestsFactory factory = null;
        switch (AppPreferences.Requests.usedType()) {
            case AppPreferences.Requests.NEARBY_TYPE:
                factory = new NearbyRequestsFactory(listener);
                break;
            case AppPreferences.Requests.PARSE_TYPE:
                factory = new ParseRequestsFactory(listener);
                break;
            case AppPreferences.Requests.JSON_TYPE:
                factory = new PhpRequestsFactory(listener);
                break;
            case AppPreferences.Requests.QUICKBLOX_TYPE:
                factory = new QuickBloxRequestsFactory(listener);
                break;
        }
        return factory;
    }



    /**
     * Uses the same type mapping as getFactory, but to a fragment class created by name with no
     * arguments; keep the two switches in step. Unknown types return null.
     */
    public static Fragment createRequestFragment(Activity activity) {
        Fragment fragment = null;
        switch (AppPreferences.Requests.usedType()) {
            case AppPreferences.Requests.NEARBY_TYPE:
                fragment = Fragment.instantiate(activity, RequestsSongsListFragment.class.getName(), null);
                break;
            case AppPreferences.Requests.PARSE_TYPE:
                fragment = Fragment.instantiate(activity, ParseRequestsSongsListFragment.class.getName(), null);
                break;
            case AppPreferences.Requests.JSON_TYPE:
                fragment = Fragment.instantiate(activity, PhpSongsListFragment.class.getName(), null);
                break;
            case AppPreferences.Requests.QUICKBLOX_TYPE:
                fragment = Fragment.instantiate(activity, QuickBloxRequestsSongsListFragment.class.getName(), null);
                break;
        }
        return fragment;
    }

    /**
     * Builds a SongItem from the cursor row at this adapter position. When requests are on but no
     * table is stored ("-1"), it asks for a table first, and the callback re-enters this method
     * for the same position.
     */
    public void showRequestDialog(final int position) {
        try {
            Cursor c = (Cursor) m_Listener.get().getAdapter().getItem(position);
            // ставим заказ песни
            final SongItem songItem = new SongItem();
            songItem.setSongId(c.getInt(c.getColumnIndex("karaoke_id")));
            songItem.setAuthor(c.getString(c.getColumnIndex("author")));
            songItem.setTitle(c.getString(c.getColumnIndex("title")));
            // The column holds an integer flag; only 1 counts as true.
            songItem.setBackVocal(c.getInt(c.getColumnIndex("back_vocal")) == 1);
            songItem.setType(c.getString(c.getColumnIndex("type")));
            // With requests turned off, neither branch runs and the tap does nothing.
            if (AppPreferences.Requests.use()
                    && "-1".equals(AppPreferences.Requests.getTableNum())) {
                showSelectTableDialog(new Runnable() {
                    @Override
                    public void run() {
                        showRequestDialog(position);
                    }
                });
            } else if (AppPreferences.Requests.use()) {
                // The comment field is read only when a table is finally chosen, so text typed
                // before confirming is what gets sent.
                final View view = View.inflate(getActivity(), R.layout.request_comment_layout, null);
                final EditText messageEditText = (EditText) view.findViewById(R.id.editText);
                new AlertDialogBuilder(getActivity())
                        .setMessage(R.string.to_order_question)
                        .setView(view)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    if (AppPreferences.Requests.isAdmin()) {
                                        // TABLES_COUNT + 1 rows so the row index equals the table
                                        // number: with TABLES_COUNT 10 there are rows for tables 0
                                        // to 10, and tapping the last passes 10.
                                        CharSequence[] tableNums = new CharSequence[App.getInstance().getResources().getInteger(R.integer.TABLES_COUNT) + 1];
                                        for (int i = 0; i < tableNums.length; i++) {
                                            tableNums[i] = String.format(App.getInstance().getResources().getString(R.string.table_num_), i);
                                        }
                                        new AlertDialogBuilder(getActivity())
                                                .setTitle(R.string.select_table_num)
                                                .setItems(tableNums, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addSongToTable(which, songItem, messageEditText.getText().toString());
                                                    }
                                                })
                                                .setNegativeButton(R.string.Cancel, null)
                                                .show();
                                    } else {
                                        // A non-admin can only order for the table stored in
                                        // preferences.
                                        addSongToTable(AppPreferences.Requests.getTableNumInt(), songItem, messageEditText.getText().toString());
                                    }

                                } catch (Throwable ex) {
                                    // Errors raised while placing the order are logged against the
                                    // activity rather than propagated out of the click handler.
                                    AppLog.e(getActivity(), ex);
                                }
                            }
                        })
                        .setNegativeButton(R.string.NO, null)
                        .show();
            }
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
        }
    }

    protected abstract void addSongToTable(int index, SongItem songItem, String message);

    /**
     * Shows a single-choice list of tables 0 to TABLES_COUNT with the stored table preselected;
     * nothing happens unless Choose is pressed with a different table.
     */
    public void showSelectTableDialog(final Runnable callback) {
        CharSequence[] tableNums = new CharSequence[App.getInstance().getResources().getInteger(R.integer.TABLES_COUNT) + 1];
        for (int i = 0; i < tableNums.length; i++) {
            tableNums[i] = String.format(App.getInstance().getResources().getString(R.string.table_num_), i);
        }
        // One-element array so the anonymous click listener can update the choice;
        // Integer.parseInt throws if the stored string is not an integer.
        final int[] selectedTableNum = {Integer.parseInt(AppPreferences.Requests.getTableNum())};
        new AlertDialogBuilder(getActivity())
                .setTitle(R.string.select_table_num)
                .setSingleChoiceItems(tableNums, selectedTableNum[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selectedTableNum[0] = item;
                    }
                })
                .setPositiveButton(R.string.Choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same table as stored: no action. Table 0 needs the admin password. Any
                        // other table goes to the change-table flow.
                        if (selectedTableNum[0] != AppPreferences.Requests.getTableNumInt()) {
                            if (selectedTableNum[0] == 0) {
                                showAdminTablePasswordDialog(callback);
                            } else {
                                showChangeTableSongsActionDialog(selectedTableNum[0], callback);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * The callback is handed on only in the branch without a choice dialog.
     */
    private void showChangeTableSongsActionDialog(final int tableNum, Runnable callback) {
        Boolean isAdmin = AppPreferences.Requests.isAdmin();
        // Admins, and users with no stored requests, skip the action choice.
        if (!isAdmin && new RequestsTable().hasSongs()) {
            CharSequence[] choiceItems = new CharSequence[]{
                    App.getInstance().getResources().getString(R.string.remove_ordered_songs),
                    App.getInstance().getResources().getString(R.string.move_songs_to_new_table),
                    App.getInstance().getResources().getString(R.string.change_table_and_leave_songs)
            };
            new AlertDialogBuilder(getActivity())
                    .setTitle(R.string.select_action)
                    .setItems(choiceItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indices follow the order of choiceItems above; reorder both
                            // together.
                            switch (which) {
                                case 0:
                                    changeTableAndDeleteAll(tableNum);
                                    break;
                                case 1:
                                    changeTableAndMoveSongs(tableNum);
                                    break;
                                case 2:
                                    changeTableAndLeaveSongs(tableNum);
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            changeTableWhithoutSongs(tableNum, callback);
        }
    }

    protected abstract void changeTableAndLeaveSongs(int newTableNum);
    protected abstract void changeTableAndMoveSongs(int newTableNum);
    protected abstract void changeTableAndDeleteAll(int newTableNum);
    protected abstract void changeTableWhithoutSongs(int tableNum, Runnable callback);

    /**
     * Compares the typed text with a string resource. On a match it switches to the admin table
     * and then runs the callback if given. On a mismatch it shows a toast, and the dialog is
     * already dismissed.
     */
    private void showAdminTablePasswordDialog(final Runnable callback) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View v = factory.inflate(R.layout.password_dialog, null);
        final EditText input = (EditText) v.findViewById(R.id.prompt_text);
        new AlertDialogBuilder(getActivity()).setTitle(R.string.input_password)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (App.getInstance().getResources().getString(R.string.ADMIN_TABLE_PASSWORD).equals(input.getText().toString())) {
                            setAdminTable();
                            if (callback != null) {
                                callback.run();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    protected abstract void setAdminTable();


    /**
     * Implemented by the hosting list screen; each accessor in the factory calls straight through
     * to it.
     */
    public static interface IRequestFactoryListener {
        Activity getActivity();

        void setTableNum();

        /**
         * The adapter's items are expected to be Cursor rows with the song columns read in
         * showRequestDialog.
         */
        BaseAdapter getAdapter();

        void refreshData();

        void setTableLoading(Boolean loading);
        void setLoading(Boolean loading);
    }

    /**
     * Backend-specific connectivity check; no result is returned to the caller.
     */
    public abstract void pingAsync();

    protected abstract void setSongExecuted(int tableNum, int songId);

    /**
     * Delivers the count through the listener instead of a return value.
     */
    public abstract void getSongsCount(OnSoundsCountResultListener listener);

    public static interface OnSoundsCountResultListener{
        void onSoundsCountResult(int result);
    }

}
