package com.google.api.client.googleapis.extensions.android.gms.auth;

import b.a.b.a.f.A;

import java.io.IOException;

/**
 * IOException that wraps an authentication exception as its cause.
 */
public class a_2 extends IOException {

    /**
     * Takes the authentication exception as the cause and sets it once, at construction.
     */
    a_2(com.google.android.gms.auth.a_2 cause) {
        A.a(cause);
        initCause(cause);
    }

    @Override
    public com.google.android.gms.auth.a_2 getCause() {
        // The cast holds: the only constructor sets this type as the cause, and Throwable refuses
        // a second initCause.
        return (com.google.android.gms.auth.a_2) super.getCause();
    }
}
