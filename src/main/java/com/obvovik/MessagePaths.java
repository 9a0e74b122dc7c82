package com.obvovik;

/**
 * The paths of the messages between the watch's screens and the phone's recording service
 * (AIRS_local). The watch asks on PING, EVENTS, MOOD, EVENT, HEART and STOP; the phone answers on
 * PING_RECEIVED, EVENTS_RECEIVED (the event labels, one a line) and RECORDED.
 */
final class MessagePaths
{
    private MessagePaths()
    {
    }


    static final String PING = "/obvovik/ping";
    static final String PING_RECEIVED = "/obvovik/ping_received";
    static final String EVENTS = "/obvovik/events";
    static final String EVENTS_RECEIVED = "/obvovik/events_received";
    static final String MOOD = "/obvovik/mood";
    static final String EVENT = "/obvovik/event";
    static final String HEART = "/obvovik/heart";
    static final String RECORDED = "/obvovik/recorded";
    static final String STOP = "/obvovik/stop";
}
