/*
 * Stand-in of Google Play services (com.google.android.gms.nearby.connection.AppIdentifier), part
 * of the stand-in of Google Play services Nearby Connections for running the service's own code
 * in one process. It names an app a device could offer to install; nothing is installed here.
 */
package com.google.android.gms.nearby.connection;

public final class AppIdentifier {

    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "AppIdentifier{" + identifier + "}";
    }
}
