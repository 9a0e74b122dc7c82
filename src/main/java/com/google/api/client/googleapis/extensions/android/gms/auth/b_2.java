/*
 * Narrows the wrapped cause to the auth library's b_2 type, passing it through the intent-exposing
 * wrapper c.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

public class b_2 extends c {

    b_2(com.google.android.gms.auth.b_2 cause) {
        super(cause);
    }

    @Override
    public com.google.android.gms.auth.b_2 getCause() {
        return (com.google.android.gms.auth.b_2) super.getCause();
    }

}
