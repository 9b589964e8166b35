/*
 * Dialog fragment base that gives subclasses a Handler created with the instance, and the host
 * activity as a Bridge assigned in onAttach.
 */
package com.minerix.customviews;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.minerix.interfaces.Bridge;

public class BaseDialogFragment extends DialogFragment {

    protected final Handler mHandler = new Handler();
    protected Bridge mBridge;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mBridge = (Bridge) activity;
    }
}
