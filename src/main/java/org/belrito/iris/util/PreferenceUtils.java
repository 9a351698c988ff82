/*
 * The static getters and setters read and write the default SharedPreferences of the application
 * context that AppUtils supplies. That store is looked up again on every call, so the context must
 * be set before the first one. Setters use apply(), so readers see a new value at once while the
 * disk write happens later in the background. The shared instance exists only for the two per-user
 * password-dialog methods, which are not static; everything else is called on the class.
 */
package org.belrito.iris.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 * <p>
 * The stored account (what a past sign-in leaves): {@link #KEY_SERVER_URL} the XSI server,
 * {@link #KEY_USER}, {@link #KEY_PASSWORD} or {@link #KEY_TOKEN}, {@link #KEY_TOKEN_EXPIRY}
 * (seconds since 1970); with "uAction" (XSI actions path), "ums_server_url", "user_id" and
 * "user_jid" for the messaging server. Feature switches (boolean, default in brackets):
 * messaging_enabled [true], chat_enabled [true], presence_enabled [true], server_sync_enabled
 * [true], refresh_disabled, long_press_disabled, drawer_enabled [true], geo_location_enabled,
 * call_history_enabled [true], restricted_menu, restricted_mode, call_pull_restricted,
 * optional_screen_enabled, optional_feature_on, password_expiry_check_enabled [true],
 * phone_number_skipped, recent_room_enabled, navigation_reset_enabled [true], join_room_mode,
 * rooms_enabled [true], content_sharing_supported [true], enter_key_send, call_from_enabled,
 * contacts_grouping_enabled [true]; "call_from_number" the number chosen to call from.
 * Calling settings: see {@code AppSettings}.
 */
public class PreferenceUtils {
    public static final String KEY_SERVER_URL = "uServerAdd";
    public static final String KEY_USER = "username";
    public static final String KEY_PASSWORD = "xsi_password";
    public static final String KEY_TOKEN = "xsi_token";
    public static final String KEY_TOKEN_EXPIRY = "token_expiry";

    private static final PreferenceUtils instance = new PreferenceUtils();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
    }

    public static PreferenceUtils getInstance() {
        return instance;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns defaultValue when the key is absent; a value stored under another type makes the
     * read throw ClassCastException.
     */
    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String... keys) {
        // All keys go through one editor, so they are removed together in a single apply; with no
        // keys the apply changes nothing.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Writes the pending changes to disk before returning. */
    public static void save() {
        prefs().edit().commit();
    }

    /** The signed-in user's id, stored with the account. */
    public static String getUserId() {
        // Null when no account has stored an id.
        return prefs().getString("user_id", null);
    }

    /** The user's own phone number ("own_phone_number"). */
    public static String getOwnPhoneNumber(String defaultValue) {
        // Returns defaultValue until a number is stored.
        return prefs().getString("own_phone_number", defaultValue);
    }

    /** When the sign-in token expires, in seconds since 1970, or -1 when none is stored. */
    public static Long getTokenExpiry() {
        // The long is boxed, so the result is never null; the -1 default is what SessionRefresher
        // treats as no stored expiry.
        return prefs().getLong(KEY_TOKEN_EXPIRY, -1L);
    }

    /** When the password expiry warning was last shown to the user (milliseconds), 0 if never. */
    public long getPasswordDialogShownTime(String username) {
        // The key carries the username, so each user keeps a time of their own: user1 reads
        // password_dialog_shown_user1.
        return prefs().getLong("password_dialog_shown_" + username, 0L);
    }

    public void setPasswordDialogShownTime(String username, long time) {
        // Overwrites the earlier time for this user only; other users' entries are untouched.
        prefs().edit().putLong("password_dialog_shown_" + username, time).apply();
    }
}
