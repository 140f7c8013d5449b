/*
 * Stand-in of Google Play services (com.google.android.gms.common.api.ResultCallback), part of the
 * stand-in of Google Play services Nearby Connections for running the service's own code in one
 * process.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
