/*
 * Stand-in of Google Play services Nearby Connections for running the service's own code in one
 * process: the implementation behind Nearby.Connections. Instead of a radio it keeps a static
 * registry of endpoints, one per connected GoogleApiClient of this process (of the same
 * Application, so that endpoints left over from an earlier Robolectric test are out of reach).
 *
 * - An advertiser registers under the service id of its context's manifest meta-data
 *   com.google.android.gms.nearby.connection.SERVICE_ID, with the name it gives.
 * - A discoverer of that service id is told onEndpointFound for every such advertiser, those
 *   already there and those that start while it discovers, and onEndpointLost when one stops.
 * - sendConnectionRequest reaches the advertiser's onConnectionRequest with the payload;
 *   acceptConnectionRequest joins the two endpoints and answers the requester's
 *   ConnectionResponseCallback with success and the accepted payload.
 * - sendReliableMessage reaches the other side's onMessageReceived; stopAllEndpoints and
 *   GoogleApiClient.disconnect() end the connections, and the other side is told onDisconnected.
 *
 * Every listener call and result is delivered on the main looper, as Google Play services does;
 * a call meant for a client that has disconnected meanwhile is not delivered.
 */
package com.google.android.gms.nearby;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class InProcessConnections implements Connections {

    static final InProcessConnections INSTANCE = new InProcessConnections();

    private static final String TAG = "NearbyStandIn";
    private static final String SERVICE_ID_KEY = "com.google.android.gms.nearby.connection.SERVICE_ID";

    private static final int SUCCESS = 0;
    private static final int ERROR = 13;
    private static final int ALREADY_ADVERTISING = 8001;
    private static final int ALREADY_DISCOVERING = 8002;

    /** One endpoint of a connected client. */
    private static final class Endpoint {
        final GoogleApiClient client;
        final Context app;
        final String id;
        final String deviceId;

        /** Non-null while advertising; a new object for every start. */
        Object advertising;
        String serviceId;
        String name;
        ConnectionRequestListener requestListener;
        /** Requests not answered yet, by requester. */
        final Map<Endpoint, Request> requests = new LinkedHashMap<>();

        /** Non-null while discovering; a new object for every start. */
        Object discovering;
        String discoveredServiceId;
        EndpointDiscoveryListener discoveryListener;
        /** Advertisers reported found and not lost yet. */
        final Set<Endpoint> found = new HashSet<>();

        /** Connected peers, each with this side's listener for that connection. */
        final Map<Endpoint, MessageListener> connections = new LinkedHashMap<>();

        Endpoint(GoogleApiClient client, Context app, String id, String deviceId) {
            this.client = client;
            this.app = app;
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    private static final class Request {
        final String name;
        final byte[] payload;
        final ConnectionResponseCallback callback;
        final MessageListener listener;

        Request(String name, byte[] payload, ConnectionResponseCallback callback, MessageListener listener) {
            this.name = name;
            this.payload = payload;
            this.callback = callback;
            this.listener = listener;
        }
    }

    /** The registry: endpoints of the connected clients that have used the API. */
    private final Map<GoogleApiClient, Endpoint> endpoints = new LinkedHashMap<>();
    private int lastEndpointNum;

    private InProcessConnections() {
    }

    // === === === Connections === === ===

    @Override
    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient apiClient, final String name,
            AppMetadata appMetadata, long durationMillis, ConnectionRequestListener connectionRequestListener) {
        final Endpoint a = endpointOf(apiClient);
        if (a.advertising != null) {
            return advertisingResult(new Status(ALREADY_ADVERTISING, "Already advertising"), name);
        }
        String serviceId = serviceIdOf(apiClient.getContext());
        if (serviceId == null) {
            return advertisingResult(new Status(ERROR, "No meta-data " + SERVICE_ID_KEY + " in the manifest"), name);
        }
        final Object session = new Object();
        a.advertising = session;
        a.serviceId = serviceId;
        a.name = name;
        a.requestListener = connectionRequestListener;
        for (Endpoint d : peers(a)) {
            if (d.discovering != null && serviceId.equals(d.discoveredServiceId)) {
                reportFound(d, a);
            }
        }
        if (durationMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (InProcessConnections.this) {
                        if (a.advertising == session) {
                            stopAdvertising(a);
                        }
                    }
                }
            }, durationMillis);
        }
        return advertisingResult(new Status(SUCCESS, null), name);
    }

    @Override
    public synchronized void stopAdvertising(GoogleApiClient apiClient) {
        stopAdvertising(endpointOf(apiClient));
    }

    @Override
    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient apiClient, String serviceId, long durationMillis,
            EndpointDiscoveryListener listener) {
        final Endpoint d = endpointOf(apiClient);
        if (d.discovering != null) {
            return result(ALREADY_DISCOVERING, "Already discovering");
        }
        final Object session = new Object();
        d.discovering = session;
        d.discoveredServiceId = serviceId;
        d.discoveryListener = listener;
        for (Endpoint a : peers(d)) {
            if (a.advertising != null && a.serviceId.equals(serviceId)) {
                reportFound(d, a);
            }
        }
        if (durationMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (InProcessConnections.this) {
                        if (d.discovering == session) {
                            stopDiscovery(d);
                        }
                    }
                }
            }, durationMillis);
        }
        return result(SUCCESS, null);
    }

    @Override
    public synchronized PendingResult<Status> sendConnectionRequest(GoogleApiClient apiClient, final String name,
            String remoteEndpointId, final byte[] payload, ConnectionResponseCallback connectionResponseCallback,
            MessageListener messageListener) {
        final Endpoint requester = endpointOf(apiClient);
        final Endpoint advertiser = find(requester, remoteEndpointId);
        if (advertiser == null || advertiser.advertising == null) {
            return result(ERROR, "Endpoint " + remoteEndpointId + " does not advertise");
        }
        if (requester.connections.containsKey(advertiser)) {
            return result(ERROR, "Already connected to " + remoteEndpointId);
        }
        final Request request = new Request(name, payload, connectionResponseCallback, messageListener);
        advertiser.requests.put(requester, request);
        final ConnectionRequestListener listener = advertiser.requestListener;
        deliver(advertiser, new Runnable() {
            @Override
            public void run() {
                if (isPending(advertiser, requester, request)) {
                    listener.onConnectionRequest(requester.id, requester.deviceId, name, payload);
                }
            }
        });
        return result(SUCCESS, null);
    }

    @Override
    public synchronized PendingResult<Status> acceptConnectionRequest(GoogleApiClient apiClient, String remoteEndpointId,
            byte[] payload, MessageListener messageListener) {
        Endpoint advertiser = endpointOf(apiClient);
        Endpoint requester = find(advertiser, remoteEndpointId);
        Request request = requester == null ? null : advertiser.requests.remove(requester);
        if (request == null) {
            return result(ERROR, "No connection request from " + remoteEndpointId);
        }
        advertiser.connections.put(requester, messageListener);
        requester.connections.put(advertiser, request.listener);
        respond(requester, request, advertiser, new Status(SUCCESS, null), payload);
        return result(SUCCESS, null);
    }

    @Override
    public synchronized void sendReliableMessage(GoogleApiClient apiClient, String remoteEndpointId, final byte[] payload) {
        final Endpoint from = endpointOf(apiClient);
        Endpoint to = find(from, remoteEndpointId);
        final MessageListener listener = to == null ? null : to.connections.get(from);
        if (listener == null) {
            Log.w(TAG, from.id + " is not connected to " + remoteEndpointId + ": message dropped");
            return;
        }
        // Sent now: it arrives even if the sender disconnects before the main looper runs.
        final byte[] message = payload.clone();
        deliver(to, new Runnable() {
            @Override
            public void run() {
                listener.onMessageReceived(from.id, message, true);
            }
        });
    }

    @Override
    public synchronized void stopAllEndpoints(GoogleApiClient apiClient) {
        stopAll(endpointOf(apiClient));
    }

    /** GoogleApiClient.disconnect(): the client's endpoint stops everything and leaves. */
    synchronized void drop(GoogleApiClient client) {
        Endpoint e = endpoints.get(client);
        if (e != null) {
            stopAll(e);
            endpoints.remove(client);
        }
    }

    // === === === the registry === === ===

    private Endpoint endpointOf(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Endpoint e = endpoints.get(client);
        if (e == null) {
            Context app = client.getContext().getApplicationContext();
            // Endpoints of another Application (an earlier test's) can never be reached again.
            for (Iterator<Endpoint> it = endpoints.values().iterator(); it.hasNext(); ) {
                if (it.next().app != app) {
                    it.remove();
                }
            }
            // The device id is built from the client object's identity hash, so two clients in one
            // process appear as two devices. Real Nearby Connections reports the id of the
            // physical device.
            e = new Endpoint(client, app, "endpoint-" + (++lastEndpointNum),
                    "device-" + Integer.toHexString(System.identityHashCode(client)));
            endpoints.put(client, e);
        }
        return e;
    }

    /** The other endpoints that this one can reach. */
    private List<Endpoint> peers(Endpoint e) {
        List<Endpoint> list = new ArrayList<>();
        for (Endpoint other : endpoints.values()) {
            // Only endpoints of the same Application in this process can reach each other. Real
            // Nearby Connections reaches other devices nearby over the radio.
            if (other != e && other.app == e.app) {
                list.add(other);
            }
        }
        return list;
    }

    private Endpoint find(Endpoint from, String endpointId) {
        for (Endpoint other : peers(from)) {
            if (other.id.equals(endpointId)) {
                return other;
            }
        }
        return null;
    }

    private synchronized boolean isLive(Endpoint e) {
        return endpoints.get(e.client) == e;
    }

    private synchronized boolean isPending(Endpoint advertiser, Endpoint requester, Request request) {
        return advertiser.requests.get(requester) == request;
    }

    private synchronized boolean isFound(Endpoint d, Object session, Endpoint a) {
        return d.discovering == session && d.found.contains(a);
    }

    private void reportFound(final Endpoint d, final Endpoint a) {
        d.found.add(a);
        final Object session = d.discovering;
        final EndpointDiscoveryListener listener = d.discoveryListener;
        final String id = a.id, deviceId = a.deviceId, serviceId = a.serviceId, name = a.name;
        deliver(d, new Runnable() {
            @Override
            public void run() {
                if (isFound(d, session, a)) {
                    listener.onEndpointFound(id, deviceId, serviceId, name);
                }
            }
        });
    }

    private void respond(Endpoint requester, final Request request, Endpoint advertiser, final Status status, final byte[] payload) {
        final String advertiserId = advertiser.id;
        deliver(requester, new Runnable() {
            @Override
            public void run() {
                request.callback.onConnectionResponse(advertiserId, status, payload);
            }
        });
    }

    private void stopAdvertising(final Endpoint a) {
        if (a.advertising == null) {
            return;
        }
        a.advertising = null;
        for (final Endpoint d : peers(a)) {
            if (d.found.remove(a)) {
                final EndpointDiscoveryListener listener = d.discoveryListener;
                deliver(d, new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndpointLost(a.id);
                    }
                });
            }
        }
        // Requests not answered yet are refused.
        for (Map.Entry<Endpoint, Request> entry : a.requests.entrySet()) {
            respond(entry.getKey(), entry.getValue(), a, new Status(ERROR, "Endpoint " + a.id + " stopped advertising"), null);
        }
        a.requests.clear();
        a.serviceId = null;
        a.name = null;
        a.requestListener = null;
    }

    private void stopDiscovery(Endpoint d) {
        d.discovering = null;
        d.discoveredServiceId = null;
        d.discoveryListener = null;
        d.found.clear();
    }

    private void stopAll(final Endpoint e) {
        stopAdvertising(e);
        stopDiscovery(e);
        for (Endpoint peer : e.connections.keySet()) {
            final MessageListener listener = peer.connections.remove(e);
            if (listener != null) {
                deliver(peer, new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected(e.id);
                    }
                });
            }
        }
        e.connections.clear();
        // Its own requests are withdrawn.
        for (Endpoint other : peers(e)) {
            other.requests.remove(e);
        }
    }

    /** Runs the call on the main looper, if the target's client is still connected then. */
    private void deliver(final Endpoint target, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isLive(target)) {
                    call.run();
                }
            }
        });
    }

    private static String serviceIdOf(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(SERVICE_ID_KEY);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private static PendingResult<Status> result(int statusCode, String statusMessage) {
        return new PendingResult<>(new Status(statusCode, statusMessage));
    }

    private static PendingResult<StartAdvertisingResult> advertisingResult(final Status status, final String name) {
        return new PendingResult<StartAdvertisingResult>(new StartAdvertisingResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public String toString() {
                return "StartAdvertisingResult{" + status + ", name=" + name + "}";
            }
        });
    }
}
