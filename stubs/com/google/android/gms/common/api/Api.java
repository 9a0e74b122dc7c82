// Stand-in for Google Play services' API key (com.google.android.gms.common.api.Api), which cannot
// be had on these machines: the wearable message stand-in needs no options, so this only names it.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with (Wearable.API). */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
