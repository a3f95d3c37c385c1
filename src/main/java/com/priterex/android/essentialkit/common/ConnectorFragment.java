/*
 * Starts an intent for a result from a headless fragment and passes the outcome to a listener.
 * launchIntent creates the fragment, stores the intent and the listener on it, and then attaches
 * it. onCreate starts the activity, and onActivityResult detaches the fragment before reporting.
 */
package com.priterex.android.essentialkit.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

/**
 * A headless fragment that starts an intent for a result from the given activity and hands the
 * result to its listener, then removes itself.
 */
public class ConnectorFragment extends Fragment {

    private static final int REQUEST_CODE = 1001;
    private Intent intent;
    private IFragmentResultListener listener;

    public static void launchIntent(Intent intent, Activity activity, IFragmentResultListener listener) {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.intent = intent;
        fragment.listener = listener;
        // The fragment is added without a view under a fixed tag. onCreate runs only when the
        // committed transaction executes, so the intent and the listener have to be set before
        // this line.
        activity.getFragmentManager().beginTransaction().add(fragment, "ConnectorFragment").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getFragmentManager().beginTransaction().remove(this).commit();
        listener.onResult(requestCode, data, resultCode == Activity.RESULT_OK);
    }
}
