/*
 * Stand-in of Google Play services (com.google.android.gms.common.api.Status), part of the
 * stand-in of Google Play services Nearby Connections for running the service's own code in one
 * process. Codes used by the stand-in: 0 success, 13 error, 8001 already advertising,
 * 8002 already discovering.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
