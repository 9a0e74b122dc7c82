/*
 * Wraps an auth-library exception of type c as an IOException, and a() returns the Intent that the
 * wrapped cause supplies.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class c extends a_2 {

    c(com.google.android.gms.auth.c cause) {
        super(cause);
    }

    /**
     * @return the intent taken from the wrapped cause
     */
    public final Intent a() {
        return getCause().a();
    }

    @Override
    public com.google.android.gms.auth.c getCause() {
        return (com.google.android.gms.auth.c) super.getCause();
    }
}
