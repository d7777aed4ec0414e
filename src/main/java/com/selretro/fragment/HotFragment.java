/*
 * Shows a scrolling list of ItemBean entries from the hot URL, two per row, with a scroll-to-top
 * button, a header button that opens a store page and a banner ad. onCreate reads the page
 * argument and builds the image options. onCreateView builds the views, wraps HotAdapter in a row
 * adapter, loads the ad and sends the first request. Later pages come from the adapter's load-more
 * callback through sendRequest, where isRequest lets one request run at a time and isNoMore blocks
 * requests after a short response. Becoming visible with an empty list retries the first page, and
 * the lifecycle callbacks pause and resume image loading and the ad.
 */
package com.selretro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.selretro.activity.MainActivity;
import com.selretro.adapter.HotAdapter;
import com.selretro.adapter.MultiItemRowListAdapter;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;
import com.selretro.http.AsyncHttpClient;
import com.selretro.http.JsonHttpResponseHandler;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.C;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.LogUtil;
import com.selretro.utils.PrefsUtil;
import com.selretro.view.JazzyListView.JazzyListView;

import java.util.List;

import org.apache.http.Header;

public class HotFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = HotFragment.class.getSimpleName();
    private MainActivity mActivity;
    private int mPage;
    /**
     * True from the moment sendRequest starts a request until its handler reports success or
     * failure; while true, further sendRequest calls do nothing.
     */
    private boolean isRequest;
    /**
     * Set when a response body is shorter than 25 characters, after which sendRequest sends
     * nothing until onCreateView resets it.
     */
    private boolean isNoMore;

    private AsyncHttpClient mHttpClient;
    private JazzyListView mListView;
    private ProgressBar mProgressbar;
    /**
     * Holds the loaded items; the list shows it only through the two-per-row wrapper built in
     * initAdapter.
     */
    private HotAdapter mAdapter;

    public int firstShowItem = 0;
    public int screenCount = 0;
    public int lastItem = 0;
    public int nowCount = 0;
    private DisplayImageOptions options;
    private ImageButton mToTopBtn;

    private AdView mAdView;
    private InterstitialAd interstitial;
    private Button mIxdetroBtn;

    /**
     * The page number is stored under the TAG key, and onCreate reads it back with that key
     * without a null check on the arguments. The fragment must therefore be made here, not with a
     * bare constructor.
     */
    public static HotFragment launch(int page) {
        Bundle b = new Bundle();
        b.putInt(TAG, page);
        HotFragment f = new HotFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(this);
        // The cast requires the host to be MainActivity, whose shared HTTP client and network flag
        // this fragment uses.
        mActivity = (MainActivity) getActivity();
        mHttpClient = mActivity.getHttpClient();
        mPage = getArguments().getInt(TAG);

        // These options are handed to HotAdapter. Images show a placeholder while loading, are
        // scaled exactly and are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.list_item_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i(this);
        View view = inflater.inflate(R.layout.fragment_hot, container, false);
        initView(view);
        initAdapter();
        initBannerAd(view);
        // A new view starts with an empty list, so paging starts over. A request still running
        // fills the new list, as its handler reads mAdapter when it answers.
        isNoMore = false;
        sendRequest(mActivity, 0);
        return view;
    }


    private void initView(View view) {
        LogUtil.i(this);
        mToTopBtn = (ImageButton) view.findViewById(R.id.toTopBtn);
        mToTopBtn.setOnClickListener(this);
        mProgressbar = (ProgressBar) view.findViewById(R.id.loading);
        mListView = (JazzyListView) view.findViewById(R.id.list);
        // This header is inflated with no parent and added above the list's rows, so its download
        // button shows and takes clicks.
        View header = LayoutInflater.from(mActivity).inflate(R.layout.fragment_hot_ixdetro, null);
        mListView.addHeaderView(header);

        // PauseOnScrollListener holds the shared ImageLoader and the pauseOnScroll and
        // pauseOnFling flags from BaseFragment.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        mListView.setOnScrollListener(new ScrollListener());
        setupJazziness();
        mIxdetroBtn = (Button) header.findViewById(R.id.downIxdetro);
        mIxdetroBtn.setOnClickListener(this);
    }


    private void initBannerAd(View view) {
        // A recreated view replaces the previous ad, which is destroyed first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Create the adView
        mAdView = new AdView(mActivity);
        mAdView.setAdUnitId(C.getBANNER_ID(mActivity));
        mAdView.setAdSize(AdSize.BANNER);

        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.admob);
        adLayout.addView(mAdView);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only if it has finished loading, and records in preferences under
     * "isShowIstlAd" that one was shown; if it has not loaded, nothing happens.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            LogUtil.i(this, "----show Interstitial Ad");
            interstitial.show();
            PrefsUtil.putBoolean(mActivity, "isShowIstlAd", true);
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        /**
         * firstVisibleItem counts list rows, and the header counts as row 0. For example, the
         * button appears when row 6 reaches the top and hides again at row 5 or above.
         */
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 5) {
                mToTopBtn.setVisibility(View.VISIBLE);
            } else {
                mToTopBtn.setVisibility(View.GONE);
            }
        }
    }

    private void setupJazziness() {
        mListView.setTransitionEffect(JazzyListView.SLIDE_IN);
        mListView.setShouldOnlyAnimateNewItems(true);
    }

    private void initAdapter() {
        mAdapter = new HotAdapter(mActivity, options);
        // Each list row holds 2 items from mAdapter. The wrapper receives mAdapter itself, so
        // later addData calls show up through it.
        MultiItemRowListAdapter wrapperAdapter = new MultiItemRowListAdapter(mActivity, mAdapter, 2, 20);
        mAdapter.setOnLoadMoreListener(new HotAdapter.OnLoadMoreListener() {
            @Override
            public void onLoad(int position) {
                // The page asked for starts one past the position that HotAdapter reports to this
                // callback.
                sendRequest(mActivity, position + 1);
            }
        });
        mListView.setAdapter(wrapperAdapter);
    }


    /**
     * Requests after the first one only add items, because the handler appends every parsed
     * response to the adapter. Calls made while a request is running, or after the end was
     * reached, are dropped without a queue.
     */
    public void sendRequest(Context context, int skip) {
        if (!isRequest && !isNoMore) {
            isRequest = true;
            LogUtil.i(this, "------------------------------------------------");
            // The full-screen spinner shows only when the list is empty, so loading further pages
            // does not cover rows already shown.
            if (mAdapter.getCount() == 0) {
                mProgressbar.setVisibility(View.VISIBLE);
            } else {
                mProgressbar.setVisibility(View.GONE);
            }
            mHttpClient.get(mActivity, C.getHotUrl(context, skip), new JsonHttpResponseHandler<List<ItemBean>>() {
                public void onSuccess(int statusCode, Header[] headers, String rawJsonData, List<ItemBean> response) {
                    // The null check covers a response that arrives when no view has been built
                    // yet.
                    if (mProgressbar != null && mProgressbar.isShown()) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                    mAdapter.addData(response);
                    // isRequest is cleared after the items are added, so a load-more callback
                    // fired while addData runs is still blocked.
                    isRequest = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      String rawJsonData, List<ItemBean> errorResponse) {
                    LogUtil.e(this);
                    // Clearing the flag on failure lets the next scroll or visibility change try
                    // again; without it, no further request could be sent.
                    isRequest = false;
                    if (mProgressbar != null && mProgressbar.isShown()) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                }

                @Override
                protected List<ItemBean> parseResponse(String responseBody) throws Throwable {
                    LogUtil.e(this, "----responseBody==" + responseBody);
                    // isNoMore is set here, before onSuccess runs, but this short response is
                    // still parsed and passed to the adapter.
                    if (responseBody.length() < 25) {
                        isNoMore = true;
                    }
                    return ItemBean.parseJson(responseBody);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The system can call this before onCreate, when mAdapter and mActivity are still null.
        // Until the view and its adapter exist, onCreateView sends the first request itself.
        if (isVisibleToUser && mAdapter != null) {
            // An empty adapter on becoming visible means the first page never arrived, so it is
            // requested again or a no-network toast is shown. The screen view is sent each time
            // the fragment becomes visible.
            if (mAdapter.getCount() == 0) {
                if (mActivity.isNetOk) {
                    sendRequest(mActivity, 0);
                } else {
                    Toast.makeText(mActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            }
            AnalyticsUtils.sendScreenView(mActivity, TAG);
        }
    }

    @Override
    public void onResume() {
        LogUtil.i(this);
        super.onResume();
        // ImageLoader is a shared instance, so pausing it in onPause and resuming it here affects
        // image loading for the whole app.
        ImageLoader.getInstance().resume();
        // mAdView stays null until onCreateView has run initBannerAd at least once.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toTopBtn:
                // Position 0 is the header row, so the list returns to its very top.
                mListView.setSelection(0);
                break;

            case R.id.downIxdetro:
                // Passes CommonUtil the fixed target package name along with this app's own
                // package name.
                CommonUtil.gotoMarketAd(mActivity, "com.androidesk.abroad", mActivity.getPackageName());
                break;
        }
    }

}
