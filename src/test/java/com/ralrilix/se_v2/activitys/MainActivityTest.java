/*
 * Launches MainActivity once under Robolectric and checks what start-up leaves behind. Two
 * notification channels must exist, and three services must have been asked to start, in a fixed
 * order. The order matters because getNextStartedService hands back recorded starts oldest first.
 */
package com.ralrilix.se_v2.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.ralrilix.se_v2.services.HandCoverService;
import com.ralrilix.se_v2.services.KeepPublikStringService;
import com.ralrilix.se_v2.services.PsaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchCreatesChannelsAndStartsServices() {
        // setup drives the activity through create, start, resume and visible, so start-up work in
        // any of those callbacks has run before the checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ncMoreSong"));
        assertNotNull(nm.getNotificationChannel("ncOther"));

        // Each call removes the oldest recorded start. The first intent is only checked for its
        // class, and the later two must also carry the start-foreground action.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(KeepPublikStringService.class.getName(), first.getComponent().getClassName());
        assertEquals(HandCoverService.class.getName(), second.getComponent().getClassName());
        assertEquals("com.marothiatechs.foregroundservice.action.startforeground", second.getAction());
        Intent third = shadowOf(app).getNextStartedService();
        assertEquals(PsaService.class.getName(), third.getComponent().getClassName());
        assertEquals("com.marothiatechs.foregroundservice.action.startforeground", third.getAction());
    }
}
