package com.bradatia.handlerUIs;

/**
 * Handler of the heart monitor settings page.
 */
public class HeartMonitorHandlerUI extends HandlerUI {
    public HeartMonitorHandlerUI() {
        super();
    }
}
