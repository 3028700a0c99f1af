/*
 * Drives the app's start screen under Robolectric and checks whether WelcomeActivity hands over to
 * HomeActivity. Each test boots the host with version "1.0" first and shuts it down afterwards.
 * The handover is expected only when the permission prompt is answered yes. A refusal, or a phone
 * without Bluetooth LE, must leave Welcome with no next started activity after the same 1500 ms.
 */
package com.teldario.turgoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot("1.0");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void welcomeOpensHomeWithItsFourTabsOnceTheUserAllowsThePermissions() throws Exception {
        AppHost.newPhone();
        // Launches Welcome with the package's own launcher intent, as a home-screen tap would. The
        // other two tests pass an empty Intent instead.
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity welcome = AppHost.launch(WelcomeActivity.class, launcher);
        AppHost.answerPermissions(welcome, true);
        // Waits until exactly one device code is held by the backend before time is moved on. If a
        // second phone code ever got registered, this wait would never end.
        AppHost.waitFor(() -> AppHost.backend.deviceCodes().length == 1);
        AppHost.pass(1500);
        Activity home = AppHost.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        // Starting Home is not enough: Welcome must also be finishing.
        assertTrue(welcome.isFinishing());
        // Fixes the tab count at four, so adding or removing a child of rg_group means changing
        // this number.
        assertEquals(4, ((android.widget.RadioGroup) home.findViewById(R.id.rg_group)).getChildCount());
    }

    @Test
    public void welcomeStaysWhenTheUserRefusesThePermissions() throws Exception {
        AppHost.newPhone();
        Activity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
        AppHost.answerPermissions(welcome, false);
        AppHost.pass(1500);
        // A null next-started intent is how this test reads "stayed on Welcome".
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void welcomeStaysWithoutBle() throws Exception {
        // The LE feature is switched off before launch, and newPhone is not called here, unlike in
        // the other two tests.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
        AppHost.pass(1500);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
