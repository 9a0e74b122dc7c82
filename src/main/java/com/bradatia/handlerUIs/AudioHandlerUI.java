package com.bradatia.handlerUIs;

/**
 * Handler of the audio settings page.
 */
public class AudioHandlerUI extends HandlerUI {
    public AudioHandlerUI() {
        super();
    }
}
