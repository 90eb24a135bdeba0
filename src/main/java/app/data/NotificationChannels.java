/*
 * Registers the app's two notification channels as soon as an instance is constructed.
 */
package app.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
    private NotificationManager notificationManager;
    private Context context;

    public NotificationChannels(Context ctx) {
        context = ctx;
        new CryptoUtil(ctx);
        createChannels();
    }

    private void createChannels() {
        // Notification channels exist only from Android 8.0 (API 26). On earlier versions no
        // channel is created and notificationManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = context.getSystemService(NotificationManager.class);

            // more song
            NotificationChannel pushNotificationChannel = new NotificationChannel("ncMoreSong", "查看更多的歌", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel with an id that already exists does not add a duplicate, so
            // constructing this class more than once is fine.
            notificationManager.createNotificationChannel(pushNotificationChannel);

            //其他
            NotificationChannel ncOther = new NotificationChannel("ncOther", "其他活動", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(ncOther);
        }
    }
}
