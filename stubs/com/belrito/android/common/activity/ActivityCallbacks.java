/*
 * Stand-in for the maker's common library: the callbacks its screens answer, for the UI set-up,
 * the downloaded config and the calls the calling layer reports.
 */
package com.belrito.android.common.activity;

import android.view.View;

import com.belrito.android.common.calls.Call;

public interface ActivityCallbacks {

    void getUiControls(View view);

    void loadContactDisplaySettings();

    void onConfigDownloaded();

    void onEvent();

    void onCallUpdated(Call call, boolean automatic);

    void showCallParticipants(Call call);

    void showXsiCall();

    void showDialpadTab();

    void showVoicemailTab();

    void showCallLogTab();
}
