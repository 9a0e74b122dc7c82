package com.obvovik;

/**
 * An entry of the watch's mood and event lists: its label and icon.
 */
class WatchListEntry
{
    String label;
    int iconRes;
}
