/*
 * Stand-in for the maker's XSI library: one account's session with the XSI server (server URL,
 * user, password or sign-in token) and the XSI sign-in. No server is reached: fastLogin()
 * succeeds when the account is complete and fails with an IllegalStateException naming what is
 * missing. Every sign-in request is recorded; getLoginRequests() lists them. The server's user
 * directory is kept here: addDirectoryEntry() puts a user in it, findUser() looks one up.
 */
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.calls.CallTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XsiSession implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final List<String> loginRequests = new ArrayList<>();
    private static final Map<String, CallTarget> directory = new HashMap<>();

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

    public String getToken() {
        return token;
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

    /**
     * Puts a user (keyed by user id) into the XSI server's directory, as its administrator would;
     * this is how a test or the start command sets one up.
     */
    public static void addDirectoryEntry(CallTarget user) {
        synchronized (directory) {
            directory.put(user.getUserId().toLowerCase(), user);
        }
    }

    /**
     * Looks the user id up in the directory of the XSI server: the user, or null when unknown.
     */
    public CallTarget findUser(String userId) {
        synchronized (directory) {
            return userId == null ? null : directory.get(userId.toLowerCase());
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
