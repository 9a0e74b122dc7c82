package com.bradatia.handlerUIs;

/**
 * Handler of the event button settings page.
 */
public class EventButtonHandlerUI extends HandlerUI {
    public EventButtonHandlerUI() {
        super();
    }
}
