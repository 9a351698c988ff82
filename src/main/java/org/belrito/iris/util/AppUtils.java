/*
 * Static helpers shared by the screens. They get the app context from IrisApp, read feature
 * switches and settings through PreferenceUtils on every call, and build dialogs, intents and
 * notifications. They also format names and numbers and pass calls on to AppSettings, AppState,
 * BridgeUtils and the deep-link router. The little state kept here is the contact display flags,
 * the message-sound flag, one shared progress dialog and the last smallest screen width. All of it
 * is static and unsynchronised. Most methods need IrisApp created first, since getAppContext
 * returns its instance.
 */
package org.belrito.iris.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.state.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers the screens share: the app's context, feature switches (kept in the settings, see
 * {@link PreferenceUtils}), dialogs, names and numbers, and the call-control widget and
 * notification.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    /** Id of the call-control notification. */
    public static final int CALL_CONTROL_NOTIFICATION_ID = 1003;
    /** The notification channel the app posts on. */
    public static final String CHANNEL_ID = "iris";

    /** Contact names show first name first; set from the contact display settings. */
    public static boolean displayFirstNameFirst = true;
    /** Contacts sort by first name; set from the contact display settings. */
    public static boolean sortByFirstName = true;
    /** Set when a message is received; the chat plays the receive sound once and clears it. */
    public static boolean playMessageSound;

    /**
     * Only one spinner is tracked; it keeps the context it was shown with until hideProgressDialog
     * drops it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set from the system resources when the class loads, so the first needsLayoutReload compares
     * against the width at that moment.
     */
    private static int lastSmallestWidthDp = Resources.getSystem().getConfiguration().smallestScreenWidthDp;

    /**
     * A value that may be absent, as a stream item (streams carry no nulls).
     */
    public static class Optional<T> {
        /**
         * May be null; the wrapper itself never is, which lets an absent value pass through a
         * stream.
         */
        private final T value;

        public Optional(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    public static Context getAppContext() {
        return IrisApp.getInstance();
    }

    public static Application getApplication() {
        return IrisApp.getInstance();
    }

    /** The deployment config the messaging server sent last, or null. */
    public static ConfigDetailsBean getConfigDetails() {
        // ApiClient stores the config as JSON under CONFIG. It is parsed again on every call, so
        // each caller gets a new object, and malformed JSON makes Gson throw.
        String json = PreferenceUtils.getString(ApiClient.CONFIG, null);
        return json == null ? null : new Gson().fromJson(json, ConfigDetailsBean.class);
    }

    public static ConfigDetailsBean getConfigDetailsBean() {
        return getConfigDetails();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Tints the drawable in place with the (branded) colour of the given colour resource.
     */
    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so other drawables from the same resource
            // keep their colour; SRC_IN paints the tint over the drawable's opaque pixels.
            drawable.mutate().setColorFilter(BrandingHelper.resolveColor(getAppContext(), colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    /** A fresh copy of the drawable resource, tinted. */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableRes);
        tintDrawable(drawable, colorRes);
        return drawable;
    }

    /** Tints the resource's shared state, so every later use of it shows the colour. */
    public static void tintDrawableResource(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableRes);
        if (drawable != null) {
            drawable.setColorFilter(BrandingHelper.resolveColor(getAppContext(), colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintImage(ImageView imageView, int colorRes) {
        BrandingHelper.tintImage(imageView, colorRes);
    }

    public static String getCacheDirPath() {
        return getAppContext().getCacheDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String name) {
        // The result of mkdirs is ignored; a directory that already exists is fine.
        new File(parent, name).mkdirs();
    }

    public static byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Copies in 4 KB chunks until read returns -1; the caller keeps the stream and closes
            // it.
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // On a read error the bytes read up to that point are returned, never null.
            Logger.error(TAG, e.getMessage(), e);
        }
        return out.toByteArray();
    }

    // ---- Dialogs, progress, toasts, keyboard

    /**
     * An alert with a positive button that calls the listener and, when named, a negative one that
     * only closes it.
     */
    public static void showDialog(Context context, String title, String message, String positive,
                                  String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener);
        // A null negative label gives a one-button dialog; a null listener on the positive button
        // only closes it.
        if (negative != null) {
            builder.setNegativeButton(negative, null);
        }
        builder.show();
    }

    /** Shows a spinner with the message in place of the one shown, if any. */
    public static void showProgressDialog(Context context, String message) {
        // Any earlier spinner is dismissed first, so the static field tracks one dialog.
        hideProgressDialog();
        // Indeterminate and not cancelable: back doesn't close it, only hideProgressDialog does.
        progressDialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog wasn't showing, so no dialog stays referenced.
        progressDialog = null;
    }

    public static void showProgress(Context context, String message) {
        showProgressDialog(context, message);
    }

    public static void hideProgress() {
        hideProgressDialog();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view takes focus first, since showSoftInput opens the keyboard for the focused view.
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Warns of the coming password expiry, offers the update, and records when it was shown. */
    public static void showPasswordExpiryDialog(Activity activity, long days) {
        // The time is recorded per user before the dialog shows, whatever the user then picks.
        PreferenceUtils.getInstance().setPasswordDialogShownTime(ApiClient.getInstance().getUsername(),
                System.currentTimeMillis());
        new AlertDialog.Builder(activity).setTitle(R.string.password_expiry_title)
                .setMessage(activity.getString(R.string.password_expiry_message, days))
                .setPositiveButton(R.string.password_expiry_update, (dialog, which) -> PasswordResetHelper.launch(activity))
                .setNegativeButton(R.string.password_expiry_later, null)
                .show();
    }

    /** Warns that the sign-in token expires in the given days (0: within a day). */
    public static void showTokenExpiryDialog(Activity activity, int days) {
        new AlertDialog.Builder(activity).setTitle(R.string.token_expiry_title)
                .setMessage(days == 0 ? activity.getString(R.string.token_expiry_today)
                        : activity.getString(R.string.token_expiry_message, days))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Opens the call options (voice, video) for the anchor; the fragment reads args from its data tag. */
    public static void showCallOptions(Fragment fragment, View anchor, Bundle args) {
        // The args travel on the anchor's tag under R.id.data, where the fragment's menu code
        // reads them.
        anchor.setTag(R.id.data, args);
        openContextMenu(fragment, anchor);
    }

    /** Opens the media options (camera, gallery) for the anchor. */
    public static void showMediaOptions(Fragment fragment, View anchor) {
        openContextMenu(fragment, anchor);
    }

    private static void openContextMenu(Fragment fragment, View anchor) {
        // Registered only while the menu opens, so a later long press on the anchor opens nothing.
        fragment.registerForContextMenu(anchor);
        fragment.requireActivity().openContextMenu(anchor);
        fragment.unregisterForContextMenu(anchor);
    }

    /** The keyboard's send/done action acts as the Enter key on the input (whose key listener sends). */
    public static TextView.OnEditorActionListener createEditorActionListener(EditText input) {
        return (view, actionId, event) -> {
            // Other actions (next, go, search) return false and keep the editor's default
            // behaviour.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                // Only a key-down is dispatched; its handled result tells the editor whether the
                // action was consumed.
                return input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
            return false;
        };
    }

    // ---- Clipboard, e-mail, links, sound

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app name.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /** Opens an e-mail app with the subject and body, addressed to "to" and copied to "cc" when given. */
    public static void sendEmail(Context context, String subject, String body, String to, String cc) {
        // ACTION_SENDTO with a mailto: URI narrows the handlers to e-mail apps. The address is
        // encoded, and with none the URI is just "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to))));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            // EXTRA_CC takes a String array.
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        launchIntent(intent);
    }

    public static void openUrl(String url) {
        launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openWebexUrl(String url) {
        openUrl(url);
    }

    public static void openHelpPage() {
        openUrl(getAppContext().getString(R.string.helpURL));
    }

    /** Starts the intent from the app's context; a missing app to handle it is logged. */
    public static void launchIntent(Intent intent) {
        try {
            // NEW_TASK is required to start an activity from the application context; it is added
            // to the caller's intent object itself.
            getAppContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app for " + intent, e);
        }
    }

    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(getAppContext(), rawRes);
        if (player != null) {
            // The player releases itself when playback completes. create returns null for a
            // resource it can't play, which is skipped silently.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    // ---- Names, numbers, messages

    /** Keeps digits, '+', '*' and '#' (letters become their keypad digits). */
    public static String normalizeNumber(String number) {
        // For example, "+1 (555) ABC-1234" becomes "+15552221234".
        return PhoneNumberUtils.normalizeNumber(number);
    }

    /** The contact's number of the type (2 work, 8 mobile, 4 extension), normalised when asked. */
    public static String getContactNumber(Contact contact, int type, boolean normalize) {
        String number = contact.getNumber(type);
        // A null number stays null whatever normalize says.
        return normalize && number != null ? normalizeNumber(number) : number;
    }

    /** The number to dial a contact on: work, then mobile, then extension; null without one. */
    public static String getDialNumber(Contact contact) {
        // Empty numbers are skipped: with work "" and mobile "5550100", the mobile number is
        // returned.
        for (int type : new int[]{2, 8, 4}) {
            String number = contact.getNumber(type);
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
        }
        return null;
    }

    /** "First Last" or "Last, First" as the display setting says; one part alone when the other is empty. */
    public static String formatName(String first, String last) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            // ("Ann", "") gives "Ann", ("", "Lee") gives "Lee", and ("", null) gives "".
            return TextUtils.isEmpty(first) ? (last == null ? "" : last) : first;
        }
        // Ann and Lee give "Ann Lee" with first name first, else "Lee, Ann".
        return displayFirstNameFirst ? first + " " + last : last + ", " + first;
    }

    public static String getDisplayName(Contact contact) {
        return formatName(contact.getFirstName(), contact.getLastName());
    }

    /** One name of the contact: the first name (or the last when asked), the other when it is empty. */
    public static String getShortDisplayName(Contact contact, boolean firstName) {
        String preferred = firstName ? contact.getFirstName() : contact.getLastName();
        String other = firstName ? contact.getLastName() : contact.getFirstName();
        return !TextUtils.isEmpty(preferred) ? preferred : (other == null ? "" : other);
    }

    /** Names written in Chinese, Japanese or Korean script. */
    public static boolean isAsianName(String first, String last) {
        // A null part counts as empty; two nulls give an empty string and false.
        String name = (first == null ? "" : first) + (last == null ? "" : last);
        for (int i = 0; i < name.length(); ) {
            // Walks by code point, so a supplementary Han character is judged whole rather than as
            // two surrogate halves.
            int cp = name.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static void resetContactDisplaySettings() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
    }

    /** Whether this user sent the message. */
    public static boolean isSentByMe(MessageBean message) {
        String me = ApiClient.getInstance().getUserJid();
        // True when the message was flagged as sent locally, or when its writer equals the user's
        // jid ignoring case.
        return message.isSender() || (me != null && me.equalsIgnoreCase(getWriter(message)));
    }

    /** Who wrote the message: in a room (whose messages name the room in from) its participant. */
    public static String getWriter(Message message) {
        return TextUtils.isEmpty(message.getParticipant()) ? message.getFrom() : message.getParticipant();
    }

    public static boolean isOutgoing(MessageBean message) {
        return isSentByMe(message);
    }

    /** A broadcast to the whole company is addressed to the domain itself (no user part). */
    public static boolean isCompanyBroadcast(String to) {
        return !TextUtils.isEmpty(to) && !to.contains("@");
    }

    /** Whether the address is a room the messaging server told this device about. */
    public static boolean isRoomJid(String jid) {
        // Queries the database on the calling thread each time.
        return !TextUtils.isEmpty(jid) && IrisApp.getInstance().getDatabaseHelper().getRoom(jid) != null;
    }

    /** The first whole number in the text ("12", "-3 days"); none reads as never expiring. */
    public static long parseDays(String text) {
        Matcher matcher = Pattern.compile("-?\\d+").matcher(text);
        // "expires in 12 days" gives 12, "-3 days" gives -3, and "never" gives Long.MAX_VALUE. A
        // null text throws, and a digit run too long for a long throws NumberFormatException.
        return matcher.find() ? Long.parseLong(matcher.group()) : Long.MAX_VALUE;
    }

    /** Keeps the target's contact in the local store, so later lookups (e.g. deep links) find it. */
    public static void updateCallTarget(CallTarget target) {
        if (target != null && !TextUtils.isEmpty(target.getUserId())) {
            DatabaseHelper db = IrisApp.getInstance().getDatabaseHelper();
            // A contact is saved only when none with that user id is stored; an existing contact
            // isn't updated.
            if (db.getContact(target.getUserId()) == null) {
                db.saveContact(ContactDirectory.getInstance().toContact(target));
            }
        }
    }

    // ---- Account and session

    /** A user with a password or a sign-in token is stored (see {@link PreferenceUtils}). */
    public static boolean hasStoredCredentials() {
        // The user must be set, and either the password or the token must be too.
        return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null))
                && (!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.KEY_PASSWORD, null))
                || !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.KEY_TOKEN, null)));
    }

    /** The XSI session of the signed-in user (the home screen has set the signed-in state), else null. */
    public static XsiSession getCurrentUser() {
        return BridgeUtils.getInstance().isSignedIn()
                ? IrisApp.getInstance().getDeepLinkRouter().getSession() : null;
    }

    /** Whether the fast login with the stored account succeeded in this process. */
    public static boolean isXsiSignedIn() {
        return IrisApp.getInstance().getDeepLinkRouter().isSignedIn();
    }

    public static void resetLaunchState() {
        IrisApp.getInstance().getDeepLinkRouter().resetLaunchState();
    }

    public static void refreshAppState() {
        AppState.getInstance().refresh();
    }

    /**
     * The home screen went to the background: the progress spinner is dropped with its window, and
     * unread messages are shown by the IM heads service until the app comes back.
     */
    public static void onAppStopped() {
        hideProgressDialog();
        // The service starts only with messaging on and at least one unread message; its
        // notification shows that count.
        if (isMessagingEnabled() && MessageCountManager.getInstance().getUnreadCount() > 0) {
            getAppContext().startService(new Intent(getAppContext(), IMHeadService.class));
        }
    }

    /** The participants list closed: a call screen hidden for it comes back. */
    public static void onParticipantsDismissed() {
        if (AppSettings.getInstance().isCallScreenMinimized()) {
            AppSettings.getInstance().restoreCallScreen();
        }
    }

    /** Stores the outgoing call option (3 = VoIP) and hands it to the calling platform. */
    public static void setOutgoingCallOption(int option) {
        // Stored first, so a later AppSettings.reload hands CallSettings the same value.
        PreferenceUtils.putInt("outgoing_call_option", option);
        CallSettings.getInstance().setOutgoingCallOption(option);
    }

    /**
     * Asks for the runtime permissions the app needs (contacts, microphone, notifications); with
     * openSettings, sends the user to the app's system settings instead (result 10112).
     */
    public static void checkStartupPermissions(Activity activity, boolean openSettings) {
        List<String> missing = new ArrayList<>();
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.READ_CONTACTS);
        needed.add(Manifest.permission.RECORD_AUDIO);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With every permission granted nothing happens, even when openSettings is set.
        if (missing.isEmpty()) {
            return;
        }
        if (openSettings) {
            // The settings screen reports back through onActivityResult with 10112, the same code
            // the permission request uses.
            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)), 10112);
        } else {
            // Only the permissions still missing are requested.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 10112);
        }
    }

    // ---- Appearance and layout

    /** The stored appearance ("key_appearance_mode": 0 system, 1 light, 2 dark) as a night mode. */
    public static int getAppearance(Context context) {
        // Any value other than 1 or 2 falls back to following the system.
        switch (PreferenceUtils.getInt("key_appearance_mode", 0)) {
            case 1:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /** Applies the night mode and records whether dark colours are in use ("key_dark_mode", read by branding). */
    public static void applyAppearance(Context context, int nightMode) {
        // The flag is based on the context's configuration at call time; under follow-system it
        // records whether the system is dark right now.
        boolean systemDark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        PreferenceUtils.putBoolean("key_dark_mode", nightMode == AppCompatDelegate.MODE_NIGHT_YES
                || (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && systemDark));
        // setDefaultNightMode can recreate the running activities, so it is called only when the
        // mode changes.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLargeScreen() {
        // The size classes go small, normal, large, xlarge, so at least LARGE includes xlarge.
        return (getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A tablet held in landscape. */
    public static boolean isWideLayout() {
        return isTablet() && !isPortrait();
    }

    /**
     * True when the screen crossed the phone/tablet line (smallest width 600dp, where the layouts
     * differ) since the last call, e.g. on a window resize.
     */
    public static boolean needsLayoutReload() {
        int width = getAppContext().getResources().getConfiguration().smallestScreenWidthDp;
        // Only a crossing of 600 counts: 560 to 590 gives false, 590 to 620 true, then 620 to 700
        // false; each call stores the new width.
        boolean changed = (width >= 600) != (lastSmallestWidthDp >= 600);
        lastSmallestWidthDp = width;
        return changed;
    }

    /** On tablets the chat sits beside the list, so it shows no back icon. */
    public static boolean hidesNavigationIcon() {
        return isTablet();
    }

    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        // Reads the developer option that destroys each activity once the user leaves it; an unset
        // value reads as 0 (off).
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isTelephonyAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // ---- Feature switches (settings keys and defaults in PreferenceUtils' documentation)

    public static boolean isMessagingEnabled() {
        return PreferenceUtils.getBoolean("messaging_enabled", true);
    }

    public static boolean isChatEnabled() {
        return PreferenceUtils.getBoolean("chat_enabled", true);
    }

    public static boolean isPresenceEnabled() {
        return PreferenceUtils.getBoolean("presence_enabled", true);
    }

    public static boolean isPresenceSupported() {
        return isPresenceEnabled();
    }

    /** Messages were never fetched from the messaging server on this device. */
    public static boolean isMessageSyncRequired() {
        // 0 is the default for a missing value, so a device that never stored a sync point needs a
        // sync.
        return PreferenceUtils.getLong("ums_sync_point", 0L) == 0L;
    }

    public static boolean isServerSyncEnabled() {
        return PreferenceUtils.getBoolean("server_sync_enabled", true);
    }

    public static boolean isRefreshDisabled() {
        return PreferenceUtils.getBoolean("refresh_disabled", false);
    }

    public static boolean isLongPressDisabled() {
        return PreferenceUtils.getBoolean("long_press_disabled", false);
    }

    public static boolean isDrawerEnabled() {
        return PreferenceUtils.getBoolean("drawer_enabled", true);
    }

    public static boolean isGeoLocationEnabled() {
        return PreferenceUtils.getBoolean("geo_location_enabled", false);
    }

    public static boolean isVoipEnabled() {
        return AppSettings.getInstance().isVoipEnabled();
    }

    public static boolean isVoicemailEnabled() {
        return AppSettings.getInstance().isVoicemailEnabled();
    }

    public static boolean isCallHistoryEnabled() {
        return PreferenceUtils.getBoolean("call_history_enabled", true);
    }

    public static boolean isRestrictedMenu() {
        return PreferenceUtils.getBoolean("restricted_menu", false);
    }

    public static boolean isRestrictedMode() {
        return PreferenceUtils.getBoolean("restricted_mode", false);
    }

    public static boolean isCallPullRestricted() {
        return PreferenceUtils.getBoolean("call_pull_restricted", false);
    }

    public static boolean isOptionalScreenEnabled() {
        return PreferenceUtils.getBoolean("optional_screen_enabled", false);
    }

    public static boolean isOptionalFeatureOn() {
        return PreferenceUtils.getBoolean("optional_feature_on", false);
    }

    /** The optional screen can open. */
    public static boolean isFeatureAvailable() {
        // Both switches must be on.
        return isOptionalScreenEnabled() && isOptionalFeatureOn();
    }

    public static boolean isPasswordExpiryCheckEnabled() {
        return PreferenceUtils.getBoolean("password_expiry_check_enabled", true);
    }

    public static boolean isPhoneNumberSkipped() {
        return PreferenceUtils.getBoolean("phone_number_skipped", false);
    }

    public static boolean isRecentRoomEnabled() {
        return PreferenceUtils.getBoolean("recent_room_enabled", false);
    }

    public static boolean isNavigationResetEnabled() {
        return PreferenceUtils.getBoolean("navigation_reset_enabled", true);
    }

    public static boolean isJoinRoomMode() {
        return PreferenceUtils.getBoolean("join_room_mode", false);
    }

    public static boolean isRoomsFeatureEnabled() {
        return PreferenceUtils.getBoolean("rooms_enabled", true);
    }

    public static boolean isContentSharingSupported() {
        return PreferenceUtils.getBoolean("content_sharing_supported", true);
    }

    public static boolean isEnterKeySendEnabled() {
        return PreferenceUtils.getBoolean("enter_key_send", false);
    }

    public static boolean isCallFromEnabled() {
        return PreferenceUtils.getBoolean("call_from_enabled", false);
    }

    public static boolean isCallFromAvailable() {
        return isCallFromEnabled();
    }

    /** A number to call from is chosen ("call_from_number"). */
    public static boolean isCallFromSelected() {
        // null and "" both count as not chosen.
        return !TextUtils.isEmpty(PreferenceUtils.getString("call_from_number", null));
    }

    // ---- Call-control widget and notification

    /** Records the widget state (1 signed in, 2 signed out) and asks the provider's widgets to redraw. */
    public static void updateWidget(int state, Class<?> provider) {
        Context context = getAppContext();
        PreferenceUtils.putInt("call_widget_state", state);
        // The ids of every widget placed for that provider; the array is empty when there are
        // none.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        // The state is stored before this explicit update broadcast, so the provider's update
        // reads the new state for every id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /**
     * "notification_signin" and "notification_signin_call_from" post the ongoing call-control
     * notification (tapping it opens the call-control settings) unless the user turned it off
     * ("call_control_notification"); "notification_signout" removes it.
     */
    public static void updateCallControlNotification(Context context, String type) {
        android.app.NotificationManager manager = IrisApp.getInstance().getNotificationManager();
        // Any type other than signout posts the notification; an unknown type shows the signed-in
        // text.
        if ("notification_signout".equals(type) || !PreferenceUtils.getBoolean("call_control_notification", true)) {
            manager.cancel(CALL_CONTROL_NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(context, HomeScreenActivity.class).setAction("notification_settings");
        // Request code 0 and an immutable PendingIntent; the "notification_settings" action tells
        // HomeScreenActivity what to open.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Posted as ongoing under the fixed id, so the user can't swipe it away and a later call
        // replaces it or cancels it here.
        manager.notify(CALL_CONTROL_NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString("notification_signin_call_from".equals(type)
                        ? R.string.call_control_call_from : R.string.call_control_signed_in))
                .setContentIntent(pending)
                .setOngoing(true)
                .build());
    }
}
