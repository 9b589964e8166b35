/*
 * Subclasses get mBridge and mHandler in onAttach and must supply a tag through getFragmentTag.
 */
package com.minerix.common;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.minerix.interfaces.Bridge;

/**
 * Base class for fragments; keeps the host activity as a Bridge.
 */
public abstract class BaseFragment extends Fragment {

    protected Bridge mBridge;
    protected Handler mHandler;
    protected View mContentView;

    public abstract String getFragmentTag();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Bridge.
        mBridge = (Bridge) getActivity();
        mHandler = new Handler();
    }
}
