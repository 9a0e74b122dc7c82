package com.obvovik;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

class ConnectionResultCallback implements
        ResultCallback<MessageApi.SendMessageResult> {

    final AIRS_local service;

    ConnectionResultCallback(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void onResult(MessageApi.SendMessageResult connectionResult) {
        // Only the failing case is logged, with the status, under the OBVOVIK tag. Success is
        // silent.
        if (!connectionResult.getStatus().isSuccess()) {
            Log.e("OBVOVIK", "Failed to connect to Google Api Client with status "+connectionResult.getStatus());
        }
    }
}
