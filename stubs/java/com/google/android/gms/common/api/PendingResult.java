/*
 * Stand-in of Google Play services (com.google.android.gms.common.api.PendingResult), part of the
 * stand-in of Google Play services Nearby Connections for running the service's own code in one
 * process. The result is known when the call returns; the callback gets it on the main looper,
 * as Google Play services delivers results.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
