// Stand-in for the Wearable API's Node (Play services), which cannot be had on these machines (see
// Wearable).
package com.google.android.gms.wearable;

/** A device the messages can go to. */
public interface Node {
    String getId();
}
