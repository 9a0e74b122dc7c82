// Stand-in for Google Play services' PendingResult, which cannot be had on these machines (see
// GoogleApiClient): the result is known when the call is made and handed to the callback on the
// main thread, as Play services answers asynchronously.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result handed later to its callback. */
public class PendingResult<R extends Result> {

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
