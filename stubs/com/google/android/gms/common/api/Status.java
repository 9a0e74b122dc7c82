// Stand-in for Google Play services' Status, which cannot be had on these machines (see
// GoogleApiClient).
package com.google.android.gms.common.api;

/** A status code: 0 is success. */
public final class Status implements Result {

    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
