package com.selretro.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the pager's pages.
 */
public class BaseFragment extends Fragment {
    /** Handed to PauseOnScrollListener: whether image loading pauses while a list scrolls or flings. */
    protected boolean pauseOnScroll = false;
    /**
     * With these defaults, images keep loading while a list scrolls and pause while it flings.
     */
    protected boolean pauseOnFling = true;
}
