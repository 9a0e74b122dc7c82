package com.obvovik;

import android.os.Handler;
import android.os.Message;

/**
 * The handler of the templates screen. Nothing sends it a message, so it handles no codes.
 */
class TemplatesMessageHandler extends Handler {
    final AIRS_templates templates;

    TemplatesMessageHandler(AIRS_templates templates) {
        this.templates = templates;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
