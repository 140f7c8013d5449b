/*
 * Stand-in of Google Play services (com.google.android.gms.common.ConnectionResult), part of the
 * stand-in of Google Play services Nearby Connections for running the service's own code in one
 * process. Only the type that OnConnectionFailedListener receives; the stand-in client never fails
 * to connect, so nothing here creates one.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
