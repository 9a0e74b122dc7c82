// Stand-in for Google Play services' API key (com.google.android.gms.common.api.Api), which cannot
// be had on these machines: the wearable message stand-in needs no options, so this is only its
// token.
package com.google.android.gms.common.api;

/** The token of an API a GoogleApiClient is built with (Wearable.API). */
public final class Api {
}
