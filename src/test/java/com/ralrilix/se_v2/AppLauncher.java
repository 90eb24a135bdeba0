/*
 * Starts the local catalogue server on the port from strHcsBk and launches MainActivity, printing
 * its notification channels. It then drains Robolectric's record of started services, creating and
 * starting each one by hand and printing its class and foreground title. The server is stopped
 * after the loop.
 */
package com.ralrilix.se_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.ralrilix.se_v2.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogueServer;

/**
 * The README's start: launches MainActivity under Robolectric, does the host's part of starting
 * the services it asks for, and prints what came up. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The port comes from the first comma-separated address in the resource, so the server
        // listens where the app will connect.
        CatalogueServer catalogue = CatalogueServer.start(Host.port(R.string.strHcsBk));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("catalogue stand-in at " + app.getString(R.string.strHcsBk));

        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity launched");
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }

        Intent intent;
        // Each getNextStartedService call removes the intent it returns, so the loop ends once no
        // recorded start remains.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The named class is loaded and narrowed to Service, which throws if the intent names
            // a class that is not a service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // create followed by startCommand(0, 1) plays the system's part for a started service,
            // with flags 0 and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // This is null when the service never went to the foreground, and then only its name
            // is printed.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("service started: " + type.getSimpleName() + (notification == null ? ""
                    : ", foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        catalogue.stop();
    }
}
