package com.obvovik;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.obvovik.helpers.ToastHelper;

/**
 * This handler receives the messages sent to the main activity.
 */
class ObvovikHandler extends Handler {
    final OBVOVIK obvovik;

    ObvovikHandler(OBVOVIK obvovik) {
        this.obvovik = obvovik;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes: 1 background task, 2 text toast, 3 help toast, 4 clear selection, 5 attach
        // activity.
        switch (msg.what) {
            case 1:
                // Start a new background task.
                obvovik.backgroundTask = obvovik.new BackgroundTask();
                // A new task every time, because an AsyncTask can execute only once.
                obvovik.backgroundTask.execute();
                break;
            case 2: {
                // Show the text passed with the message.
                Bundle bundle = msg.getData();
                ToastHelper.showToast(obvovik.getApplicationContext(), bundle.getString("Text"));
                break;
            }
            case 3: {
                // Show the help text below the action bar.
                ToastHelper.showToastAt(obvovik.getApplicationContext(), R.string.help_main, Gravity.TOP, 0,
                        obvovik.getActionBar().getHeight());
                break;
            }
            case 4: {
                // Reset the selected button and hide the panels.
                if (obvovik.selectedButton != null) {
                    obvovik.selectedButton.setBackgroundColor(obvovik.recordingColor);
                    obvovik.selectedButton = null;
                    obvovik.daySelected = false;
                    obvovik.annotationText.setVisibility(View.INVISIBLE);
                    obvovik.audioPanel.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Needs a connected service; boundService is null before binding and after a lost
            // connection.
            case 5: {
                // Hand the activity to the bound service.
                obvovik.boundService.attachActivity(obvovik.activity);
            }
        } // switch
    }
}
