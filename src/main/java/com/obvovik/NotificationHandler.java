/*
 * Handler owned by the local sensing service that applies messages to it. Code 1 replaces one line
 * of the service's log list in place. Code 3 leaves foreground mode, posts a final notification
 * naming the battery level and stops the service's sensing. Other codes are ignored.
 */
package com.obvovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class NotificationHandler extends Handler {

    final AIRS_local service;

    NotificationHandler(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Checked before any work, so a late message never touches the adapter or notification
        // manager of a destroyed service.
        if (service.destroyed) {
            // Abort
            return;
        }
        Bundle bundle;
        int lineNumber;
        NotificationManager manager;

        switch (msg.what) {
            case 1:
                bundle = msg.getData();
                lineNumber = bundle.getInt("LINE");
                service.logAdapter.setNotifyOnChange(false);
                String removeLine = service.logAdapter.getItem(lineNumber);
                service.logAdapter.insert(msg.getData().getString("TEXT"),
                        lineNumber);
                service.logAdapter.remove(removeLine);
                service.logAdapter.notifyDataSetChanged();
                break;
            case 3: // Final message when battery is exhausted
                // The foreground notification is removed before the final one is posted under ID
                // 17.
                service.stopForeground(true);
                manager = (NotificationManager) service
                        .getSystemService(Service.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(
                        service.getApplicationContext());
                builder.setSmallIcon(R.drawable.notification_icon);
                builder.setContentTitle(service
                        .getString(R.string.AIRS_Local_Sensing));
                // For a batteryLevel of 15 the text is the killed-at string, then " 15% ", the
                // battery string and "...".
                builder.setContentText(service.getString(R.string.killed_at)
                        + ' ' + Integer.toString(service.batteryLevel) + '%'
                        + ' ' + service.getString(R.string.battery) + "...");
                builder.setWhen(System.currentTimeMillis());
                builder.setCategory("service");
                builder.setShowWhen(true);

                Intent intent = new Intent(service.getApplicationContext(),
                        OBVOVIK.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        service.getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                // Channel Id required by Android 8.0 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(service
                            .getString(R.string.Channel_recording));
                }

                // Tapping the notification opens OBVOVIK in a cleared task and dismisses the
                // notification.
                builder.setAutoCancel(true);
                builder.setLights(0xffff0000, 1000, 1000);

                service.notification = builder.build();
                manager.notify(17, service.notification);

                service.stopRunning();
                break;
            default:
                break;
        }
    }
}
