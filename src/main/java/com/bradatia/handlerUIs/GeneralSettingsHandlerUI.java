package com.bradatia.handlerUIs;

/**
 * Handler of the general settings settings page.
 */
public class GeneralSettingsHandlerUI extends HandlerUI {
    public GeneralSettingsHandlerUI() {
        super();
    }
}
