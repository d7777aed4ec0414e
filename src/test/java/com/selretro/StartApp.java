/*
 * Resolves the launcher activity from the package manager and pumps the main looper through Waits
 * until the Popular and Recent lists and at least four cached pictures are present. It then
 * selects each pager page in turn. For each page it finds the fragment by its pager tag, unwraps
 * the list adapter to reach the ItemBean rows, and draws the decor view into a bitmap.
 */
package com.selretro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: launches the app's launcher activity as the manifest
 * declares it, waits for the Popular and Recent lists, prints what each page shows and saves a PNG
 * of the window for each page under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The class comes from the manifest's launch intent, so the launcher activity is not named
        // in this code.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        Waits.until("the Popular and Recent lists", () -> items(activity, pager, 0) > 0 && items(activity, pager, 2) > 0);
        Waits.until("pictures", () -> ImageLoader.getInstance().getMemoryCache().keys().size() >= 4);

        File dir = new File("target/start");
        dir.mkdirs();
        for (int page : new int[]{1, 0, 2}) {
            pager.setCurrentItem(page, false);
            // A condition that is already true still idles the looper for one 20 ms frame, so the
            // page switch is laid out before the window is drawn.
            Waits.until("page " + page, () -> true);
            System.out.println("== " + pager.getAdapter().getPageTitle(page) + " ==");
            ListView list = list(activity, pager, page);
            // A page whose fragment has no view, or whose view has no R.id.list, prints the
            // preview line instead of item names.
            if (list == null) {
                System.out.println("   (live wallpaper preview)");
            } else {
                ListAdapter items = list.getAdapter();
                // A list with header views hands out a wrapping adapter, and unwrapping it reaches
                // the adapter whose items are ItemBean objects.
                while (items instanceof WrapperListAdapter) {
                    items = ((WrapperListAdapter) items).getWrappedAdapter();
                }
                for (int i = 0; i < items.getCount(); i++) {
                    System.out.println("   " + ((ItemBean) items.getItem(i)).getEname());
                }
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so it captures the window as it was
            // drawn.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(dir, "page-" + page + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   window saved to " + png.getPath());
        }
    }

    private static ListView list(FragmentActivity activity, ViewPager pager, int page) {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        View view = fragment == null ? null : fragment.getView();
        return view == null ? null : (ListView) view.findViewById(R.id.list);
    }

    /** Items in a page's list, not counting its header. */
    private static int items(FragmentActivity activity, ViewPager pager, int page) {
        ListView list = list(activity, pager, page);
        // getCount on a list with headers includes those headers, so a list that holds only its
        // header counts as 0.
        return list == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }
}
