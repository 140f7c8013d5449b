/*
 * Stand-in of Google Play services (com.google.android.gms.nearby.connection.Connections), part of
 * the stand-in of Google Play services Nearby Connections for running the service's own code in
 * one process. The calls and listeners NearbyServiceBase uses; Nearby.Connections implements them
 * between the GoogleApiClients of this process.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Connections {

    interface StartAdvertisingResult {
        Status getStatus();
    }

    /** Told of a connection request sent to an endpoint that advertises. */
    interface ConnectionRequestListener {
        void onConnectionRequest(String remoteEndpointId, String remoteDeviceId, String remoteEndpointName, byte[] payload);
    }

    /** Told of what arrives over an established connection, and of its end. */
    interface MessageListener {
        void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable);

        void onDisconnected(String remoteEndpointId);
    }

    /** Told of endpoints that advertise the service id being discovered. */
    interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String serviceId, String endpointName);

        void onEndpointLost(String endpointId);
    }

    /** Told of the answer to a connection request: success with the accepting side's payload. */
    interface ConnectionResponseCallback {
        void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
    }

    /**
     * Advertises under the service id of the manifest meta-data
     * com.google.android.gms.nearby.connection.SERVICE_ID; durationMillis 0 means until stopped.
     */
    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient apiClient, String name, AppMetadata appMetadata,
            long durationMillis, ConnectionRequestListener connectionRequestListener);

    void stopAdvertising(GoogleApiClient apiClient);

    /** Discovers endpoints advertising serviceId; durationMillis 0 means until stopped. */
    PendingResult<Status> startDiscovery(GoogleApiClient apiClient, String serviceId, long durationMillis,
            EndpointDiscoveryListener listener);

    PendingResult<Status> sendConnectionRequest(GoogleApiClient apiClient, String name, String remoteEndpointId, byte[] payload,
            ConnectionResponseCallback connectionResponseCallback, MessageListener messageListener);

    PendingResult<Status> acceptConnectionRequest(GoogleApiClient apiClient, String remoteEndpointId, byte[] payload,
            MessageListener messageListener);

    void sendReliableMessage(GoogleApiClient apiClient, String remoteEndpointId, byte[] payload);

    /** Stops advertising and discovery, ends every connection and withdraws pending requests. */
    void stopAllEndpoints(GoogleApiClient apiClient);
}
