package com.bradatia.handlerUIs;

/**
 * Handler of the Bluetooth beacon settings page.
 */
public class BeaconHandlerUI extends HandlerUI {
    public BeaconHandlerUI() {
        super();
    }
}
