/*
 * An Android service that owns a GoogleApiClient for the Nearby Connections API and runs the link
 * between the karaoke administrator and its tables. Once the client reports onConnected, the admin
 * device advertises and a table device discovers the app's service ID. The table then connects,
 * sending its table number, and takes the host's reply as its song list. The host keeps a map from
 * table number to endpoint ID, while a client keeps one admin endpoint. mState changes only
 * through updateViewVisibility, which broadcasts a connected flag; ping, reconnect and sendMessage
 * read it. Lost endpoints, failures and discovery timeouts lead back to reconnect, which runs only
 * while mReconnect is set.
 */
package ru.velsarix.karaoke.nearby;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.NotReportException;
import ru.velsarix.karaoke.common.ObjectUtils;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.selvavio.interfaces.RequestSongItem;

public abstract class NearbyServiceBase  extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        Connections.ConnectionRequestListener, Connections.MessageListener,
        Connections.EndpointDiscoveryListener {


    protected static final String TAG = "NearbyService";
    public static final String CONNECTION_STATE_DATA_INTENT = "NearbyService.CONNECTION_STATE_DATA_INTENT";
    private static final String CONNECTION_STATE = "NearbyService.CONNECTION_STATE";

    private static final long TIMEOUT_ADVERTISE = 0l;
    private static final long TIMEOUT_DISCOVER = 3000l;// таймаут поиска сервера
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set true only when advertising starts and cleared by disconnect().
     */
    private boolean mIsHost = false;

    /**
     * Запрос на переподключение
     */
    private Boolean mReconnect = true;

    /**
     * Отложенные переподключения
     */
    private final Handler mHandler = new Handler();

    /**
     * Поиск сервера заново, если он так и не найден
     */
    private final Runnable mSearchAgain = new Runnable() {
        @Override
        public void run() {
            // Does nothing once an admin endpoint is known, so a timer still pending after a
            // successful connection has no effect.
            if (TextUtils.isEmpty(mAdminEndpointId)) {
                reconnect();
            }
        }
    };

    /**
     * Идентификатор администратора
     */
    protected String mAdminEndpointId;


    /**
     * Конечные точки клиентов сервера: Номер_столика - Идентификатор
     */
    private HashMap<Integer, String> m_ClientEndPoints = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        debugLog("onCreate");
        // Built once for each service instance; this service receives both the connection
        // callbacks and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Nearby.CONNECTIONS_API)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugLog("onStartCommand");
        // Clears all state and cancels pending retries first, so each start command begins a fresh
        // connection cycle.
        disconnect();
        connect();
        return super.onStartCommand(intent, flags, startId);
    }

    public void connect(){
        debugLog("connect");
        // Restores the flag that disconnect() clears; without it, later reconnect() calls would
        // return at once.
        mReconnect = true;
        // уже подключённому клиенту onConnected не придёт, а с ним и поиск сервера: подключаем заново
        mGoogleApiClient.reconnect();
    }

    public void disconnect(){
        debugLog("disconnect");
        // Removes pending mSearchAgain runs and the delayed retries from onConnectionFailed.
        mHandler.removeCallbacksAndMessages(null);

        mIsHost = false;
        mAdminEndpointId = null;
        m_ClientEndPoints.clear();

        // While this is false, reconnect() returns immediately until connect() or reconnect() sets
        // it again.
        mReconnect = false;

        // Each stop call has its own try, so a failure in one does not skip the other or the
        // client disconnect.
        if (mGoogleApiClient != null){
            if ( mGoogleApiClient.isConnected()){
                try {
                    Nearby.Connections.stopAllEndpoints(mGoogleApiClient);
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                try {
                    Nearby.Connections.stopAdvertising(mGoogleApiClient);
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                mGoogleApiClient.disconnect();
            }
        }

    }

    public boolean isHost(){
        return mIsHost;
    }

    public boolean isConnected(){
        // Reads the recorded state, not the GoogleApiClient, so an advertising host with no tables
        // counts as not connected.
        return mState == STATE_CONNECTED;
    }

    private boolean isConnectedToNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts; on any other network, advertising and discovery just log and return.
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnectedOrConnecting();
    }

    public void startAdvertising() {
        debugLog("startAdvertising");

        if (!isConnectedToNetwork()) {
            debugLog("startAdvertising: not connected to WiFi network.");
        } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            // We're not connected. Kick-off the flow to start advertising.
            reconnect();
        } else if (!mGoogleApiClient.isConnecting()) {
            // Marked as host before the advertising result arrives, and the admin endpoint is
            // cleared because a host has none.
            mIsHost = true;
            mAdminEndpointId = null;

            List<AppIdentifier> myAppId = new ArrayList<>();
            myAppId.add(new AppIdentifier(getPackageName()));

            AppMetadata appMetadata = new AppMetadata(myAppId);
            String name = "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440";

            // The advertising timeout is set to run indefinitely
            Nearby.Connections.startAdvertising(mGoogleApiClient, name, appMetadata,
                    TIMEOUT_ADVERTISE, this).setResultCallback(
                    new ResultCallback<Connections.StartAdvertisingResult>() {
                        @Override
                        public void onResult(Connections.StartAdvertisingResult result) {
                            Log.d(TAG, "startAdvertising:onResult:" + result);
                            // On success the state becomes ADVERTISING, which the broadcast
                            // already reports as connected.
                            if (result.getStatus().isSuccess()) {
                                debugLog("startAdvertising:onResult: SUCCESS");
                                Toast.makeText(NearbyServiceBase.this, "\u0417\u0430\u043f\u0443\u0449\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u0435\u0441\u0435\u043d", Toast.LENGTH_SHORT).show();
                                updateViewVisibility(STATE_ADVERTISING);
                            } else {
                                debugLog("startAdvertising:onResult: FAILURE ");

                                // If the device is already advertising, we will receive a
                                // 8001: STATUS_ALREADY_ADVERTISING error code.
                                //
                                // In that case, its safe to ignore the error and continue.
                                if (result.getStatus().getStatusCode() == 8001) {
                                    debugLog("STATUS_ALREADY_ADVERTISING");
                                } else {
                                    // Any other failure drops to READY. Unlike discovery, no retry
                                    // is scheduled here.
                                    updateViewVisibility(STATE_READY);
                                }
                            }
                        }
                    });
        }
    }

    public void startDiscovery() {
        debugLog("\u041f\u043e\u0438\u0441\u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        // Runs only on Wi-Fi, with the client connected, and with a table number other than -1.
        // While the client is still connecting, nothing happens here and onConnected starts
        // discovery later.
        if (!isConnectedToNetwork()) {
            debugLog("startDiscovery: not connected to WiFi network.");
        } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            // We're not connected. Kick-off the flow to start discovery.
            reconnect();
        } else if (!mGoogleApiClient.isConnecting() && AppPreferences.Requests.getTableNumInt() != -1) {
            // Clear the known client endpoints before discovery.
            m_ClientEndPoints.clear();

            String serviceId = getString(R.string.service_id);
            // Discover nearby apps that are advertising with the required service ID.
            Nearby.Connections.startDiscovery(mGoogleApiClient, serviceId, TIMEOUT_DISCOVER , this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                debugLog("startDiscovery: onResult: SUCCESS");
                                updateViewVisibility(STATE_DISCOVERING);

                                // а ищем сервер, пока не будет найден: заново по окончании поиска
                                mHandler.postDelayed(mSearchAgain, TIMEOUT_DISCOVER);

                            } else {
                                debugLog("startDiscovery:onResult: FAILURE");

                                // If the device is already discovering, we will receive a
                                // 8002: STATUS_ALREADY_DISCOVERING  error code.
                                //
                                // In that case, its safe to ignore the error and continue.
                                if (status.getStatusCode() == 8002) {
                                    debugLog("STATUS_ALREADY_DISCOVERING");
                                } else {
                                    updateViewVisibility(STATE_READY);
                                    // Other failures retry after the same delay through
                                    // mSearchAgain.
                                    mHandler.postDelayed(mSearchAgain, TIMEOUT_DISCOVER);
                                }
                            }
                        }
                    });
        }
    }


    public void ping(){
        // живое подключение не рвём
        if (mState != STATE_CONNECTED && mState != STATE_ADVERTISING) {
            // In IDLE, READY or DISCOVERING this tears the connection down and starts it again,
            // subject to mReconnect.
            reconnect();
        }
    }
    public void sendMessage(String remoteEndpointId, NearbyData nearbyData) throws IOException {
        ping();

        // && binds tighter than ||, so ChangeTableNum may be sent outside STATE_CONNECTED while
        // the client is connected. For example, in READY an Add request throws but ChangeTableNum
        // is sent; if the client is not connected, every type throws.
        if (mState != STATE_CONNECTED
                && nearbyData.getType() != NearbyData.RequestType.ChangeTableNum
                || !mGoogleApiClient.isConnected()){
            throw new NotReportException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e!");
        }

        debugLog("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0441\u0442\u043e\u043b\u0438\u043a\u0443 \u2116" + nearbyData.getTableNum());

        // сериализуем в массив байт
        byte[] request = ObjectUtils.serialize(nearbyData);
        Nearby.Connections.sendReliableMessage(mGoogleApiClient, remoteEndpointId,  request);
    }


    /**
     * The connection request carries this table's number and all its local songs; on the host's
     * side only the table number is read from this payload.
     */
    private void connectTo(String endpointId, final String endpointName) {
        debugLog("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a: " + endpointName);

        String myName = "\u0421\u0442\u043e\u043b\u0438\u043a \u2116" + AppPreferences.Requests.getTableNum();

        // данные, которые будут отправлены на сервер, чтоб они совпадали
        NearbyData nearbyData = new NearbyData(NearbyData.RequestType.ChangeTableNum);
        // указываем номер своего столика
        nearbyData.setTableNum(AppPreferences.Requests.getTableNumInt());
        // все заказанные песни столика
        nearbyData.getSongs().addAll(new RequestsTable().getSongs());

        byte[] myPayload = new byte[0];
        try {
            // If serialization fails, the request goes out with the empty payload set above.
            myPayload = ObjectUtils.serialize(nearbyData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Nearby.Connections.sendConnectionRequest(mGoogleApiClient, myName, endpointId, myPayload,
                new Connections.ConnectionResponseCallback() {
                    @Override
                    public void onConnectionResponse(String remoteEndpointId, Status status, byte[] bytes) {
                        Log.d(TAG, "onConnectionResponse:" + remoteEndpointId + ":" + status);
                        if (status.isSuccess()) {
                            Toast.makeText(NearbyServiceBase.this, "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d \u043a " + endpointName, Toast.LENGTH_SHORT).show();
                            debugLog("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d \u043a: " + endpointName);
                            // The only place the admin endpoint becomes non-null; from then on
                            // mSearchAgain does nothing.
                            mAdminEndpointId = remoteEndpointId;

                            // очищаем таблицу
                            try{
                                RequestsTable table = new RequestsTable();
                                // удаляем все что было, мы все равно это сейчас по сети получим
                                table.deleteAll();

                                // The host's reply is a RefreshSongs list of this table's unplayed
                                // songs, stored under this device's own table number.
                                NearbyData adminData = (NearbyData)ObjectUtils.deserialize(bytes);
                                if (adminData != null && adminData.getType() == NearbyData.RequestType.RefreshSongs) {
                                    for (RequestSongItem songItem : adminData.getSongs()) {
                                        table.addSong(AppPreferences.Requests.getTableNumInt(), songItem.getSongId());
                                    }
                                }

                                // обновляем списки текущего запроса
                                sendBroadcast(new Intent(NearbyService.REFRESH_DATA_INTENT));

                            }catch (final Throwable ex){
                                // Database or payload errors are logged but the connection still
                                // counts as established.
                                AppLog.e(getApplicationContext(), ex);
                            }

                            updateViewVisibility(STATE_CONNECTED);
                        } else {
                            // No retry is started here; the mSearchAgain timer posted by discovery
                            // reconnects because the admin endpoint is still null.
                            debugLog("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a : " + endpointName + " \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u043e");
                        }
                    }
                }, this);
    }



    /**
     * Returns the live map, which the subclass edits directly when a table changes its number.
     */
    public HashMap<Integer,String> getClientEndPoints() {
        return m_ClientEndPoints;
    }

    /**
     * Runs on the host. The reply sent with the acceptance is built from the database before the
     * client is added to the map.
     */
    @Override
    public void onConnectionRequest(final String remoteEndpointId,
                                    String remoteDeviceId,
                                    final String endpointName,
                                    byte[] payload) {
        debugLog("onConnectionRequest:" + remoteEndpointId + ":" + endpointName);

        try {

            // получили данные от клиента
            final NearbyData nearbyData = (NearbyData)ObjectUtils.deserialize(payload);
            // в ответ наполняем данными для клиента по-новой тип ответа
            NearbyData clientData = new NearbyData(NearbyData.RequestType.RefreshSongs);

            // получаем список несыгранных песен
            clientData.getSongs().addAll(new RequestsTable().getNotExecutedSongs(nearbyData.getTableNum()));

            byte[] byteResponse = ObjectUtils.serialize(clientData);

            Nearby.Connections.acceptConnectionRequest(mGoogleApiClient, remoteEndpointId, byteResponse, this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                debugLog("acceptConnectionRequest: SUCCESS");

                                // расшариваем точку для передачи данных
                                if (m_ClientEndPoints.containsKey(nearbyData.getTableNum())) {
                                    m_ClientEndPoints.remove(nearbyData.getTableNum());
                                }
                                m_ClientEndPoints.put(nearbyData.getTableNum(), remoteEndpointId);

                                updateViewVisibility(STATE_CONNECTED);
                            } else {
                                debugLog("acceptConnectionRequest: FAILURE " + status.getStatusMessage());
                            }

                        }
                    });
        } catch (Throwable ex) {
            // If the payload does not deserialize, the request is never accepted and the table is
            // not added.
            AppLog.e(this, ex);
        }
    }

    public void reconnect(){
        // Returns at once after an explicit disconnect(), so callbacks arriving later cannot
        // restart the connection.
        if (!mReconnect) {
            return;
        }
        disconnect();
        // disconnect() снимает запрос, а здесь переподключение продолжается
        mReconnect = true;

        // When the client is down after disconnect(), it is reconnected and onConnected chooses
        // advertising or discovery. Otherwise one of them is started here, checked against mState.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
            mGoogleApiClient.reconnect();
        }else{
            if (AppPreferences.Requests.isAdmin() && mState != STATE_ADVERTISING){
                startAdvertising();
            } else if (mState != STATE_DISCOVERING) {
                startDiscovery();
            }
        }
    }

    @Override
    public void onMessageReceived(String endpointId, byte[] payload, boolean isReliable) {
        // Only logs; NearbyService overrides this to handle requests.
        debugLog("onMessageReceived:" + endpointId);
    }

    @Override
    public void onDisconnected(String endpointId) {
        debugLog("onDisconnected:" + endpointId);
        // For the admin endpoint this also reconnects the client; for a table it only drops that
        // table's map entry.
        removeEndpoint(endpointId);
        // у сервера остальные столики остаются на связи
        updateViewVisibility(isHost() && !m_ClientEndPoints.isEmpty() ? STATE_CONNECTED : STATE_READY);
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy");
        // Pending retries are cancelled so they cannot call the client after the service is gone.
        mHandler.removeCallbacksAndMessages(null);

        try {
            mGoogleApiClient.disconnect();
        }catch (final Throwable e){
            debugLog(e.toString());
        }
        super.onDestroy();
    }

    // === === === Endpoint Discovery Callbacks === === ===
    @Override
    public void onEndpointFound(final String endpointId, final String deviceId, final String serviceId,
                                final String endpointName) {

        // Наш сервер найден
        Log.d(TAG, "\u041d\u0430\u0439\u0434\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440:" + endpointId+":"+endpointName);
        // Endpoints advertising any other service ID are ignored.
        if (getString(R.string.service_id).equals(serviceId)) {
            // Просто подключаемся к администратору столика
            connectTo(endpointId, endpointName);
        }
    }

    @Override
    public void onEndpointLost(String endpointId) {
        debugLog("onEndpointLost:" + endpointId);
        // Drops the endpoint and then restarts the search, unless disconnect() cleared mReconnect.
        removeEndpoint(endpointId);
        // попытка переподключения
        reconnect();
    }

    private void removeEndpoint(String endpointId) {
        // Losing the admin clears its ID so that mSearchAgain and discovery look for it again.
        if (endpointId != null && endpointId.equals(mAdminEndpointId)) {
            mAdminEndpointId = null;
            //переподключаемся к админу
            mGoogleApiClient.reconnect();
        } else {

            // Reverse lookup by endpoint ID; only the first matching table is removed, e.g.
            // {3:"a", 5:"b"} with "b" lost becomes {3:"a"}.
            if (m_ClientEndPoints.containsValue(endpointId)) {

                int nClientTableNum = -1;
                for (Map.Entry<Integer,String> pair : m_ClientEndPoints.entrySet()) {
                    if (pair.getValue().equals(endpointId)) {
                        nClientTableNum = pair.getKey();
                        break;
                    }
                }
                if (nClientTableNum != -1) {
                    m_ClientEndPoints.remove(nClientTableNum);
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        debugLog("onConnected");
        // READY is set before choosing a role, so a device that neither advertises nor discovers
        // stays in READY.
        updateViewVisibility(STATE_READY);

        // Compares the table number as a string here, while startDiscovery compares its integer
        // form with -1.
        if ( AppPreferences.Requests.isAdmin()) {
            // мы здесь сервер заказа
            startAdvertising();
        } else if (!("-1").equals(AppPreferences.Requests.getTableNum())) {
            // найден номер столика - ищем сервер
            startDiscovery();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        debugLog("onConnectionSuspended: " + i);
        // Reported as IDLE and reconnected at once, without the delay used after a failure.
        updateViewVisibility(STATE_IDLE);

        mGoogleApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        debugLog("onConnectionFailed: " + connectionResult);
        updateViewVisibility(STATE_IDLE);
        // повтор через секунду, не останавливая главный поток
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs again after each new failure until disconnect() or onDestroy() removes
                // pending callbacks.
                mGoogleApiClient.reconnect();
            }
        }, 1000);
    }


    // состояния
    private static final int STATE_IDLE = 0x3FF;
    private static final int STATE_READY = 0x400;
    private static final int STATE_ADVERTISING = 0x401;
    private static final int STATE_DISCOVERING = 0x402;
    private static final int STATE_CONNECTED = 0x403;

    // аннотация для состояний
    @IntDef({STATE_IDLE, STATE_READY, STATE_ADVERTISING, STATE_DISCOVERING, STATE_CONNECTED})
    @Retention(RetentionPolicy.CLASS)
    public @interface NearbyConnectionState {
    }

    /**
     * Starts at IDLE and changes only in updateViewVisibility.
     */
    @NearbyConnectionState
    private int mState = STATE_IDLE;

    /**
     * Records the state and broadcasts one boolean: true for ADVERTISING and CONNECTED, false for
     * IDLE, READY and DISCOVERING.
     */
    private void updateViewVisibility(@NearbyConnectionState int state) {
        mState = state;

        Intent local = new Intent();
        local.setAction(CONNECTION_STATE_DATA_INTENT);

        switch (mState) {
            case STATE_IDLE:
            case STATE_READY:
            case STATE_DISCOVERING:
                local.putExtra(CONNECTION_STATE, false);
                break;
            case STATE_ADVERTISING:
            case STATE_CONNECTED:
                local.putExtra(CONNECTION_STATE, true);
                break;
        }

        sendBroadcast(local);
    }

    protected  void debugLog(String msg){
        Log.d(TAG, msg);
    }
}
