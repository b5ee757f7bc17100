/*
 * Tests the app's push messaging under Robolectric, where started services never run on their own.
 * runStartedService is the shared step: it takes the next started-service intent that names a
 * component, checks that it targets GcmIntentService and runs it synchronously. register builds on
 * that step. It installs the services-framework package so the manifest check returns 0, starts
 * the app's services, then runs the registration callback and returns its registration id. The
 * tests use that token to check refresh, unregistering and a failed unregister, and they read the
 * push library's log through logged.
 */
package com.linecorp.egg;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.navercorp.npush.GcmBaseIntentService;
import com.navercorp.npush.GcmMessaging;
import com.navercorp.npush.gcm.GcmConstants;
import com.navercorp.npush.gcm.GcmInstanceIDService;
import com.navercorp.npush.gcm.GcmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class PushTest {
    private final GlobalApplication mApp = (GlobalApplication) RuntimeEnvironment.getApplication();

    /** Runs the intent that npush started in the app's GCM intent service. */
    private Intent runStartedService() throws Exception {
        // A one-element array lets the lambda pass the intent it found back out, since a lambda
        // may only capture effectively final locals.
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> {
            // Each getNextStartedService call removes the intent it returns, so intents without a
            // component are used up on the way to the first one that has one.
            Intent next = shadowOf(mApp).getNextStartedService();
            started[0] = next;
            return next != null && next.getComponent() != null;
        });
        Intent intent = started[0];
        assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
        // Everything GcmIntentService does for this event, such as storing ids, logging or posting
        // a notification, happens inside this call, before the caller asserts.
        Robolectric.buildIntentService(GcmIntentService.class, intent).handleIntent();
        return intent;
    }

    private static boolean logged(String text) {
        // Matches by substring over every entry logged under the push library's tag; with no
        // entries under that tag the result is false.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GcmConstants.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String register() throws Exception {
        PackageInfo gsf = new PackageInfo();
        // A package with just this name is enough for the manifest check below to return 0 instead
        // of the 5 seen in the first test.
        gsf.packageName = "com.google.android.gsf";
        shadowOf(mApp.getPackageManager()).installPackage(gsf);
        assertEquals(0, GcmMessaging.checkManifest(mApp));
        // Starting the services makes the app register, which reaches the app as a
        // registration-callback intent for GcmIntentService.
        mApp.initializeServices();
        Intent registered = runStartedService();
        assertEquals(GcmConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK, registered.getAction());
        // The callback carries the registration id as an extra; the other tests compare against
        // this value.
        return registered.getStringExtra(GcmConstants.EXTRA_REGISTRATION_ID);
    }

    @Test
    public void theGlobalAppRegistersOnlyWithGoogleServices() throws Exception {
        // Without the services-framework package checkManifest returns 5, and the lines below
        // confirm that no registration intent was sent.
        assertEquals(5, GcmMessaging.checkManifest(mApp));
        Host.waitFor(() -> true);
        // Drains every started-service intent; any that named a component would have been a
        // registration sent to GcmIntentService.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertNull(started.getComponent());
        }
        // Never registered gives null here, whereas after an unregister the stored id is the empty
        // string.
        assertNull(GcmMessaging.getDeviceId(mApp));

        String token = register();
        // The token must end with ":GCM:" plus the project id resource, so a project id of 123
        // gives a token ending in ":GCM:123".
        assertTrue(token.endsWith(":GCM:" + mApp.getString(R.string.gcm_project_id)));
        assertEquals(token, GcmMessaging.getDeviceId(mApp));
        assertTrue(logged("registered: " + token));
    }

    @Test
    public void aForeignServiceForTheMessageActionIsReportedAsAServiceProblem() throws Exception {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(mApp.getPackageManager()).installPackage(gsf);
        ComponentName other = new ComponentName(mApp, "com.example.OtherMessageService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(other, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        // Once a second service of the app also handles the receive action, the same check returns
        // 4 rather than 0.
        assertEquals(4, GcmMessaging.checkManifest(mApp));
    }

    @Test
    public void aServiceThatCannotStartGivesBackItsWakeLock() throws Exception {
        // Clears the static wake lock and power manager through reflection so nothing from an
        // earlier test carries into this one.
        for (String name : new String[] {"sWakeLock", "pm"}) {
            Field field = GcmBaseIntentService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // A context whose startService always throws, so runIntentInService fails to start the
        // service.
        Context refusing = new ContextWrapper(mApp) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        };
        GcmBaseIntentService.runIntentInService(refusing, new Intent(GcmConstants.INTENT_FROM_GCM_MESSAGE), GcmIntentService.class.getName());
        // The most recently created wake lock must not be held once the start has failed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aTokenRefreshRegistersAgainWithTheStoredSender() throws Exception {
        String token = register();
        // The refresh registers again, and the resulting callback carries the same id as the first
        // registration.
        Robolectric.buildService(GcmInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(token, runStartedService().getStringExtra(GcmConstants.EXTRA_REGISTRATION_ID));
    }

    @Test
    public void anIncomingMessageBecomesANotification() throws Exception {
        Bundle data = new Bundle();
        data.putString(GcmConstants.EXTRA_CONTENT, "New masks are here");
        // Delivers a payload as the listener service would receive it; the app forwards it to
        // GcmIntentService as a message intent.
        Robolectric.buildService(GcmService.class).create().get().onMessageReceived("sender", data);
        assertEquals(GcmConstants.INTENT_FROM_GCM_MESSAGE, runStartedService().getAction());

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification shows the EXTRA_CONTENT text, and its content intent opens
        // LaunchActivity.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New masks are here", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void unregisteringDeletesTheToken() throws Exception {
        String token = register();
        GcmMessaging.unregister(mApp);
        Intent unregistered = runStartedService();
        // The unregister callback is flagged with EXTRA_UNREGISTERED and still carries the old
        // token.
        assertTrue(unregistered.getBooleanExtra(GcmConstants.EXTRA_UNREGISTERED, false));
        assertEquals(token, unregistered.getStringExtra(GcmConstants.EXTRA_REGISTRATION_ID));
        // After unregistering the stored id is the empty string, not null.
        assertEquals("", GcmMessaging.getDeviceId(mApp));
        assertTrue(logged("unregistered: " + token));
    }

    @Test
    public void aFailedUnregisterKeepsTheToken() throws Exception {
        String token = register();
        // Without its sender the play service refuses to delete the token.
        mApp.getSharedPreferences("com.nhn.android.gcm", Context.MODE_PRIVATE).edit().putString("senderId", "").commit();
        GcmMessaging.unregister(mApp);
        // The callback now carries EXTRA_REGISTRATION_FAIL, and the stored id keeps the old token.
        assertTrue(runStartedService().getBooleanExtra(GcmConstants.EXTRA_REGISTRATION_FAIL, false));
        assertEquals(token, GcmMessaging.getDeviceId(mApp));
    }
}
