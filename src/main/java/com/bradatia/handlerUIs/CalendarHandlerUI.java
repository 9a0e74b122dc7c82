package com.bradatia.handlerUIs;

/**
 * Handler of the calendar settings page.
 */
public class CalendarHandlerUI extends HandlerUI {
    public CalendarHandlerUI() {
        super();
    }
}
