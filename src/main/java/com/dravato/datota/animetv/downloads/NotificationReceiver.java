/*
 * Cancels a download named in a broadcast's extras. If the id matches an entry in the shared
 * AppUtils.items list, that task is cancelled, the entry is removed and the file at pathVideo is
 * deleted, and the call ends there. Otherwise the notification and its per-id channel are removed
 * and a toast confirms the cancellation. A missing intent or missing extras end the call early.
 */
package com.dravato.datota.animetv.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import unnamed.AppUtils;
import unnamed.StorageHelper;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager;
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;
            // getInt returns 0 when the id extra is absent, so a missing id is treated as
            // notification 0.
            int notificationId = bundle.getInt("id");
            String title = bundle.getString("title");
            String link=intent.getExtras().getString("pathVideo");
            // A running download with this id is cancelled and its partial file removed
            for (int i=0;i<AppUtils.items.size();i++){
                if(AppUtils.items.get(i).getId()==notificationId){
                    AppUtils.items.get(i).getTask().cancel(true);
                    AppUtils.items.remove(i);
                    StorageHelper.deleteFile(link);
                    return;
                }
            }
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Each download has its own channel named from its id, for example id 7 uses
                    // Channel-7; deleting channels is only possible from Android O onward.
                    String channelId = "Channel-" + notificationId;
                    notificationManager.deleteNotificationChannel(channelId);
                }
                Toast.makeText(context, "Đã hủy tải về anime " + title, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }
}
