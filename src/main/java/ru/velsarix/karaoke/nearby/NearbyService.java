/*
 * Adds the karaoke request logic on top of the connection base class. Outgoing requests go to the
 * administrator's endpoint, or on the administrator's side to the endpoint stored for a table
 * number. Each incoming message is deserialized into NearbyData and applied to the local
 * RequestsTable. A REFRESH_DATA_INTENT broadcast then tells activities to reload, and the host
 * also answers the sending table with that table's current list of unplayed songs. Bound
 * activities reach the service instance through NearbyBinder.
 */
package ru.velsarix.karaoke.nearby;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.common.ObjectUtils;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.selvavio.interfaces.RequestSongItem;

public class NearbyService extends NearbyServiceBase {
    public static final String REFRESH_DATA_INTENT = "NearbyService.REFRESH_DATA_INTENT";
    private final IBinder mBinder = new NearbyBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local-only binder: the bound client receives this same service object and calls its methods
     * directly.
     */
    public class NearbyBinder extends Binder {
        public NearbyService getService() {
            return NearbyService.this;
        }
    }

    /**
     * Отправить запрос на удаление всех песен: клиент - администратору, сервер - всем клиентам
     *
     * @throws IOException
     */
    public void sendAdminDeleteAll()  throws IOException {
        // One object is reused for every recipient; each send serializes it at that moment, so
        // changing the table number between sends is enough.
        NearbyData nearbyData = new NearbyData(NearbyData.RequestType.DeleteAll);
        if (!this.isHost()) {
            nearbyData.setTableNum(AppPreferences.Requests.getTableNumInt());
            sendMessage(mAdminEndpointId, nearbyData);
        } else {
            // The host overwrites the table number before each send, so every client receives its
            // own number, e.g. the map {3:"a", 5:"b"} sends table 3 to "a" and table 5 to "b".
            for (Map.Entry<Integer, String> map : this.getClientEndPoints().entrySet()) {
                nearbyData.setTableNum(map.getKey());
                sendMessage(map.getValue(), nearbyData);
            }
        }
    }

    /**
     * Изменить номер столика у администратора
     *
     * @param newTableNum
     * @throws IOException
     */
    public void sendAdminChangeTable(int newTableNum) throws IOException {
        // Only a client sends this request; on the host the call does nothing.
        if (!this.isHost()) {
            NearbyData nearbyData = new NearbyData(NearbyData.RequestType.ChangeTableNum);
            nearbyData.setTableNum(AppPreferences.Requests.getTableNumInt());
            nearbyData.setNewTableNum(newTableNum);
            sendMessage(mAdminEndpointId, nearbyData);
        }
    }

    public void sendMessage(NearbyData nearbyData) throws IOException {
        // Routing depends on the admin preference, not on isHost(), so it holds even before
        // advertising has started.
        if (AppPreferences.Requests.isAdmin()) {

            // When no endpoint is stored for that table, a short toast is shown and the method
            // returns without sending or throwing.
            if (!this.getClientEndPoints().containsKey(nearbyData.getTableNum())) {
                Toast.makeText(this, String.format("\u0421\u0442\u043e\u043b\u0438\u043a \u2116%d \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d!", nearbyData.getTableNum()), Toast.LENGTH_SHORT).show();
                return;
            }
            sendMessage(this.getClientEndPoints().get(nearbyData.getTableNum()), nearbyData);
        } else {
            sendMessage(mAdminEndpointId, nearbyData);
        }

    }

    @Override
    public void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable) {
        super.onMessageReceived(remoteEndpointId, payload, isReliable);
        debugLog("onMessageReceived:" + remoteEndpointId);


        try {
            // Any payload that is not a NearbyData fails this cast; the outer catch logs it and
            // the refresh broadcast is skipped.
            NearbyData adminData = (NearbyData) ObjectUtils.deserialize(payload);
            RequestsTable table = new RequestsTable();
            switch (adminData.getType()) {
                case Add:

                    // The song is stored under the sender's table number. The toast has its own
                    // try so that a failure to show it still leaves the broadcast and the host
                    // reply to run.
                    table.addSong(adminData.getTableNum(), adminData.getAddSongId());
                    try {
                        Toast.makeText(this, "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u043f\u0435\u0441\u043d\u044f \u043e\u0442 \u0441\u0442\u043e\u043b\u0438\u043a\u0430 \u2116" + adminData.getTableNum(), Toast.LENGTH_SHORT).show();
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }

                    break;
                case Delete:

                    RequestSongItem item = table.getSong(adminData.getDeleteSongId(), adminData.getTableNum());
                    // A song is removed only if it exists and has not been played yet; played
                    // songs are kept.
                    if (item != null && !item.isExecuted()) {
                        table.deleteById(adminData.getTableNum(), adminData.getDeleteSongId());
                    }

                    break;
                case DeleteAll:

                    table.deleteAll(adminData.getTableNum());

                    break;
                case Move:

                    // сохраняем в БД по sort_order-у
                    for (RequestSongItem songItem : adminData.getSongs()) {
                        // Each received item carries its new sortOrder, and the rows of the
                        // sender's table are updated one by one.
                        table.setSongOrder(songItem.getSongId(), adminData.getTableNum(), songItem.getSortOrder());
                    }

                    break;
                // Renames the table in the database and moves the endpoint from the old key to the
                // new key. For example, table 4 changing to 7 turns {4:"x"} into {7:"x"}.
                case ChangeTableNum:

                    // сохраняем в БД
                    table.changeTableNum(adminData.getTableNum(), adminData.getNewTableNum());
                    // получаем запись и меняем
                    String address = this.getClientEndPoints().get(adminData.getTableNum());
                    // The address is read before the old key is removed, because remove would
                    // otherwise discard it.
                    this.getClientEndPoints().remove(adminData.getTableNum());
                    this.getClientEndPoints().put(adminData.getNewTableNum(), address);

                    // и отсылаем назад строку, но уже с новым номером стола
                    adminData.setTableNum(adminData.getNewTableNum());

                    break;
                case RefreshSongs:

                    // Replaces the local list for that table with the received one. Only song IDs
                    // are taken, so the received sort order and played flag are not stored.
                    table.deleteAll(adminData.getTableNum());
                    for (RequestSongItem songItem : adminData.getSongs()) {
                        table.addSong(adminData.getTableNum(), songItem.getSongId());
                    }

                    break;


            }
            // обновление списков песен в активити
            sendBroadcast(new Intent(REFRESH_DATA_INTENT));
            // сервер отправляет столику актуальный список песен
            if (isHost()) {
                // The host replies after every request type. After ChangeTableNum the table number
                // has already been changed, so the reply goes to the table's new key.
                refreshTableSongs(adminData.getTableNum());
            }
        } catch (Throwable ex) {
            // Every failure, including a database error, is only logged, and no broadcast is sent.
            AppLog.e(this, ex);
        }
    }

    /**
     * Отправить столику актуальный список невыполненных песен
     */
    public void refreshTableSongs(int tableNum) throws IOException {
        // Errors are logged and not rethrown, so callers never see a failure from this method.
        try {

            NearbyData nearbyData = new NearbyData(NearbyData.RequestType.RefreshSongs);
            nearbyData.setTableNum(tableNum);
            // The song list is read fresh from the database, so the table receives its unplayed
            // songs after the change just applied.
            nearbyData.getSongs().addAll(new RequestsTable().getNotExecutedSongs(tableNum));
            // Sent through the table-number routing, so an unknown table produces only a toast.
            sendMessage(nearbyData);

        } catch (Throwable ex) {
            AppLog.e(null, ex);
        }
    }

}
