package com.bradatia.handlerUIs;

/**
 * Handler of the media settings page.
 */
public class MediaWatcherHandlerUI extends HandlerUI {
    public MediaWatcherHandlerUI() {
        super();
    }
}
