// Stand-in for Google Play services' Result, which cannot be had on these machines (see
// GoogleApiClient).
package com.google.android.gms.common.api;

/** The outcome of a call, with its status. */
public interface Result {
    Status getStatus();
}
