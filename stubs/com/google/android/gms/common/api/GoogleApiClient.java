// Stand-in for Google Play services' GoogleApiClient, which cannot be had on these machines (no
// Play services, no paired watch). A plain in-process client: the clients of one application
// connected in this process are each other's nodes for the wearable stand-in
// (com.google.android.gms.wearable).
// Written from the app's callers; only the members they use.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A client that, once connected, is a node other connected clients can send messages to. */
public class GoogleApiClient {

    /** The connected clients of this process. */
    private static final List<GoogleApiClient> CONNECTED = new CopyOnWriteArrayList<GoogleApiClient>();
    private static int lastId;

    private final Context application;
    private final List<ConnectionCallbacks> callbacks;
    private final String nodeId;
    private boolean connecting, connected;
    /** The message listeners added to this client (MessageApi.addListener). */
    public final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    /** Told when the client has connected or lost its connection. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Builds a client for the given APIs and callbacks. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.application = context.getApplicationContext();
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        synchronized (GoogleApiClient.class) {
            nodeId = "node" + (++lastId);
        }
    }

    /** Connects on the main thread, then tells the connection callbacks. */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected || !connecting)
                    return;
                connected = true;
                CONNECTED.add(GoogleApiClient.this);
                for (ConnectionCallbacks callback : callbacks)
                    callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        CONNECTED.remove(this);
        listeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** This client's node id (Node.getId of its node). */
    public String getNodeId() {
        return nodeId;
    }

    /** The other connected clients of this client's application: the nodes it is connected to. */
    public List<GoogleApiClient> connectedPeers() {
        List<GoogleApiClient> peers = new ArrayList<GoogleApiClient>();
        for (GoogleApiClient other : CONNECTED)
            if (other != this && other.application == application)
                peers.add(other);
        return peers;
    }
}
