package com.bradatia.handlerUIs;

/**
 * Handler of the environmental sensors settings page.
 */
public class EnvironmentalSensorsHandlerUI extends HandlerUI {
    public EnvironmentalSensorsHandlerUI() {
        super();
    }
}
