/*
 * Stand-in for the maker's XSI library: one account's session with the XSI server (server URL,
 * user, password or sign-in token) and the XSI sign-in. No server is reached: fastLogin()
 * succeeds when the account is complete and fails with an IllegalStateException naming what is
 * missing. Every sign-in request is recorded; getLoginRequests() lists them.
 */
package com.belrito.android.xsilibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XsiSession implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final List<String> loginRequests = new ArrayList<>();

    private final String serverUrl;
    private final String userName;
    private final String password;
    private final String token;

    public XsiSession(String serverUrl, String userName, String password, String token) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
        this.token = token;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    /**
     * An account is complete with a server URL, a user and a password or a token.
     */
    public boolean isComplete() {
        return missingParts().isEmpty();
    }

    /**
     * Signs in with this account: records the request ("fastLogin <user> <server URL>"), then
     * answers this session, or throws when the account is incomplete.
     */
    public XsiSession fastLogin() {
        synchronized (loginRequests) {
            loginRequests.add("fastLogin " + userName + " " + serverUrl);
        }
        List<String> missing = missingParts();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("XSI sign-in failed, missing " + String.join(", ", missing));
        }
        return this;
    }

    /**
     * The sign-in requests received so far, oldest first.
     */
    public static List<String> getLoginRequests() {
        synchronized (loginRequests) {
            return new ArrayList<>(loginRequests);
        }
    }

    private List<String> missingParts() {
        List<String> missing = new ArrayList<>();
        if (isEmpty(serverUrl)) {
            missing.add("server URL");
        }
        if (isEmpty(userName)) {
            missing.add("user");
        }
        if (isEmpty(password) && isEmpty(token)) {
            missing.add("password or token");
        }
        return missing;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
