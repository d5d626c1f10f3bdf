/*
 * Checks that the manifest's launch intent names HLAnyLoginActivity, and that this activity,
 * started from that intent against a local StubServer, shows the login selection and the
 * phone-number login group.
 */
package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLAnyLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from the manifest's launcher and shows the login choices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The server's URL goes into ApiConfig's system property before any activity starts, so
        // the app's requests reach it; stopServer clears it again.
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(HLAnyLoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(HLAnyLoginActivity.class, launch).setup().get();
        // Runs the main looper 50 times with 20 ms sleeps, about one second, so replies coming
        // from other threads can post their results before the views are checked.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iAalLoginSelectGroup).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvVlsPhoneNumberLoginGroup).getVisibility());
    }
}
