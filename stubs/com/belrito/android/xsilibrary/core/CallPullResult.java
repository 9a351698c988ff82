/*
 * Stand-in for the maker's XSI library: the answer to a call-pull request; the call info is null
 * when the user has no call on another device.
 */
package com.belrito.android.xsilibrary.core;

public class CallPullResult {
    private final CallPullInfo callInfo;

    public CallPullResult(CallPullInfo callInfo) {
        this.callInfo = callInfo;
    }

    public CallPullInfo getCallInfo() {
        return callInfo;
    }
}
