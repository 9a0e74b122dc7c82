package com.bradatia.handlerUIs;

/**
 * Handler of the device info settings page.
 */
public class DeviceInfoHandlerUI extends HandlerUI {
    public DeviceInfoHandlerUI() {
        super();
    }
}
