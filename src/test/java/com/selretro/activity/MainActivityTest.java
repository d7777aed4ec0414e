/*
 * Robolectric tests that drive MainActivity through its pager, its Set, Rate and Share buttons and
 * the Back key, checking the intents it starts, the toasts, the NiftyDialogBuilder dialogs and the
 * preferences it writes. Every test builds a fresh activity. Started intents are taken one at a
 * time from the application shadow's queue, so a final assertNull proves that nothing else was
 * started. The Back tests first wait for the quitad list, because the activity fills that field
 * only after setup returns. The helpers read the latest toast's text and press Back until the push
 * dialog is the one that appears.
 */
package com.selretro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.Waits;
import com.selretro.haohuashoubiao.R;
import com.selretro.view.NiftyDialog.NiftyDialogBuilder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same action string registers the chooser's resolve info and checks the fallback intent,
     * so the two cannot drift apart.
     */
    private static final String CHOOSER = "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER";
    /**
     * Every shadow below (started activities, package manager, popups) is read from this one
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app opens on the middle page, Home, between Popular and Recent. */
    @Test
    public void startsOnHomeWithThreeTitledPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Position 1 of the three titled pages is Home, so the pager opens in the middle.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Popular", pager.getAdapter().getPageTitle(0));
        assertEquals("Home", pager.getAdapter().getPageTitle(1));
        assertEquals("Recent", pager.getAdapter().getPageTitle(2));
    }

    /** Set asks for the live-wallpaper preview of AwpService and shows the high prompt. */
    @Test
    public void setOpensLiveWallpaperPreviewOfAwpService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.set).performClick();

        // getNextStartedActivity pops the oldest intent started since setup, which here is the one
        // the click started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.getAction());
        // The extra must name AwpService inside this application's own package, not just any
        // wallpaper service.
        assertEquals(new ComponentName(app, "com.selretro.AwpService"), started
                .getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        assertEquals(app.getString(R.string.prompt_setting), toastText());
    }

    /** Without a preview activity, Set falls back to the chooser; its prompt stops on return. */
    @Test
    public void setFallsBackToChooserWhenPreviewIsMissing() {
        // Only the chooser action gets a resolvable activity; the preview action is given none.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "com.android.wallpaper.livepicker";
        chooser.activityInfo.name = "com.android.wallpaper.livepicker.LiveWallpaperActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(CHOOSER), chooser);
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded, so the preview start fails and the code has to take its fallback path.
        shadowOf(app).checkActivities(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.set).performClick();

        assertEquals(CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // The failed preview never entered the queue, so the chooser is the only intent started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.prompt_text), toastText());
        // Pausing and resuming stands for returning from the chooser; by then the prompt toast
        // must have been cancelled.
        controller.pause().resume();
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    /** Rate shows the rate dialog; "rate" opens the app's market page, "next" closes. */
    @Test
    public void rateDialogOpensMarketOrCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rate).performClick();
        // The builder is read from the activity's field; after a second click the test reads the
        // field again rather than reuse this reference.
        NiftyDialogBuilder dialog = activity.mDialogBuilder;
        assertTrue(dialog.isShowing());
        ViewGroup panel = (ViewGroup) dialog.findViewById(R.id.customPanel);
        // The content text sits two levels down in customPanel: the first child of the panel's
        // first child.
        assertEquals(app.getString(R.string.dialog_rate_content),
                ((TextView) ((ViewGroup) panel.getChildAt(0)).getChildAt(0)).getText().toString());

        // In this dialog button2 is "rate"; it has to both dismiss the dialog and start the market
        // intent.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.selretro.haohuashoubiao", market.getDataString());

        activity.findViewById(R.id.rate).performClick();
        assertTrue(activity.mDialogBuilder.isShowing());
        // button1 is "next": it only dismisses, which the assertNull below confirms.
        activity.mDialogBuilder.findViewById(R.id.button1).performClick();
        assertFalse(activity.mDialogBuilder.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The share popup lists only installed apps; a row sends the text there; Cancel closes. */
    @Test
    public void sharePopupSharesToInstalledAppOnly() {
        // Only this one package is installed, so the rows for the other two targets must be
        // hidden.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.share).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.fbLayout).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.gpLayout).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.twLayout).getVisibility());

        content.findViewById(R.id.twLayout).performClick();
        assertFalse(popup.isShowing());
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.twitter.android", sent.getPackage());
        // The shared text has to carry this app's package id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("com.selretro.haohuashoubiao"));

        activity.findViewById(R.id.share).performClick();
        popup = shadowOf(app).getLatestPopupWindow();
        // Cancel on a second popup closes it and starts nothing.
        popup.getContentView().findViewById(R.id.cancelBtn).performClick();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Once the quitad list and a banner are in, Back offers the first entry for another
     * package; "see" opens its market page, remembers the click and the next entry is offered.
     */
    @Test
    public void backOffersPushEntriesInTurn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NiftyDialogBuilder dialog = awaitPushDialog(activity);
        assertEquals("Ride the neon tide",
                ((TextView) dialog.findViewById(R.id.messageTv)).getText().toString());

        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        // The referrer value is percent-encoded, so its '=' stays inside a single query parameter;
        // the URL also pins the first entry's package.
        assertEquals("market://details?id=com.example.lwp.neontide&referrer=utm_source%3Dcom.selretro.haohuashoubiao",
                shadowOf(app).getNextStartedActivity().getDataString());
        // A click is stored under "pci_" plus the entry's item id, which makes a later Back skip
        // that entry.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("pci_itm003"));

        assertEquals("A field of sunflowers",
                ((TextView) awaitPushDialog(activity).findViewById(R.id.messageTv)).getText().toString());
    }

    /** With no candidate left, Back shows the plain exit dialog: Cancel stays, OK exits. */
    @Test
    public void backWithoutCandidateShowsPlainExitDialog() throws Exception {
        // These four ids are written before the activity is built, so they are already marked as
        // clicked; the test relies on them covering every entry the quitad list offers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pci_itm044", 1)
                .putLong("pci_itm003", 1).putLong("pci_itm017", 1).putLong("pci_itm028", 1).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list field is private and is only filled after setup, so it is read through
        // reflection.
        Field quitList = MainActivity.class.getDeclaredField("mPushInfoBeanList");
        quitList.setAccessible(true);
        // The test waits for the field to be filled, so that Back decides from the loaded list and
        // not from its absence.
        Waits.until("the quitad list", () -> quitList.get(activity) != null);

        activity.onBackPressed();
        NiftyDialogBuilder dialog = activity.mDialogBuilder;
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_solo_exit_message),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // In the plain dialog button2 is Cancel: the dialog closes and the activity keeps running.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // button1 is OK, which finishes the activity.
        activity.mDialogBuilder.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the text of the first child of the latest toast's view; this fits toasts whose view is
     * a group with a TextView first.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** Presses Back, as a user would, until the push dialog comes instead of the plain one. */
    private static NiftyDialogBuilder awaitPushDialog(MainActivity activity) throws Exception {
        // Each call of the condition presses Back once. Only the push dialog contains messageTv,
        // so finding it returns true; otherwise Cancel dismisses the plain dialog, and the next
        // press starts with no dialog open.
        Waits.until("the push exit dialog", () -> {
            activity.onBackPressed();
            if (activity.mDialogBuilder.findViewById(R.id.messageTv) != null) {
                return true;
            }
            activity.mDialogBuilder.findViewById(R.id.button2).performClick();
            return false;
        });
        assertTrue(activity.mDialogBuilder.isShowing());
        return activity.mDialogBuilder;
    }
}
