/*
 * Tests DiySettingActivity against files in the app's folder under C.DIR.ROOT. config_client
 * describes the setting rows, and each pref file maps a node key to a value.data. The first test
 * picks options through the row dialogs, then checks the rewritten pref files, the broadcast, and
 * that the chosen indexes persist across a restart. The second test waits for the push list and
 * checks its order, the market intent and the remembered tap. Helpers reduce a pref file to a
 * grouping by data so the assertions stay short.
 */
package com.selretro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretro.Waits;
import com.selretro.haohuashoubiao.R;
import com.selretro.utils.C;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiySettingActivityTest {

    /**
     * Single quotes keep this JSON readable and are turned into double quotes before writing.
     * Judging by the asserts, count 1 rewrites <srcfile>pref, and count 2 rewrites both
     * <srcfile>0pref and <srcfile>1pref.
     */
    private static final String CONFIG = "{'setting':["
            + "{'name':'Sky','desc':'Colour of the sky','index':0,'item':["
            + "{'item_desc':'Day','tab':[{'srcfile':'bg','key':'day','count':1,'node':['sky','ground']}]},"
            + "{'item_desc':'Night','tab':[{'srcfile':'bg','key':'night','count':1,'node':['sky','ground']}]}]},"
            + "{'name':'Hands','desc':'Clock hands','index':0,'item':["
            + "{'item_desc':'Gold','tab':[{'srcfile':'hand','key':'gold','count':2,'node':['hour']}]},"
            + "{'item_desc':'Silver','tab':[{'srcfile':'hand','key':'silver','count':2,'node':['hour']}]}]}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(C.DIR.ROOT, CommonUtil.getPkgNameEnd(app));

    /** Rows from config_client; OK rewrites the named pref entries (count 1 and > 1), broadcasts, saves on pause. */
    @Test
    public void optionRewritesPrefFilesBroadcastsAndIsSavedOnPause() throws Exception {
        FileUtil.writeFile(new File(dir, "config_client"), CONFIG.replace('\'', '"'), "UTF-8", false);
        // bgpref starts with all three keys on day, so choosing Night must move only the nodes sky
        // and ground.
        writePref("bgpref", "day", "sky", "ground", "sun");
        // The Hands tab has count 2, so both numbered files are expected to change, and both are
        // seeded.
        writePref("hand0pref", "gold", "hour", "minute");
        writePref("hand1pref", "gold", "hour", "minute");

        ActivityController<DiySettingActivity> controller = Robolectric.buildActivity(DiySettingActivity.class).setup();
        LinearLayout rows = (LinearLayout) controller.get().findViewById(R.id.settingLayout);
        // Each setting gets one row, whose title shows the name and whose description shows desc.
        assertEquals(2, rows.getChildCount());
        assertEquals("Sky", text(rows.getChildAt(0).findViewById(R.id.tv_title)));
        assertEquals("Clock hands", text(rows.getChildAt(1).findViewById(R.id.tv_desc)));

        choose(rows, 0, 1);
        // The entries are sky, ground and sun, and LinkedHashMap keeps the first data value it
        // meets first, so night is listed before day and sun stays on day.
        assertEquals("{night=[sky, ground], day=[sun]}", dataOf("bgpref"));
        String action = app.getPackageName() + ".ACTION_DIY_CHANGED";
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
        choose(rows, 1, 1);
        // hour switches to silver, while minute, which the option does not name, keeps gold in
        // both files.
        assertEquals("{silver=[hour], gold=[minute]}", dataOf("hand0pref"));
        assertEquals("{silver=[hour], gold=[minute]}", dataOf("hand1pref"));

        // The chosen indexes are expected in config_client after pausing, so the file is read only
        // after this teardown.
        controller.pause().stop().destroy();
        JSONArray saved = new JSONObject(FileUtil.readFile(new File(dir, "config_client"), "UTF-8", false))
                .getJSONArray("setting");
        assertEquals(1, saved.getJSONObject(0).getInt("index"));
        assertEquals(1, saved.getJSONObject(1).getInt("index"));

        DiySettingActivity again = Robolectric.buildActivity(DiySettingActivity.class).setup().get();
        ((LinearLayout) again.findViewById(R.id.settingLayout)).getChildAt(1).performClick();
        // A fresh activity that reads the saved file must preselect option 1 in the Hands dialog.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    /** Two push entries preferring other, unclicked apps; a tap opens the market and is remembered; about text; Back. */
    @Test
    public void pushListPrefersOtherUnclickedAppsAndTapOpensMarket() throws Exception {
        DiySettingActivity activity = startWithPushList();
        LinearLayout push = (LinearLayout) activity.findViewById(R.id.pushLayout);
        assertEquals("[Build an aurora clock, Set your ocean compass]", descs(push));

        push.getChildAt(0).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link carries the tapped app's package, followed by further query parameters.
        assertTrue(market.getDataString().startsWith("market://details?id=com.example.lwp.auroraclock&"));
        // The tap is remembered in the default shared preferences, and the second start below
        // depends on that.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("pci_itm001"));

        Spanned about = (Spanned) ((TextView) activity.findViewById(R.id.aboutTv)).getText();
        int start = about.toString().indexOf("Dynamic Loading");
        // 15 is the length of "Dynamic Loading", so the span looked up covers exactly that phrase.
        ForegroundColorSpan[] spans = about.getSpans(start, start + 15, ForegroundColorSpan.class);
        assertEquals(Color.GREEN, spans[0].getForegroundColor());
        // The green span must end at the phrase's end, not run past it.
        assertEquals(start + 15, about.getSpanEnd(spans[0]));
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());

        push = (LinearLayout) startWithPushList().findViewById(R.id.pushLayout);
        // With the first app now clicked, its entry drops out, the ocean compass moves up, and a
        // third entry takes second place.
        assertEquals("[Set your ocean compass, Make the pendulum your own]", descs(push));
    }

    private DiySettingActivity startWithPushList() throws Exception {
        DiySettingActivity activity = Robolectric.buildActivity(DiySettingActivity.class).setup().get();
        LinearLayout push = (LinearLayout) activity.findViewById(R.id.pushLayout);
        // The push list fills after setup, so the looper is pumped until at least one entry has
        // been added.
        Waits.until("diy push list", () -> push.getChildCount() > 0);
        return activity;
    }

    private void choose(LinearLayout rows, int row, int option) {
        // Clicking a row opens its option dialog, which becomes the latest alert dialog.
        rows.getChildAt(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem checks the option and the OK button applies it. Idling then runs whatever
        // the click posted to the main looper before the asserts.
        shadowOf(dialog).clickOnItem(option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writePref(String name, String data, String... keys) throws Exception {
        JSONArray entries = new JSONArray();
        for (String key : keys) {
            // Each node becomes {"key": node, "value": {"data": data}}, and all of them go into
            // one array under the file's own name. For example, writePref("hand0pref", "gold",
            // "hour", "minute") gives two entries, both with data gold.
            entries.put(new JSONObject().put("key", key).put("value", new JSONObject().put("data", data)));
        }
        FileUtil.writeFile(new File(dir, name), new JSONObject().put(name, entries).toString(), "UTF-8", false);
    }

    /** The file's entries grouped by value.data, e.g. {night=[sky], day=[sun]}. */
    private String dataOf(String name) throws Exception {
        JSONArray entries = new JSONObject(FileUtil.readFile(new File(dir, name), "UTF-8", false)).getJSONArray(name);
        Map<String, List<String>> byData = new LinkedHashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            byData.computeIfAbsent(entry.getJSONObject("value").getString("data"), k -> new ArrayList<>())
                    .add(entry.getString("key"));
        }
        // Map.toString gives the {data=[keys]} form that the asserts compare against.
        return byData.toString();
    }

    private static String descs(LinearLayout list) {
        List<String> descs = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads each push entry's R.id.tv_desc text, and the list prints as "[a, b]".
            descs.add(text(list.getChildAt(i).findViewById(R.id.tv_desc)));
        }
        return descs.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
