/*
 * Stand-in of Google Play services (com.google.android.gms.nearby.connection.AppMetadata), part of
 * the stand-in of Google Play services Nearby Connections for running the service's own code in
 * one process. Advertised with an endpoint for install prompts; nothing is installed here.
 */
package com.google.android.gms.nearby.connection;

import java.util.ArrayList;
import java.util.List;

public final class AppMetadata {

    private final List<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = new ArrayList<>(appIdentifiers);
    }

    @Override
    public String toString() {
        return "AppMetadata" + appIdentifiers;
    }
}
