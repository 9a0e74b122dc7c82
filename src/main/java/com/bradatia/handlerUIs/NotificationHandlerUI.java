package com.bradatia.handlerUIs;

/**
 * Handler of the notifications settings page.
 */
public class NotificationHandlerUI extends HandlerUI {
    public NotificationHandlerUI() {
        super();
    }
}
