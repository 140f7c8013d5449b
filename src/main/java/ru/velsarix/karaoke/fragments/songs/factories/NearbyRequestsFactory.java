/*
 * Carries out song-request operations over a nearby-device link. Requests are kept in a local
 * RequestsTable, and changes go through the hosting NearbyActivity, which every method casts
 * getActivity() to, so this factory only works when hosted by that activity. The admin flag from
 * AppPreferences picks the path: an admin writes straight into the table for a given number and
 * pushes the refreshed list to that table, while a client sends a NearbyData message tagged with
 * its stored table number and mirrors the change locally. Table switches clear the local table,
 * store the new number, call setTableNum and then reconnect or connect.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import java.io.IOException;
import java.util.Set;

import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.NearbyActivity;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.nearby.NearbyData;
import ru.selvavio.interfaces.SongItem;

public class NearbyRequestsFactory extends RequestsFactory {
    public NearbyRequestsFactory(IRequestFactoryListener requestFactoryListener) {
        super(requestFactoryListener);
    }

    @Override
    public void getSongsCount(final OnSoundsCountResultListener onResult) {
        getNearbySongsCount(onResult);
    }

    /**
     * Being static, it needs no factory instance; it counts the local table's songs synchronously
     * and calls the listener before returning, on the calling thread.
     */
    public static void getNearbySongsCount(final OnSoundsCountResultListener onResult) {
        onResult.onSoundsCountResult(new RequestsTable().getSongs().size());
    }

    @Override
    public void pingAsync() {
    }

    @Override
    protected Set<Integer> getConnectedTablesList() {
        // Each key of the activity's client endpoint map is treated as a connected table number.
        return ((NearbyActivity) getActivity()).getClientEndPoints().keySet();
    }

    @Override
    protected void addSongToTable(final int tableNum, SongItem songItem, final String comment) {
        try {
            // An admin adds the song under the requested table number and refreshes that table. A
            // client ignores tableNum, sends its own stored number in an Add message, then records
            // the song locally. Any failure is logged and the link is reconnected.
            if (AppPreferences.Requests.isAdmin()) {
                new RequestsTable().addSong(tableNum, songItem.getSongId());
                ((NearbyActivity) getActivity()).refreshTableSongs(tableNum);
            } else {
                NearbyData nearbyData = new NearbyData(NearbyData.RequestType.Add);
                nearbyData.setTableNum(AppPreferences.Requests.getTableNumInt());
                nearbyData.setAddSongId(songItem.getSongId());
                ((NearbyActivity) getActivity()).sendMessage(nearbyData);
                new RequestsTable().addSong(songItem.getSongId());
            }
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
            ((NearbyActivity) getActivity()).reconnect();
        }
    }

    @Override
    protected void changeTableAndDeleteAll(int tableNum){
        try {
            // The delete-all message goes out before the new number is stored and before
            // reconnecting, so it uses the current link. A failure part way leaves the local table
            // cleared but the old number still stored.
            new RequestsTable().deleteAll();
            ((NearbyActivity) getActivity()).sendAdminDeleteAll();
            AppPreferences.Requests.setTableNum(Integer.toString(tableNum));
            setTableNum();
            ((NearbyActivity) getActivity()).reconnect();
            refreshData();
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void setAdminTable(){
        new RequestsTable().deleteAll();
        // A send failure is swallowed so the switch to table 0 still goes ahead; errors from the
        // other steps are not caught here.
        if (AppPreferences.Requests.getTableNumInt() != -1) {
            try {
                ((NearbyActivity) getActivity()).sendAdminDeleteAll();
            } catch (IOException ignored) {
            }
        }
        ((NearbyActivity) getActivity()).disconnect();
        AppPreferences.Requests.setTableNum("0");
        setTableNum();
        ((NearbyActivity) getActivity()).connect();
        refreshData();
    }

    @Override
    protected void changeTableAndMoveSongs(int tableNum){
        try {
            new RequestsTable().deleteAll();
            ((NearbyActivity) getActivity()).sendAdminChangeTable(tableNum);
            AppPreferences.Requests.setTableNum(Integer.toString(tableNum));
            setTableNum();
            ((NearbyActivity) getActivity()).reconnect();
            refreshData();
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void changeTableAndLeaveSongs(int tableNum){
        try {
            // No message is sent; only the local copy is cleared before the switch.
            new RequestsTable().deleteAll();
            AppPreferences.Requests.setTableNum(Integer.toString(tableNum));
            setTableNum();
            ((NearbyActivity) getActivity()).reconnect();
            refreshData();
        } catch (Throwable e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void changeTableWhithoutSongs(int tableNum, Runnable callback) {
        try {

            // An admin drops the link first, while a client notifies the peer only when connected.
            // Afterwards an admin or a disconnected client opens a new connection, and a connected
            // client keeps its link and only refreshes the list. Only IOException is caught, so
            // other errors reach the caller and the callback is skipped.
            Boolean isAdmin = AppPreferences.Requests.isAdmin();
            if (isAdmin)
                ((NearbyActivity) getActivity()).disconnect();
            else{
                if (((NearbyActivity) getActivity()).isConnected())
                    ((NearbyActivity) getActivity()).sendAdminChangeTable(tableNum);
            }

            new RequestsTable().deleteAll();
            AppPreferences.Requests.setTableNum(Integer.toString(tableNum));
            setTableNum();
            if (isAdmin || !((NearbyActivity) getActivity()).isConnected())
                ((NearbyActivity) getActivity()).connect();
            else
                refreshData();
            // e.g. the request dialog of the song whose click asked for the table
            if (callback != null)
                callback.run();
        } catch (IOException e) {
            AppLog.e(getActivity(), e);
        }
    }

    @Override
    protected void setSongExecuted(int tableNum, int songId) {
        try {
            new RequestsTable().setSongStateExecuted(songId, tableNum);
            ((NearbyActivity) getActivity()).refreshTableSongs(tableNum);
            refreshData();
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
            ((NearbyActivity) getActivity()).reconnect();
        }
    }

    @Override
    protected void deleteSong(int tableNum, int songId) {
        try {
            new RequestsTable().deleteById(tableNum, songId);
            ((NearbyActivity) getActivity()).refreshTableSongs(tableNum);
            refreshData();
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
            ((NearbyActivity) getActivity()).reconnect();
        }
    }

    @Override
    protected void deleteSong(int songId) {
        try {
            // Client-side delete: the Delete message and the local removal both use the stored
            // table number.
            NearbyData nearbyData = new NearbyData(NearbyData.RequestType.Delete);
            nearbyData.setTableNum(AppPreferences.Requests.getTableNumInt());
            nearbyData.setDeleteSongId(songId);
            ((NearbyActivity) getActivity()).sendMessage(nearbyData);
            new RequestsTable().deleteById(AppPreferences.Requests.getTableNumInt(), songId);
            refreshData();
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
            ((NearbyActivity) getActivity()).reconnect();
        }
    }
}
