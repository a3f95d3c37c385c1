package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener {

    /**
     * @param isResultOk true when the started activity answered RESULT_OK.
     */
    void onResult(int requestCode, Intent data, boolean isResultOk);
}
