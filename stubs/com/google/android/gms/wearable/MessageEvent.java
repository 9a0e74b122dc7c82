// Stand-in for the Wearable API's MessageEvent (Play services), which cannot be had on these
// machines (see Wearable).
package com.google.android.gms.wearable;

/** A message as the receiving node's listeners get it. */
public interface MessageEvent {
    String getPath();

    byte[] getData();
}
