package com.bradatia.handlerUIs;

/**
 * Handler of the location settings page.
 */
public class LocationHandlerUI extends HandlerUI {
    public LocationHandlerUI() {
        super();
    }
}
