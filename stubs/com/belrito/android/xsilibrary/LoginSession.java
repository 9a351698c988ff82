/*
 * Stand-in for the maker's XSI library: the stored account rebuilt as a session for signing in
 * again (what the app loads after the network comes back). It signs in like any XsiSession.
 */
package com.belrito.android.xsilibrary;

public class LoginSession extends XsiSession {
    private static final long serialVersionUID = 1L;

    public LoginSession(String serverUrl, String userName, String password, String token) {
        super(serverUrl, userName, password, token);
    }
}
