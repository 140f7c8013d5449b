/*
 * Stand-in of Google Play services (com.google.android.gms.nearby.Nearby), part of the stand-in of
 * Google Play services Nearby Connections for running the service's own code in one process:
 * Connections talks between the GoogleApiClients of this process instead of over a radio.
 */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {

    private Nearby() {
    }

    public static final Connections Connections = InProcessConnections.INSTANCE;

    /** A client built with this API leaves the registry when it disconnects. */
    public static final Api CONNECTIONS_API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            InProcessConnections.INSTANCE.drop(client);
        }
    };
}
