/*
 * Stand-in of Google Play services (com.google.android.gms.common.api.Api), part of the stand-in
 * of Google Play services Nearby Connections for running the service's own code in one process.
 * An API added to a GoogleApiClient; the client tells it when it disconnects so that the API can
 * drop what the client had open.
 */
package com.google.android.gms.common.api;

public class Api {

    /** Called by GoogleApiClient.disconnect() for every API the client was built with. */
    protected void onDisconnect(GoogleApiClient client) {
    }
}
