/*
 * Stand-in for the maker's common calling library: one call on the telephony platform, with the
 * people on the far end and its type (1 voice, 2 video, as the app numbers them).
 */
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.calls.CallTarget;

import java.util.Vector;

public class Call {
    private final Vector<CallTarget> remoteContactInfos;
    private final int callType;

    public Call(Vector<CallTarget> remoteContactInfos, int callType) {
        this.remoteContactInfos = remoteContactInfos;
        this.callType = callType;
    }

    public Vector<CallTarget> getRemoteContactInfosList() {
        return remoteContactInfos;
    }

    public int getCallType() {
        return callType;
    }
}
