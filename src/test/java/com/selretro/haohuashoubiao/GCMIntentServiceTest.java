/*
 * Robolectric tests of GCM registration and push handling in GCMIntentService. Starting
 * MainActivity with no id sent queues a service start, and handing that intent to the service
 * registers the device. After that, the device list fetched through NetUtil.downloadFile must
 * contain the id. Push tests take an entry of the server's quitad list, set its type, wrap it in a
 * RECEIVE intent and let the service handle it. The resulting notifications are read through the
 * Robolectric shadow of NotificationManager. Checks on posting poll with Waits.until instead of
 * asserting right after handleIntent returns.
 */
package com.selretro.haohuashoubiao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ixdetro.google.gcm.ServerUtilities;
import com.selretro.Waits;
import com.selretro.activity.MainActivity;
import com.selretro.activity.PushWebViewActivity;
import com.selretro.utils.NetUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The shadow sees every notification posted through manager; calling cancelAll on manager
     * empties what it reports.
     */
    private final ShadowNotificationManager posted = shadowOf(manager);

    /** The first start registers with GCM and onRegistered puts the id on the push server. */
    @Test
    public void firstStartRegistersDeviceOnPushServer() {
        String regId = registerThroughFirstStart();
        assertTrue(text("http://push.example/v1/gcm/device").contains(regId));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }

    /** Later starts leave a registered id alone and resend an unmarked one; UNREGISTER drops it. */
    @Test
    public void laterStartsAndUnregistration() throws Exception {
        String regId = registerThroughFirstStart();
        Robolectric.buildActivity(MainActivity.class).setup();
        // No queued service start means a second launch leaves an id that is both stored and
        // marked as sent on the server alone.
        assertNull(shadowOf(app).getNextStartedService());

        // Only the server side is dropped here; the local id stays, and the next launch is
        // expected to send it again.
        ServerUtilities.unregister(app, regId);
        Robolectric.buildActivity(MainActivity.class).setup();
        Waits.until("the id sent again", () -> GCMRegistrar.isRegisteredOnServer(app)
                && text("http://push.example/v1/gcm/device").contains(regId));

        GCMRegistrar.unregister(app);
        // GCMRegistrar.unregister queues a service start. Running it must take the id off the
        // device list and clear the registered-on-server flag.
        handle(shadowOf(app).getNextStartedService());
        assertFalse(text("http://push.example/v1/gcm/device").contains(regId));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    /** An icon push posts the icon notification whose tap opens the item's share page. */
    @Test
    public void iconPushPostsNotificationOpeningSharePage() throws Exception {
        handle(receive(push("icon")));
        Waits.until("the notification", () -> posted.size() == 1);
        assertEquals(R.layout.notification_icon_layout, posted.getAllNotifications().get(0).contentView.getLayoutId());
        Intent expected = PushWebViewActivity.createIntent(app,
                "http://share.example/singleapk/share?package=com.example.lwp.neontide");
        assertEquals(expected.toUri(0),
                shadowOf(posted.getAllNotifications().get(0).contentIntent).getSavedIntent().toUri(0));
    }

    /** A notification shows its own push, although a later push came before its picture. */
    @Test
    public void notificationShowsItsOwnPush() throws Exception {
        // One controller handles two intents in turn. The first is the original icon push. The
        // second is the same intent with msg rewritten to another package and another picture URL.
        IntentServiceController<GCMIntentService> service =
                Robolectric.buildIntentService(GCMIntentService.class, receive(push("icon"))).create().handleIntent();
        JSONObject later = new JSONObject(push("icon")).put("img", "http://images.example/push/none");
        later.getJSONObject("target").put("package", "com.example.lwp.other");
        service.getIntent().putExtra("msg", later.toString());
        service.handleIntent();
        Waits.until("the notification", () -> posted.size() == 1);
        // Waiting a full second gives any late post from the second push time to land. The one
        // notification must still point at the first push's package.
        long end = System.currentTimeMillis() + 1000;
        Waits.until("a second", () -> System.currentTimeMillis() > end);
        assertTrue(shadowOf(posted.getAllNotifications().get(0).contentIntent).getSavedIntent().toUri(0)
                .contains("package%3Dcom.example.lwp.neontide"));
    }

    /** A banner push uses the banner layout; a later msg that is not JSON or missing posts nothing. */
    @Test
    public void bannerPushUsesBannerLayoutAndNonJsonPostsNothing() throws Exception {
        IntentServiceController<GCMIntentService> service =
                Robolectric.buildIntentService(GCMIntentService.class, receive(push("banner"))).create().handleIntent();
        Waits.until("the notification", () -> posted.size() == 1);
        assertEquals(R.layout.notification_banner_layout, posted.getAllNotifications().get(0).contentView.getLayoutId());

        // Clearing first makes the final count cover only the two later intents: one whose msg is
        // not JSON and one with no msg extra at all.
        manager.cancelAll();
        service.getIntent().putExtra("msg", "not json");
        service.handleIntent();
        service.getIntent().removeExtra("msg");
        service.getIntent().putExtra("from", "YOUR_GCM_SENDER_ID");
        service.handleIntent();
        long end = System.currentTimeMillis() + 1000;
        Waits.until("a second", () -> System.currentTimeMillis() > end);
        assertEquals(0, posted.size());
    }

    /**
     * Launches MainActivity and takes the service start it queued. It checks that the start
     * targets GCMIntentService, runs it, and returns the id GCMRegistrar then holds. It relies on
     * no id being marked as sent yet; otherwise no start is queued and registration is null.
     */
    private String registerThroughFirstStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        handle(registration);
        return GCMRegistrar.getRegistrationId(app);
    }

    /**
     * Each call runs the intent through a newly created service instance.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /**
     * Reads the URL through the app's own NetUtil.downloadFile and decodes the bytes with the
     * platform default charset.
     */
    private String text(String url) {
        return new String(NetUtil.downloadFile(app, url));
    }

    /** The server's quitad entry qa02 (item itm003, com.example.lwp.neontide) as a push of this type. */
    private String push(String type) throws Exception {
        // resp index 1 is the second entry. Only its type is replaced, so img, desc and target
        // reach the service as the server sent them.
        JSONObject quitad = new JSONObject(text("http://api.wallpaper-service.example/v1/singleapk/quitad"));
        return quitad.getJSONArray("resp").getJSONObject(1).put("type", type).toString();
    }

    /**
     * The payload travels in the msg extra of a GCM RECEIVE intent; tests later replace or remove
     * that same extra.
     */
    private static Intent receive(String msg) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
    }
}
