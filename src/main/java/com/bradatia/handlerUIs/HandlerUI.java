package com.bradatia.handlerUIs;

/**
 * Base type of the settings pages' handlers. AIRS_settings keeps one per page in its handlers
 * array and the one being shown in currentHandler; the page itself comes from its XML resource.
 */
public class HandlerUI {
    public HandlerUI() {
    }
}
