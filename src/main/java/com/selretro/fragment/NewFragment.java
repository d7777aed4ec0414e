/*
 * Shows a scrolling list of ItemBean entries from the new-items URL, two per row, with a
 * scroll-to-top button, pull-to-refresh and a banner ad. onCreate reads the page argument and
 * builds the image options. onCreateView builds the views, wraps NewAdapter in a row adapter,
 * loads the ad and sends the first request. Later pages come from the adapter's load-more callback
 * through sendRequest, which isRequest and isNoMore gate. A pull clears the list and requests the
 * first page again, and becoming visible with an empty list retries it.
 */
package com.selretro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.selretro.activity.MainActivity;
import com.selretro.adapter.MultiItemRowListAdapter;
import com.selretro.adapter.NewAdapter;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;
import com.selretro.http.AsyncHttpClient;
import com.selretro.http.JsonHttpResponseHandler;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.C;
import com.selretro.utils.LogUtil;
import com.selretro.view.JazzyListView.JazzyListView;
import com.selretro.view.PullRefresh.PullRefreshLayout;

import java.util.List;

import org.apache.http.Header;

/**
 * Fragment for one page of new items. It works like HotFragment, but uses its own URL and supports
 * pull-to-refresh.
 */
public class NewFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = NewFragment.class.getSimpleName();
    private MainActivity mActivity;
    private int mPage;
    /**
     * True while a request is running, from sendRequest until its handler reports success or
     * failure; other sendRequest calls are ignored during that time.
     */
    private boolean isRequest;
    /**
     * Set by a short response body; cleared when onCreateView runs or a pull refresh starts.
     */
    private boolean isNoMore;

    private AsyncHttpClient mHttpClient;

    private JazzyListView mListView;
    private NewAdapter mAdapter;
    private ProgressBar mProgressbar;

    public int firstShowItem = 0;
    public int screenCount = 0;
    public int lastItem = 0;
    public int nowCount = 0;
    private DisplayImageOptions options;
    private ImageButton mToTopBtn;
    private PullRefreshLayout mPullRefreshLayout;
    private AdView mAdView;

    /**
     * onCreate reads the page back from the arguments under TAG without a null check, so instances
     * must be made here.
     */
    public static NewFragment launch(int page) {
        Bundle b = new Bundle();
        b.putInt(TAG, page);
        NewFragment f = new NewFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(this);
        // The host must be MainActivity, since its HTTP client and network flag are used.
        mActivity = (MainActivity) getActivity();
        mHttpClient = mActivity.getHttpClient();
        mPage = getArguments().getInt(TAG);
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
        View view = inflater.inflate(R.layout.fragment_new, container, false);
        initView(view);
        initAdapter();
        initBannerAd(view);
        // A new view starts with an empty list, so paging starts over.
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
        // The scroll listener reuses the pauseOnScroll and pauseOnFling flags from BaseFragment
        // for the shared ImageLoader.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        mListView.setOnScrollListener(new ScrollListener());
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mPullRefreshLayout.setRefreshStyle(PullRefreshLayout.STYLE_DEFAULT);

        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh runs on the UI thread one second after the pull. Clearing the
                // adapter makes it empty, so sendRequest shows the full-screen spinner while the
                // first page loads again.
                mPullRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isNoMore = false;
                        mAdapter.clearData();
                        sendRequest(mActivity, 0);

                        mPullRefreshLayout.isRefreshing();
                        // The pull indicator is stopped right after the request is sent, not when
                        // the data arrives.
                        mPullRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        setupJazziness();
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

    class ScrollListener implements AbsListView.OnScrollListener {
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // With no header here, row 0 is the first row of items. For example, the button shows
            // when row 6 is at the top and hides at row 5 or above.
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
        mAdapter = new NewAdapter(mActivity, options);
        // Each list row holds two items from mAdapter, and later addData calls show up through
        // this wrapper.
        MultiItemRowListAdapter wrapperAdapter = new MultiItemRowListAdapter(mActivity, mAdapter, 2, 20);
        mAdapter.setOnLoadMoreListener(new NewAdapter.OnLoadMoreListener() {
            @Override
            public void onLoad(int position) {
                // Asks for items starting one past the position that NewAdapter passes in.
                sendRequest(mActivity, position + 1);
            }
        });
        mListView.setAdapter(wrapperAdapter);
    }

    private void sendRequest(Context context, int skip) {
        if (!isRequest && !isNoMore) {
            isRequest = true;
            LogUtil.i(this, "------------------------------------------------");
            // The spinner shows only for an empty list, either the first load or the load after a
            // pull refresh clears it.
            if (mAdapter.getCount() == 0) {
                mProgressbar.setVisibility(View.VISIBLE);
            } else {
                mProgressbar.setVisibility(View.GONE);
            }
            mHttpClient.get(mActivity, C.getNewUrl(context, skip), new JsonHttpResponseHandler<List<ItemBean>>() {
                public void onSuccess(int statusCode, Header[] headers, String rawJsonData, List<ItemBean> response) {
                    LogUtil.e(this, "----个数 = " + response.size());
                    if (mProgressbar != null && mProgressbar.isShown()) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                    // The items are appended, so after a refresh the list holds only pages fetched
                    // after clearData.
                    mAdapter.addData(response);
                    isRequest = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      String rawJsonData, List<ItemBean> errorResponse) {
                    LogUtil.e(this);
                    // Clearing the flag on failure lets a later pull, scroll or visibility change
                    // send a new request.
                    isRequest = false;
                    if (mProgressbar != null && mProgressbar.isShown()) {
                        mProgressbar.setVisibility(View.GONE);
                    }

                }

                @Override
                protected List<ItemBean> parseResponse(String responseBody) throws Throwable {
                    LogUtil.e(this, "----responseBody==" + responseBody);
                    // The short body still goes through parsing, and its items are added. The flag
                    // only blocks the requests that follow.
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
        // Until the view and its adapter exist, onCreateView sends the first request itself.
        if (isVisibleToUser && mAdapter != null) {
            // An empty adapter means no page has arrived yet, so the first page is requested again
            // or a no-network toast is shown.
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
        super.onResume();
        // Resumes the app-wide ImageLoader that onPause paused.
        ImageLoader.getInstance().resume();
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
            // Releases the ad created by the most recent initBannerAd; null if no view was ever
            // built.
            mAdView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toTopBtn:
                mListView.setSelection(0);
                break;
        }
    }

}
