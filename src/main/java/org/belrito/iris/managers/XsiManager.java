/*
 * Gives access to the call-pull side of the shared CallController. One method returns the
 * controller only when both the deployment config and a resource switch allow call pull. The other
 * wraps the controller's pull in a lazy Observable.
 */
package org.belrito.iris.managers;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.CallPullResult;
import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;

import io.reactivex.Observable;

/**
 * Call pull through the telephony platform: the call the user has on another device.
 */
public class XsiManager {
    private static XsiManager instance;

    public static synchronized XsiManager getInstance() {
        if (instance == null) {
            instance = new XsiManager();
        }
        return instance;
    }

    /**
     * The platform that pulls calls, or null when call pull is turned off (by the deployment
     * config or the app's resources).
     */
    public CallController getCallPullService() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // A missing config counts as enabled, and the resource flag overrides either way. With
        // config null and callpulldisabled false the controller is returned; with a config that
        // enables it and callpulldisabled true, null is returned.
        boolean enabled = (config == null || config.isCallPullEnabled())
                && !AppUtils.getAppContext().getResources().getBoolean(R.bool.callpulldisabled);
        return enabled ? CallController.getInstance() : null;
    }

    /**
     * Asks the platform for the call on another device when subscribed.
     */
    public Observable<CallPullResult> getCallPullInfo() {
        // fromCallable defers pullCall until subscription and runs it on the subscriber's thread,
        // since no scheduler is set; a thrown exception, or a null result, reaches the subscriber
        // as onError.
        return Observable.fromCallable(() -> CallController.getInstance().pullCall());
    }
}
