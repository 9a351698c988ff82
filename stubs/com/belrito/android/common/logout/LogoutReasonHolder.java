/*
 * Stand-in for the maker's common library: why the user was last signed out (the app uses
 * 1 = signed out, 2 = account disabled), kept for the sign-in screen to read. 0 until set.
 */
package com.belrito.android.common.logout;

public class LogoutReasonHolder {
    private static LogoutReasonHolder instance;

    private int logoutReason;

    public static synchronized LogoutReasonHolder getInstance() {
        if (instance == null) {
            instance = new LogoutReasonHolder();
        }
        return instance;
    }

    public synchronized int getLogoutReason() {
        return logoutReason;
    }

    public synchronized void setLogoutReason(int logoutReason) {
        this.logoutReason = logoutReason;
    }
}
