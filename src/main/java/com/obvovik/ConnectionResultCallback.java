package com.obvovik;

import android.util.Log;

class ConnectionResultCallback implements
        com.google.android.gms.common.api.m<com.google.android.gms.wearable.i.b_2> {

    final AIRS_local service;

    ConnectionResultCallback(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void a(com.google.android.gms.wearable.i.b_2 connectionResult) {
        // Only the failing case is logged, with the status, under the OBVOVIK tag. Success is
        // silent.
        if (!connectionResult.a().g()) {
            Log.e("OBVOVIK", "Failed to connect to Google Api Client with status "+connectionResult.a());
        }
    }
}
