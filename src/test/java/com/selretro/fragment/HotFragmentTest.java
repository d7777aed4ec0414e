/*
 * Tests the Popular page (HotFragment) and the Recent page (NewFragment). The lists load 20 items
 * at a time from the stub server's data and page on when scrolled to the end. A click opens the
 * market and records an analytics hit. An empty response ends paging, and an empty list shown
 * while offline toasts. Expected names come from reading stubs/server-data.json directly. Server
 * bodies are read back from the fragments' log lines. The static helpers are shared with
 * HomeFragmentTest: finding a pager page's view, rebuilding it, unwrapping list adapters and
 * paging to the end.
 */
package com.selretro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.selretro.Waits;
import com.selretro.activity.MainActivity;
import com.selretro.adapter.HotAdapter;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotFragmentTest {

    /** Top 20 two to a row, next page at skip 20, picture and header open the market, to-top, banner. */
    @Test
    public void popularListPagesOpensMarketAndScrollsBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(activity, 0);
        ListView list = (ListView) page.findViewById(R.id.list);
        ListAdapter items = items(list);
        // The expected order is the data file sorted by rank, highest first, which is the order in
        // which the server pages.
        List<String> expected = serverNames("rank");
        Waits.until("first page", () -> items.getCount() == 20);
        assertEquals(expected.subList(0, 20), names(items));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        Waits.until("rows", () -> list.getChildCount() > 1);
        // List child 0 holds the header with downIxdetro, so child 1 is the first data row. Its
        // second cell shows item 1, since each row holds two items.
        View cell = ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        assertEquals(expected.get(1), ((TextView) cell.findViewById(R.id.name)).getText());
        // The hits recorded before the click; their count is the index of the first hit the click
        // adds.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).newTracker(R.xml.app_tracker).getHits();
        cell.findViewById(R.id.image).performClick();
        String pkg = ((ItemBean) items.getItem(1)).getPkgName();
        // The market URL must carry the item's package followed by further parameters, hence the
        // '&'.
        assertTrue(nextMarket().startsWith("market://details?id=" + pkg + "&"));
        Map<String, String> hit = GoogleAnalytics.getInstance(activity).newTracker(R.xml.app_tracker).getHits().get(hits.size());
        // The hit's category, action and label, joined with '/', must read hot/download/<package>.
        assertEquals("hot/download/" + pkg, hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el"));
        list.getChildAt(0).findViewById(R.id.downIxdetro).performClick();
        assertTrue(nextMarket().startsWith("market://details?id=com.androidesk.abroad"));
        assertTrue(((ViewGroup) page.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);

        View toTop = page.findViewById(R.id.toTopBtn);
        assertEquals(View.GONE, toTop.getVisibility());
        // Selecting the last row reaches the end of the list, which requests the next 20 items at
        // skip 20.
        list.setSelection(list.getCount() - 1);
        Waits.until("second page", () -> items.getCount() == 40);
        assertEquals(expected.subList(0, 40), names(items));
        // The to-top button appears only once the list is scrolled away from the top, and clicking
        // it hides the button again.
        Waits.until("to-top button", () -> toTop.getVisibility() == View.VISIBLE);
        toTop.performClick();
        Waits.until("back at top", () -> list.getFirstVisiblePosition() == 0 && toTop.getVisibility() == View.GONE);
    }

    /** A response under 25 characters ends paging, until the page's view is made again. */
    @Test
    public void shortResponseEndsPaging() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) page(activity, 0).findViewById(R.id.list);
        ListAdapter items = items(list);
        // Loads all 45 items and waits for the empty response that ends paging.
        pageToEnd(list, "HotFragment");
        ListAdapter rows = ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        // Building the last row again three times would ask for more items if paging were still
        // on.
        for (int i = 0; i < 3; i++) {
            rows.getView(rows.getCount() - 1, null, list);
        }
        // A full second passes, so that any request those calls sent would have had time to come
        // back.
        long end = System.currentTimeMillis() + 1000;
        Waits.until("a second", () -> System.currentTimeMillis() > end);
        // The four bodies are 20, 20 and 5 items, then the empty one. Its 11 characters are under
        // 25, so no fifth request follows.
        assertEquals(4, responses("HotFragment").size());
        assertEquals(45, items.getCount());

        // Rebuilding the view resets paging, and the list loads its first 20 again.
        recreateView(activity, 0);
        ListAdapter again = items((ListView) page(activity, 0).findViewById(R.id.list));
        Waits.until("first page again", () -> again.getCount() == 20);
    }

    /** The pager may show a page before creating it; the page keeps the hint and loads once created. */
    @Test
    public void pageShownBeforeItIsCreated() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fresh fragments, one of each kind, are added outside the pager so that the order of
        // calls is under the test's control.
        for (Fragment page : new Fragment[]{HotFragment.launch(0), NewFragment.launch(2)}) {
            FragmentManager fm = activity.getSupportFragmentManager();
            fm.beginTransaction().add(page, page.toString()).commit();
            // The visible hint is set while the add is still pending, that is, before the fragment
            // has a view.
            page.setUserVisibleHint(false);
            page.setUserVisibleHint(true);
            // Executing the transaction creates the view; the hint must survive that and the list
            // must load.
            fm.executePendingTransactions();
            assertTrue(page.getUserVisibleHint());
            ListAdapter items = items((ListView) page.getView().findViewById(R.id.list));
            Waits.until("first page", () -> items.getCount() == 20);
        }
    }

    /** An empty list shown without network toasts no_network; with network back it reloads. */
    @Test
    public void emptyListShownWithoutNetworkToasts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast gives access to clearData, so the list can be emptied while the network is
        // down.
        HotAdapter items = (HotAdapter) items((ListView) page(activity, 0).findViewById(R.id.list));
        Waits.until("first page", () -> items.getCount() == 20);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The current network info is kept so that it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast, so isNetOk is already updated when
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isNetOk);
        items.clearData();
        // The pager started on Home, so this shows Popular with an empty list and no network,
        // which must toast no_network.
        pager.setCurrentItem(0, false);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test moves to Home and waits for isNetOk, then shows Popular again, so the reload is
        // triggered by the page becoming visible with the network up.
        pager.setCurrentItem(1, false);
        Waits.until("network back", () -> activity.isNetOk);
        pager.setCurrentItem(0, false);
        Waits.until("first page again", () -> items.getCount() == 20);
        assertEquals(serverNames("rank").subList(0, 20), names(items));
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The result is
     * the page's current view, which is rebuilt after recreateView.
     */
    static View page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Scrolls the list to its end until the server's 45 items are in and the empty page has come. */
    static void pageToEnd(ListView list, String fragment) throws Exception {
        ListAdapter items = items(list);
        // At each step the test waits for the count and then selects the last row to ask for the
        // next page; 45 is the server's total.
        for (int count : new int[]{20, 40, 45}) {
            Waits.until(count + " items", () -> items.getCount() == count);
            list.setSelection(list.getCount() - 1);
        }
        // Paging is only over when the server has answered with an empty array.
        Waits.until("the empty page", () -> responses(fragment).contains("{\"resp\":[]}"));
    }

    /** Destroys and makes again a page's view, as the pager does with a page it drops and brings back. */
    static void recreateView(MainActivity activity, int position) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // Each transaction is executed before the next one, so the view is really destroyed by
        // detach before attach builds it again.
        fm.beginTransaction().detach(page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(page).commit();
        fm.executePendingTransactions();
    }

    static ListAdapter items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Header and footer views wrap the adapter, so unwrapping runs until it reaches the real
        // item adapter.
        while (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    static List<String> names(ListAdapter items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Every item is expected to be an ItemBean; the name list is compared against
            // serverNames.
            names.add(((ItemBean) items.getItem(i)).getEname());
        }
        return names;
    }

    /** Item names of stubs/server-data.json, highest key first, then by id: the stub server's paging order. */
    @SuppressWarnings("unchecked")
    static List<String> serverNames(String key) throws Exception {
        // The path is relative to the working directory of the test run.
        JSONArray array = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), "UTF-8")).getJSONArray("items");
        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            data.add(array.getJSONObject(i));
        }
        data.sort((a, b) -> {
            // Sorts descending by the key's value, which must be comparable across items, with
            // ties broken by ascending id. For example, two items of rank 4.8 with ids "a" and "b"
            // come out as a before b.
            int c = ((Comparable<Object>) b.opt(key)).compareTo(a.opt(key));
            return c != 0 ? c : a.optString("id").compareTo(b.optString("id"));
        });
        List<String> names = new ArrayList<>();
        data.forEach(o -> names.add(o.optString("ename")));
        return names;
    }

    /** Bodies the fragment's list requests got, as its handler logs them. */
    static List<String> responses(String fragment) {
        List<String> bodies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Tags are matched by prefix. The body follows the 18-character marker
            // "----responseBody==", so substring(18) keeps only the body.
            if (item.tag.startsWith(fragment) && item.msg.startsWith("----responseBody==")) {
                bodies.add(item.msg.substring(18));
            }
        }
        return bodies;
    }

    /**
     * Pops the next started intent, checks that it is a VIEW intent, and returns its URL.
     */
    private static String nextMarket() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
