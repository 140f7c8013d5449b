/*
 * Serves as the base for server-backed request factories. Each operation obtains a client from the
 * abstract getClient and runs the client call inside a new AsyncTask, whose doInBackground runs on
 * a worker thread and whose onPostExecute runs on the main thread. Errors are caught as Throwable
 * in the background step and only logged afterwards; none is rethrown to the caller.
 * Table-changing operations first set the listener's loading state. They persist the new table
 * number and call setTableNum only when the server call succeeded, and they call refreshData in
 * either case. getClient is invoked anew for each operation, so a subclass may build a fresh
 * client each time.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import android.os.AsyncTask;

import java.util.Set;

import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.fragments.songs.online.OnlineSongsListBaseFragment;
import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;

public abstract class OnlineRequestsFactory extends RequestsFactory {
    public OnlineRequestsFactory(IRequestFactoryListener requestFactoryListener) {
        super(requestFactoryListener);
    }

    @Override
    public void getSongsCount(final OnSoundsCountResultListener onResult) {
        try {
            // On failure the listener is never called and the error is only logged. The outer
            // catch covers errors thrown while creating or starting the task, not those from the
            // server call.
            new AsyncTask<Integer, Void, Integer>() {
                // Written on the worker thread and read in onPostExecute; non-null means the count
                // call failed.
                Throwable ex;
                @Override
                protected Integer doInBackground(Integer... args) {
                    // Stays null if getSongsCount throws; that null is never passed on, because ex
                    // is set.
                    Integer count = null;
                    try {
                        count = getClient().getSongsCount();
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return count;
                }

                @Override
                protected void onPostExecute(Integer soundsCount) {
                    super.onPostExecute(soundsCount);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        onResult.onSoundsCountResult(soundsCount);
                    }
                }
            }.execute();
        } catch (Throwable e) {
            AppLog.e(null, e);
        }
    }

    /**
     * Called once per operation, inside the background step, except in getConnectedTablesList and
     * pingAsync, which call it on whatever thread invokes them.
     */
    public abstract OnlineBaseClient getClient();

    @Override
    protected Set<Integer> getConnectedTablesList() throws Exception {
        // Runs on the caller's thread and lets exceptions propagate, unlike the task-based
        // operations.
        return getClient().getConnectedTablesList();
    }

    @Override
    protected void addSongToTable(final int tableNum, final SongItem songItem, final String comment) {
        // The comment is passed to the server with the song, and the list is refreshed whether or
        // not the add succeeded.
        new AsyncTask<Integer, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Integer... args) {
                Throwable ex = null;
                try {
                    getClient().addSongToTable(tableNum, songItem, comment);
                } catch (Throwable e) {
                    ex = e;
                }
                return ex;
            }

            @Override
            protected void onPostExecute(Throwable ex) {
                super.onPostExecute(ex);
                if (ex != null) {
                    AppLog.e(null, ex);
                }
                refreshData();
            }
        }.execute();
    }

    @Override
    protected void changeTableAndDeleteAll(int tableNum) {
        try {
            // Loading is shown before the task starts; this method does not clear it itself.
            getFactoryListener().setLoading(true);
            new AsyncTask<Integer, Void, Throwable>() {
                // Set from args[0] in the background step. It would stay -1 only if the task ran
                // without an argument, which execute(tableNum) below rules out.
                private int newTableNum = -1;

                @Override
                protected Throwable doInBackground(Integer... args) {
                    Throwable ex = null;
                    try {
                        // For execute(7), args[0] is 7, the server clears all requests and
                        // switches to table 7, and onPostExecute then stores "7".
                        newTableNum = args[0];
                        getClient().changeTableAndDeleteAll(newTableNum);
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    super.onPostExecute(ex);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        // Persisted only after the server accepted the change, so a failed call
                        // leaves the old table number stored.
                        AppPreferences.Requests.setTableNum(Integer.toString(newTableNum));
                        setTableNum();
                    }
                    refreshData();
                }
            }.execute(tableNum);
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void setAdminTable() {
        try {
            // Same shape as the other table switches, but the fixed table number 0 is stored on
            // success.
            getFactoryListener().setLoading(true);
            new AsyncTask<Integer, Void, Throwable>() {
                @Override
                protected Throwable doInBackground(Integer... args) {
                    Throwable ex = null;
                    try {
                        getClient().setAdminTable();
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    super.onPostExecute(ex);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        AppPreferences.Requests.setTableNum("0");
                        setTableNum();
                    }
                    refreshData();
                }
            }.execute();
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void changeTableAndMoveSongs(int tableNum) {
        try {
            getFactoryListener().setLoading(true);
            new AsyncTask<Integer, Void, Throwable>() {
                private int newTableNum = -1;

                @Override
                protected Throwable doInBackground(Integer... args) {
                    Throwable ex = null;
                    try {
                        newTableNum = args[0];
                        // The server moves the existing requests to the new table; the main-thread
                        // steps match changeTableAndDeleteAll.
                        getClient().changeTableAndMoveSongs(newTableNum);
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    super.onPostExecute(ex);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        AppPreferences.Requests.setTableNum(Integer.toString(newTableNum));
                        setTableNum();
                    }
                    refreshData();
                }
            }.execute(tableNum);
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void changeTableAndLeaveSongs(int tableNum) {
        try {
            getFactoryListener().setLoading(true);
            new AsyncTask<Integer, Void, Throwable>() {
                private int newTableNum = -1;

                @Override
                protected Throwable doInBackground(Integer... args) {
                    Throwable ex = null;
                    try {
                        newTableNum = args[0];
                        // Uses the same server call as changeTableWhithoutSongs; the two differ
                        // only in what happens on the main thread afterwards.
                        getClient().changeTable(newTableNum);
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    super.onPostExecute(ex);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        AppPreferences.Requests.setTableNum(Integer.toString(newTableNum));
                        setTableNum();
                        refreshData();
                    }
                    refreshData();
                }
            }.execute(tableNum);
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void changeTableWhithoutSongs(int tableNum, final Runnable callback) {
        try {
            getFactoryListener().setLoading(true);
            new AsyncTask<Integer, Void, Throwable>() {
                private int newTableNum = -1;

                @Override
                protected Throwable doInBackground(Integer... args) {
                    Throwable ex = null;
                    try {
                        newTableNum = args[0];
                        getClient().changeTable(newTableNum);
                    } catch (Throwable e) {
                        ex = e;
                    }
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    super.onPostExecute(ex);
                    if (ex != null) {
                        AppLog.e(null, ex);
                    } else {
                        AppPreferences.Requests.setTableNum(Integer.toString(newTableNum));
                        setTableNum();
                        // The callback runs only after a successful switch and before the list
                        // refresh.
                        if (callback != null)
                            callback.run();
                    }
                    refreshData();
                }
            }.execute(tableNum);
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void setSongExecuted(final int tableNum, final int songId) {
        // The parameter and result types go unused: execute() passes nothing and the background
        // step always returns null. The ids come from the captured final arguments.
        new AsyncTask<RequestSongItem, Void, Set<Integer>>() {
            Throwable ex;

            @Override
            protected Set<Integer> doInBackground(RequestSongItem... args) {
                try {
                    getClient().setSongExecuted(tableNum, songId);
                } catch (Throwable e) {
                    ex = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Set<Integer> aVoid) {
                super.onPostExecute(aVoid);
                if (ex != null) {
                    AppLog.e(null, ex);
                }
                refreshData();
            }
        }.execute();
    }

    @Override
    protected void deleteSong(final int tableNum, final int songId) {
        // Removes a request from a given table; as in setSongExecuted, the list is refreshed even
        // when the call failed.
        new AsyncTask<RequestSongItem, Void, Set<Integer>>() {
            Throwable ex;

            @Override
            protected Set<Integer> doInBackground(RequestSongItem... args) {
                try {
                    getClient().deleteSong(tableNum, songId);
                } catch (Throwable e) {
                    ex = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Set<Integer> aVoid) {
                super.onPostExecute(aVoid);
                if (ex != null) {
                    AppLog.e(null, ex);
                }
                refreshData();
            }
        }.execute();
    }

    @Override
    protected void deleteSong(final int songId) {
        // Variant without a table: only the song id is passed to the client from here.
        new AsyncTask<RequestSongItem, Void, Set<Integer>>() {
            Throwable ex;

            @Override
            protected Set<Integer> doInBackground(RequestSongItem... args) {
                try {
                    getClient().deleteSong(songId);
                } catch (Throwable e) {
                    ex = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Set<Integer> aVoid) {
                super.onPostExecute(aVoid);
                if (ex != null) {
                    AppLog.e(null, ex);
                }
                refreshData();
            }
        }.execute();
    }

    @Override
    public void pingAsync() {
        try {
            // ping runs synchronously on the calling thread. Only the listener updates are posted
            // to the main thread, and they are skipped when there is no activity.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFactoryListener().setTableLoading(true);
                    }
                });
            // If ping throws, the clearing post below is never queued and the exception is only
            // printed.
            getClient().ping();
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFactoryListener().setTableLoading(false);
                        // Only a listener that is an OnlineSongsListBaseFragment gets a data
                        // refresh after a successful ping.
                        if (getFactoryListener() instanceof OnlineSongsListBaseFragment) {
                            getFactoryListener().refreshData();
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
