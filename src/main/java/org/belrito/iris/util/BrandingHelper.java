/*
 * Applies a runtime brand to the Android UI: colors, one localized string, a logo image and an
 * info page. applyBranding turns the DynamicBrandingResponse stored by setBranding into static
 * override maps, which resolveColor and resolveString check before falling back to bundled
 * resources. applyBranding then calls setBrand, which prefetches the logo. Logos are read from a
 * file cache under cacheDir plus imagesDir; when a logo is missing it is downloaded with Glide on
 * the main thread, shown, and written back to the cache on a worker thread. The other methods
 * build tinted drawables, state lists and cursor colors from resolved colors, and all state is
 * static and shared by every caller.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.cisco.webexcalling.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so overrides set by one screen affect colors and strings resolved
 * anywhere afterwards until they are replaced or reset is called.
 */
public class BrandingHelper {
    /**
     * Keyed by color resource id, valued by a packed ARGB int; applyBranding fills it,
     * resolveColor reads it and reset empties it.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Maps a text name to a map from language code to string, for example name to {"en": ...,
     * "fr": ...}; "en" serves as the fallback language in both lookups.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();
    /**
     * Prefix of every logo download URL; while it is empty or null, loadLogo shows the bundled
     * drawable instead of a cached or downloaded one.
     */
    public static String brand;
    /**
     * Filled lazily from AppUtils.getCacheDirPath by loadLogo and clearCachedLogos; loadLogoFile,
     * downloadLogo and deleteCachedFile read it without filling it, so one of the first two must
     * run before them.
     */
    public static String cacheDir;
    /**
     * Subdirectory name joined onto cacheDir with new File(parent, child), so its leading and
     * trailing slashes do not change the resulting path.
     */
    public static String imagesDir = "/Images/";
    /**
     * Held only between setBranding and applyBranding; while it is null, getEndpointUrl and
     * getActionsPath fall back to stored preferences.
     */
    private static DynamicBrandingResponse branding;
    private static final String logTag = "org.belrito.iris.util.f";


    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map, including
     * reset clearing it, are shared both ways.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        BrandingHelper.colorOverrides = colorOverrides;
    }

    /**
     * Skips the first character, which is expected to be '#', and reads the rest as hex. With six
     * digits an opaque alpha is added: "#FF8800" parses to 0x00FF8800, and adding 0xFF000000 gives
     * 0xFFFF8800. With more than six digits the value already carries its alpha, so base is 0. An
     * empty or null string returns -1, and non-hex digits throw NumberFormatException, which
     * applyBranding catches.
     */
    public static int parseHexColor(String colorString) {
        if (!TextUtils.isEmpty(colorString)) {
            String digits = colorString.substring(1);
            // -0x1000000 is 0xFF000000 as a signed int, which is a fully opaque alpha byte with
            // zero RGB.
            int base = -0x1000000;
            if (digits.length() > 6) {
                base = 0;
            }
            // parsed as long so that 8-digit ARGB values with a high alpha byte fit
            return (base + (int) Long.parseLong(digits, 16));
        }

        // -1 is also opaque white, so callers cannot tell an empty input from "#FFFFFF" by the
        // result alone.
        return -1;
    }

    /**
     * Checks the branded override before the bundled resource color. In dark mode, accent text,
     * menu icon and widget-on are first redirected to PrimaryButton, and PrimaryButton is the only
     * override honored; every other id in dark mode comes straight from resources. In light mode,
     * any id present in colorOverrides wins.
     */
    public static int resolveColor(Context context, int resId) {

        // in dark mode accent text, menu icon and widget-on colors use the primary button color.
        if(PreferenceUtils.getBoolean("key_dark_mode", false)){
            if (resId == R.color.AccentText || resId == R.color.MenuIcon ||
                    resId == R.color.WidgetOn) {
                resId = R.color.PrimaryButton;
            }
            // Because of the remap above, a PrimaryButton override also becomes the dark-mode
            // color for the three redirected ids.
            if (resId == R.color.PrimaryButton && BrandingHelper.colorOverrides.containsKey(resId)) {
                return BrandingHelper.colorOverrides.get(resId);
            }
        }else{
            if (BrandingHelper.colorOverrides.containsKey(resId)) {
                    return BrandingHelper.colorOverrides.get(resId);

            }
        }

        return ContextCompat.getColor(context, resId);
    }

    public static void setTextOverrides(Map<String, Map<String, String>> textOverrides) {
        BrandingHelper.textOverrides = textOverrides;
    }

    /**
     * Only that one string id can be overridden, using the entry stored under the "BroadWorks
     * Anywhere" name. The lookup tries the current app language, then "en", and a null or empty
     * value in either place falls through to the next step. Every other id, or a missing entry,
     * resolves from resources.
     */
    public static String resolveString(Context context, int id) {
        if (id == R.string.broadworks_anywhere &&
                BrandingHelper.textOverrides.containsKey("BroadWorks Anywhere")) {
            String lang = AppUtils.getLanguage();
            String localeString = BrandingHelper.textOverrides.get("BroadWorks Anywhere").get(lang);
            if (!TextUtils.isEmpty(localeString)) {
                return localeString;
            }
            localeString = BrandingHelper.textOverrides.get("BroadWorks Anywhere").get("en");
            if (!TextUtils.isEmpty(localeString)) {
                return localeString;
            }
        }

        return context.getResources().getString(id);
    }

    /**
     * Tints the switch thumb and track, using the given color for the checked state.
     */
    public static void tintSwitch(SwitchCompat switchView, int onTintColor) {
        // lighten mixes each channel toward white, so for an on color of #0000FF a fraction of 0.7
        // gives red (0*0.3/255+0.7)*255 = 178 and blue 255, that is #B2B2FF.
        int CHECKED_TRACK_TINT_COLOR = BrandingHelper.lighten(onTintColor, 0.7f);
        int BASIL_GREY = resolveColor(AppUtils.getAppContext(), R.color.WidgetOff);
        int BASIL_GREY_LIGHTER = BrandingHelper.lighten(BASIL_GREY, 0.9f);
        int DISABLED_TRACK_TINT_COLOR = BrandingHelper.lighten(BASIL_GREY, 0.7f);
        // withAlpha with a factor of 0.3 turns an alpha of 255 into round(76.5) = 77, giving a
        // faint thumb while disabled.
        int DISABLED_THUMB_TINT_COLOR = BrandingHelper.withAlpha(BASIL_GREY_LIGHTER, 0.3f);

        // ColorStateList picks the first row that matches, so the disabled row comes first and a
        // disabled switch shows the disabled color even when it is checked; the empty row catches
        // every remaining state.
        ColorStateList thumbTintList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        DISABLED_THUMB_TINT_COLOR,
                        onTintColor,
                        BASIL_GREY_LIGHTER
                }
        );

        ColorStateList trackTintList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        DISABLED_TRACK_TINT_COLOR,
                        CHECKED_TRACK_TINT_COLOR,
                        BASIL_GREY
                }
        );

        switchView.setThumbTintList(thumbTintList);
        switchView.setTrackTintList(trackTintList);
    }

    /**
     * Scales only the alpha and rounds: alpha 255 with a factor of 0.5 becomes round(127.5) = 128.
     * The factor is not clamped, so values above 1 can push alpha past 255.
     */
    public static int withAlpha(int color, float factor) {
        int a = Math.round(Color.alpha(color) * factor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);
    }

    /**
     * opacityResId is an integer resource holding a percentage. Values over 100 are clamped to 100,
     * then scaled to 0..255, so 40 gives 102. The RGB of color is kept and its own alpha is
     * replaced.
     */
    public static int colorWithOpacity(Context context, int opacityResId, int color) {

        int opacityInt = context.getResources().getInteger(opacityResId);

        if (opacityInt > 100) {

            opacityInt = 100;
        }

        int alpha = (int) (2.55F * opacityInt);

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(alpha, r, g, b);

    }

    /**
     * Linear blend toward white: each channel becomes c*(1-fraction)+255*fraction, truncated,
     * while alpha is kept. A fraction of 0 leaves the color unchanged and 1 gives white; channel
     * 100 at 0.5 gives 177.
     */
    public static int lighten(int color, float fraction) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        float max = 1f - fraction;

        red = (int) ((red * max / 255f + fraction) * 255f);
        green = (int) ((green * max / 255f + fraction) * 255f);
        blue = (int) ((blue * max / 255f + fraction) * 255f);

        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);

    }

    /**
     * Scales each RGB channel by fraction and rounds, keeping alpha; 0.85 turns a channel of 200
     * into 170. The min calls cap channels at 255 when the fraction is above 1.
     */
    public static int darken(int color, float fraction) {
        int opacity = Color.alpha(color);


        int red = Math.round(Color.red(color) * fraction);
        int green = Math.round(Color.green(color) * fraction);
        int blue = Math.round(Color.blue(color) * fraction);

        return Color.argb(opacity, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));

    }



    public static void tintViewBackground(Context context, View view) {
        // Delegates through tintDrawable with no stroke and no background slot, so every child
        // except the last gets selector_color and the last child gets AvatarBackground.
        BrandingHelper.tintDrawable(context, view.getBackground(), R.color.selector_color, R.color.AvatarBackground);
    }

    public static void tintButtonStates(Context context, Button button) {
        Drawable drawable = button.getBackground();
        // mutate gives this background its own state, so recoloring the children reached through
        // getConstantState does not change other views that loaded the same drawable resource.
        drawable.mutate();
        // With three children this yields child 0 ContentBackground, child 1 selector_color (the
        // background slot), child 2 AvatarBackground, and each child gets a 1dp AvatarBackground
        // stroke.
        tintContainerDrawable(context, drawable, R.color.ContentBackground, R.color.AvatarBackground,
                R.color.AvatarBackground, R.color.selector_color);
    }

    public static void applyReverseButtonColors(Context context, Button btn) {
        BrandingHelper.tintDrawable(context, btn.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }


    public static void setGradientColor(Context context, View view, int resColorId) {
        // Expects the background to be a GradientDrawable; the null check only covers a view with
        // no background.
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();

        if (bgShape != null) {
            bgShape.setColor(BrandingHelper.resolveColor(context, resColorId));
        }
    }

    public static void tintDrawable(Context context, Drawable drawable, int firstColorResId, int lastColorResId) {
        // Passes -1 for both stroke and background, which are the sentinels for "none" in
        // tintContainerDrawable.
        BrandingHelper.tintContainerDrawable(context, drawable, firstColorResId, lastColorResId, -1, -1);
    }

    public static void applyPrimaryButtonColor(Context context, Button button) {
        if (button != null) {
            Drawable drawableBg = button.getBackground();

            // Backgrounds of any other drawable type are left untouched.
            if (drawableBg instanceof GradientDrawable) {
                GradientDrawable drawable = (GradientDrawable) drawableBg;
                drawable.setColor(BrandingHelper.resolveColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Recolors the children of a container drawable such as a StateListDrawable, whose constant
     * state must be a DrawableContainerState and whose children must be GradientDrawables. The
     * last child always gets lastColorResId. Child 1 gets background when that is not -1 and child
     * 1 is not the last; every other child gets firstColorResId. A strokeColor other than -1 adds
     * a stroke to every child.
     */
    public static void tintContainerDrawable(Context context, Drawable drawable,
                                              int firstColorResId, int lastColorResId, int strokeColor, int background) {
        DrawableContainer.DrawableContainerState containerState =
                (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (containerState != null) {
            int count = containerState.getChildCount();
            // getChildren returns the backing array, which can be longer than the child count, so
            // the loop is bounded by count rather than by the array length.
            Drawable[] drawableItems = containerState.getChildren();
            for (int i = 0; i < count; ++i) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawableItems[i];
                if (gradientDrawable != null) {
                    if (i != count - 1) {
                        if (background != -1 && i == 1) {
                            gradientDrawable.setColor(BrandingHelper.resolveColor(context, background));
                        } else {
                            gradientDrawable.setColor(BrandingHelper.resolveColor(context, firstColorResId));
                        }
                    } else {
                        gradientDrawable.setColor(BrandingHelper.resolveColor(context, lastColorResId));
                    }
                    if (strokeColor != -1) {
                        // Converts 1dp to pixels with the system density and truncates, so a
                        // density of 2.625 gives a 2px stroke.
                        float strokeWidth = 1f * Resources.getSystem().getDisplayMetrics().density;

                        gradientDrawable.setStroke((int) strokeWidth, BrandingHelper.resolveColor(context, strokeColor));
                    }
                }
            }
        }
    }

    public static void tintImage(ImageView imageView, int resColorId) {
        AppUtils.tintDrawable(imageView.getDrawable(), resColorId);
    }

    /**
     * Same first-or-last coloring as tintContainerDrawable but for ColorDrawable children, with no
     * stroke and no background slot; the drawable must have a DrawableContainerState.
     */
    public static void tintColorDrawable(Context context, Drawable drawable, int firstColorResId, int lastColorResId) {

        DrawableContainer.DrawableContainerState containerState =
                (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        int count = containerState.getChildCount();
        Drawable[] drawableItems = containerState.getChildren();

        for (int i = 0; i < count; ++i) {
            ColorDrawable colorDrawable = (ColorDrawable) drawableItems[i];
            if (colorDrawable != null) {
                if (i != count - 1) {
                    colorDrawable.setColor(BrandingHelper.resolveColor(context, firstColorResId));
                } else {
                    colorDrawable.setColor(BrandingHelper.resolveColor(context, lastColorResId));
                }
            }
        }

    }

    /**
     * Only logo_top has a cacheable and downloadable name, and dark mode selects the "darkmode-"
     * variant; null tells loadLogo to use the bundled drawable.
     */
    public static String logoFileName(int resId) {
        if (resId == R.drawable.logo_top) {
            return PreferenceUtils.getBoolean("key_dark_mode", false) ? "darkmode-logo-top" : "logo-top";
        }
        return null;
    }

    /**
     * Chooses between the bundled drawable, the cached file and a download, in that order of
     * checks. When imageView is null neither early return below is taken, so the call only makes
     * sure the logo ends up cached; setBrand uses this to prefetch.
     */
    public static void loadLogo(final Context context, final ImageView imageView, final int resId) {
        if (BrandingHelper.cacheDir == null) {
            BrandingHelper.cacheDir = AppUtils.getCacheDirPath();
        }

        // The images directory must exist before downloadLogo's worker thread writes into it.
        AppUtils.createDirectory(BrandingHelper.cacheDir, BrandingHelper.imagesDir);

        if (TextUtils.isEmpty(BrandingHelper.brand) && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }

        final String logoName = BrandingHelper.logoFileName(resId);

        if (logoName == null && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }

        File dir = new File(BrandingHelper.cacheDir, BrandingHelper.imagesDir);
        File file = new File(dir, logoName);

        // A file that exists but does not decode, because decodeFile returns null or throws, is
        // treated as missing and downloaded again.
        if (file.exists()) {
            try {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bMap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bMap);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.error(BrandingHelper.logTag, e.getMessage(), e);
            }
        }

        // Not cached, or the cached file doesn't decode, so fall through to a download.
        postLoadLogo(context, logoName, imageView, resId);
    }

    /**
     * Same cache-then-download path as loadLogo for an explicit file name, without the brand and
     * name checks; onLoadFailed uses it to fall back from the dark-mode logo to "logo-top".
     */
    public static void loadLogoFile(final Context context, final ImageView imageView, final int resId, final String logoName) {
        File dir = new File(BrandingHelper.cacheDir, BrandingHelper.imagesDir);
        File file = new File(dir, logoName);

        if (file.exists()) {
            try {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bMap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bMap);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.error(BrandingHelper.logTag, e.getMessage(), e);
            }
        }

        postLoadLogo(context, logoName, imageView, resId);
    }

    /**
     * Glide requests started with into must run on the main thread, so this posts the download
     * there whatever thread the caller is on; it runs after the caller returns.
     */
    public static void postLoadLogo(final Context context, final String logoName, final ImageView imageView, final int resId) {
        new Handler(Looper.getMainLooper()).post(
                () -> loadLogoImage(context, logoName, imageView, resId)
        );
    }

    /**
     * Always passes a null onFinish, so logos loaded through loadLogo and loadLogoFile report no
     * completion.
     */
    private static void loadLogoImage(final Context context, final String logoName, final ImageView imageView, final int resId) {
        BrandingHelper.downloadLogo(context, logoName, imageView, resId, null);
    }

    public static void downloadLogo(final Context context, final String logoName, final ImageView imageView, final int resId,
                                    final Runnable onFinish) {
        // onResourceReady receives the loaded drawable and onLoadFailed is called on failure. Each path
        // either shows a logo or falls back to the bundled resource, and each ends by running
        // onFinish, except when the request cannot be started.
        SimpleTarget<BitmapDrawable> target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(BitmapDrawable resource,
                          Transition<? super BitmapDrawable> glideAnimation) {
                Logger.debug(BrandingHelper.logTag, "onResource ready");

                final Bitmap bMap = resource.getBitmap();

                if (imageView != null) {
                    imageView.setImageBitmap(bMap);
                }

                // Save the downloaded logo to the images cache on a background thread
                final Handler handler = new Handler();
                Thread thread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                File dir = new File(BrandingHelper.cacheDir, BrandingHelper.imagesDir);
                                File file = new File(dir, logoName);

                                if (file.exists()) {
                                    // The old file is removed before the new PNG is written; PNG
                                    // is lossless, so the quality value of 100 has no effect.
                                    file.delete();
                                }
                                try (FileOutputStream out = new FileOutputStream(file)) {
                                    bMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                } catch (Exception e) {
                                    Logger.error(BrandingHelper.logTag, e.getMessage(), e);
                                } finally {
                                    // Running onFinish in finally means the caller is notified
                                    // even when writing the cache file fails.
                                    if (onFinish != null) {
                                        handler.post(onFinish);
                                    }
                                }
                            }
                        }
                );
                thread.start();
            }

            @Override
            public void onLoadFailed(final Drawable placeholder) {
                Logger.warn(BrandingHelper.logTag, "onLoadFailed: Glide error");
                // A failed dark-mode logo falls back to the light "logo-top" through the cache or
                // a new download. That retry goes through postLoadLogo with a null onFinish, so
                // the onFinish below runs as soon as the retry is scheduled, not when it
                // completes.
                if (logoName.contains("darkmode")) {
                    loadLogoFile(context, imageView, resId, "logo-top");
                } else {
                    if (imageView != null) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
                    }
                }

                if (onFinish != null) {
                    onFinish.run();
                }
            }
        };

        // Builds brand + name + "-" + density bucket + ".png" and appends "?timestamp" plus the
        // current milliseconds; for example "logo-top" at density 2.0 becomes
        // ...logo-top-xhdpi.png?timestamp<millis>. Glide keys its caches by this string, so each
        // call's distinct value makes it fetch again rather than reuse an earlier copy.
        String download = BrandingHelper.brand + logoName + "-" + getDensityBucket(context) + ".png" + "?timestamp" + System.currentTimeMillis();
        Logger.debug(BrandingHelper.logTag, "Downloading logo image " + download);
        try {
            Glide.with(context)
                    .as(BitmapDrawable.class).load(download)
                    .into(target);
        } catch (Exception e) {
            Logger.debug(BrandingHelper.logTag, "Glide Exception(Activity might be destroyed)");
            Logger.error(BrandingHelper.logTag, e.getMessage(), e);
        }
    }

    /**
     * The brand is stored before loadLogo runs, because loadLogo reads it to decide whether to
     * show the bundled drawable.
     */
    public static void setBrand(String brand) {
        BrandingHelper.brand = brand;
        // Uses the application context and a null view, so this only warms the file cache for
        // later loadLogo calls.
        BrandingHelper.loadLogo(AppUtils.getAppContext(), null, R.drawable.logo_top);
    }

    /**
     * Unbranded, the bundled info HTML loads as is; relative references resolve against
     * android_res/raw/.
     */
    public static void loadInfoPage(WebView webView, Context context) {
        if (TextUtils.isEmpty(BrandingHelper.brand)) {
            webView.loadDataWithBaseURL("file:///android_res/raw/", BrandingHelper.readRawResource(R.raw.info, context), "text/html", null, null);
        } else {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);

            String cache = AppUtils.getCacheDirPath();
            File dir = new File(cache, BrandingHelper.imagesDir);
            // Prefers the current dark or light logo name and falls back to the light "logo-top"
            // file when that one is missing.
            File file = new File(dir, BrandingHelper.logoFileName(R.drawable.logo_top));
            boolean exists = file.exists();

            if (!exists) {
                file = new File(dir, "logo-top");
                exists = file.exists();
            }

            String html = BrandingHelper.readRawResource(R.raw.info, context);
            if (exists) {
                // Replaces the src of the first img element in the page with the cached logo;
                // without a cached file the bundled image in the HTML stays.
                html += "<script>document.getElementsByTagName('img')[0].src = 'file://" + file.getAbsolutePath()
                        + "';</script>";
            }

            // A null MIME type makes WebView treat the data as text/html.
            webView.loadDataWithBaseURL("file:///android_res/raw/", html, null, null, null);
        }
    }

    /**
     * Decodes the raw resource bytes with the platform default charset; null is returned only when
     * openRawResource yields no stream.
     */
    public static String readRawResource(int id, Context context) {
        InputStream inputStream = context.getResources().openRawResource(id);
        String text = null;
        if (inputStream != null) {
            text = new String(AppUtils.readStream(inputStream));
        }
        return text;
    }

    /**
     * Picks the largest bucket whose lower bound the density reaches, matching the server's file
     * name suffixes: 2.625 gives "xhdpi", 1.5 gives "hdpi", and anything below 1.0 gives "ldpi".
     */
    public static String getDensityBucket(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0f) {
            return "xxxhdpi";
        }
        if (density >= 3.0f) {
            return "xxhdpi";
        }
        if (density >= 2.0f) {
            return "xhdpi";
        }
        if (density >= 1.5f) {
            return "hdpi";
        }
        if (density >= 1.0f) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Removes both the light and dark logo files, so the next loadLogo downloads fresh copies;
     * cacheDir is filled first because deleteCachedFile depends on it.
     */
    public static void clearCachedLogos(Context context) {
        if (BrandingHelper.cacheDir == null) {
            BrandingHelper.cacheDir = AppUtils.getCacheDirPath();
        }

        int[] ids = new int[]{
                R.drawable.logo_top
        };

        for (int id : ids) {
            if (id == R.drawable.logo_top) {
                BrandingHelper.deleteCachedFile("logo-top");
                BrandingHelper.deleteCachedFile("darkmode-logo-top");
            }
        }
    }

    /**
     * A null name or a missing file is ignored; the boolean result of delete is not checked.
     */
    public static void deleteCachedFile(String logo) {
        File dir = new File(BrandingHelper.cacheDir, BrandingHelper.imagesDir);

        if (logo != null) {
            File file = new File(dir, logo);

            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs only after setBranding has stored a response that contains a branding body; otherwise
     * it does nothing. New maps are built and swapped in whole, so overrides from an earlier
     * branding that the new one omits are dropped.
     */
    public static void applyBranding(Context context) {
        if (BrandingHelper.branding != null && BrandingHelper.branding.getBranding() != null) {
            Map<Integer, Integer> colors = new HashMap<>();
            Map<String, Map<String, String>> text = new HashMap<>();

            for (DynamicBrandingResponse.Color color : BrandingHelper.branding.getBranding().getColors()) {
                // getIdentifier returns 0 for a color name with no matching resource, which
                // excludes that entry.
                int resId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                // An empty hex is skipped by its text: white parses to -1 as well.
                if (resId != 0 && !TextUtils.isEmpty(color.getHex())) {
                    try {
                        int parsed = BrandingHelper.parseHexColor(color.getHex());
                        colors.put(resId, parsed);
                    } catch (NumberFormatException e) {
                        // an unparsable hex is skipped, as an unknown name is
                    }
                }
            }

            // Colors not given by the branding default to the primary background color
            if (colors.containsKey(R.color.PrimaryBackground)) {
                // Fallbacks are filled only when absent, so a color the branding sets explicitly
                // always wins over the derived value.
                if (!colors.containsKey(R.color.ChatPrimaryText)) {
                    colors.put(R.color.ChatPrimaryText, colors.get(R.color.PrimaryBackground));
                }
                if (!colors.containsKey(R.color.SecondaryGradient)) {
                    colors.put(R.color.SecondaryGradient, colors.get(R.color.PrimaryBackground));
                }
            }

            // Accent text, menu icons and widget ON color all default to
            // primary button color
            if (colors.containsKey(R.color.PrimaryButton)) {
                if (!colors.containsKey(R.color.AccentText)) {
                    colors.put(R.color.AccentText, colors.get(R.color.PrimaryButton));
                }
                if (!colors.containsKey(R.color.MenuIcon)) {
                    colors.put(R.color.MenuIcon, colors.get(R.color.PrimaryButton));
                }
                if (!colors.containsKey(R.color.WidgetOn)) {
                    colors.put(R.color.WidgetOn, colors.get(R.color.PrimaryButton));
                }
            }

            BrandingHelper.setColorOverrides(colors);

            // Groups entries by name, then by language; when a name and language pair repeats, the
            // later entry replaces the earlier one.
            for (DynamicBrandingResponse.Text entry : BrandingHelper.branding.getBranding().getText()) {
                Map<String, String> entries = text.get(entry.getName());

                if (entries == null) {
                    entries = new HashMap<>();
                    text.put(entry.getName(), entries);
                }

                entries.put(entry.getLanguage(), entry.getString());
            }

            BrandingHelper.setTextOverrides(text);

            DynamicBrandingResponse.Image image = BrandingHelper.branding.getBranding().getImages();
            String imageSrc = image != null ? image.getSrc() : null;

            // The bundled boolean resource is passed as the default the branding response uses
            // when it does not set this flag.
            boolean inputText = BrandingHelper.branding.getBranding().isUsernameAndPasswordPasteEditActionEnabled(
                    context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)
            );
            PreferenceUtils.putBoolean("secureInputText", inputText);

            // setBrand runs last, and a null image src leaves brand null, so loadLogo falls back
            // to bundled drawables.
            BrandingHelper.setBrand(imageSrc);
        }
    }

    public static void setBranding(DynamicBrandingResponse branding) {
        BrandingHelper.branding = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return BrandingHelper.branding;
    }

    /**
     * Branding data takes precedence; the stored preference is used only when no branding has been
     * set.
     */
    public static String getEndpointUrl() {
        if (BrandingHelper.branding == null) {
            return PreferenceUtils.getString("uServerAdd", null);
        } else {
            return BrandingHelper.branding.getXsiEndpointUrl();
        }
    }

    public static String getActionsPath() {
        if (BrandingHelper.branding == null) {
            return PreferenceUtils.getString("uAction", null);
        } else {
            return BrandingHelper.branding.getXsiActionsPath();
        }
    }

    /**
     * Tries the current language and then "en"; unlike resolveString, only null triggers the
     * fallback, so an empty string is returned as it is. An unknown id gives null.
     */
    public static String getTextOverride(Context context, String id) {
        Map<String, String> overrides = BrandingHelper.textOverrides.get(id);
        if (overrides != null) {
            String text = overrides.get(AppUtils.getLanguage());
            if (text == null) {
                text = overrides.get("en");
            }
            return text;
        }

        return null;
    }

    /**
     * Only color overrides and brand are cleared; text overrides and the stored branding response
     * are kept. clear empties the map object in place, which is the same map passed to
     * setColorOverrides.
     */
    public static void reset() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
        brand = null;
    }

    /**
     * CellSelectedBackground with its alpha replaced by the vm_normal percentage.
     */
    public static int getVoicemailColor(Context context) {
        int defaultColor = BrandingHelper.resolveColor(context, R.color.CellSelectedBackground);
        return BrandingHelper.colorWithOpacity(context, R.integer.vm_normal, defaultColor);
    }

    /**
     * A single-layer LayerDrawable holding a rounded rectangle in CellSelectedBackground at
     * vm_selected opacity, outlined with SecondaryBackground.
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(
                context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius)
        );

        int defaultColor = BrandingHelper.resolveColor(context, R.color.CellSelectedBackground);
        shape.setColor(BrandingHelper.colorWithOpacity(context, R.integer.vm_selected, defaultColor));

        shape.setStroke(
                context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                BrandingHelper.resolveColor(context, R.color.SecondaryBackground)
        );

        return new LayerDrawable(new Drawable[]{shape});
    }

    /**
     * Wraps one filled rectangle with the given corner radius in a LayerDrawable; a radius of 0
     * gives square corners.
     */
    private static LayerDrawable createRoundedDrawable(int color, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(color);
        return new LayerDrawable(new Drawable[]{shape});
    }

    private static StateListDrawable createRippleBackground(Context context, int radb) {
        StateListDrawable background = new StateListDrawable();

        int baseColor = BrandingHelper.resolveColor(context, R.color.PrimaryContentText);
        // Alpha 20 out of 255 gives a fill of about 8% of PrimaryContentText.
        int alphaColor = Color.argb(20, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

        LayerDrawable pressedDrawable = createRoundedDrawable(alphaColor, radb);
        LayerDrawable defaultDrawable = createRoundedDrawable(alphaColor, radb);

        // Both drawables share the same color, so the first matching entry is the same fill
        // whichever state the view is in.
        background.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        background.addState(new int[]{-android.R.attr.state_focused}, defaultDrawable);
        background.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        background.addState(new int[]{android.R.attr.enabled}, defaultDrawable);
        background.addState(new int[]{-android.R.attr.enabled}, defaultDrawable);
        background.addState(StateSet.WILD_CARD, defaultDrawable);

        return background;
    }

    /**
     * Gives the field a pill-shaped translucent background and tints its cursor. The background
     * needs the field's natural height before layout, and the cursor path depends on the API
     * level.
     */
    public static void tintCursor(EditText editText, int colorResId) {
        Context context = editText.getContext();

        // Rounded background of the EditText
        editText.measure(0, 0);
        int measuredHeight = editText.getMeasuredHeight();
        // Half the height rounds the ends fully; 48px gives a radius of 24. A height of 0 gives
        // square corners.
        int radb = (measuredHeight > 0) ? measuredHeight >> 1 : measuredHeight;
        editText.setBackground(createRippleBackground(context, radb));

        // Change cursor color
        int selectedColor = BrandingHelper.resolveColor(context, colorResId);
        // setTextCursorDrawable exists only from API 29, which is above P, so older versions fall
        // back to reflection on TextView's private cursor fields.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {
            try {
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                int cursorDrawableRes = fCursorDrawableRes.getInt(editText);

                Field mEditorField = TextView.class.getDeclaredField("mEditor");
                mEditorField.setAccessible(true);
                Object editor = mEditorField.get(editText);

                Field mCursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                mCursorDrawableField.setAccessible(true);
                // The editor field holds two cursor drawables, and each gets its own tinted copy
                // of the current cursor resource.
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, cursorDrawableRes);
                    drawables[i].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                }
                mCursorDrawableField.set(editor, drawables);
            } catch (Exception e) {
                // Any reflection failure, such as a missing field on a given platform build, is
                // logged and leaves the default cursor.
                Logger.error("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    /**
     * The enabled state uses PrimaryButton and the disabled state uses it with alpha halved, so an
     * opaque 255 becomes 128.
     */
    public static ColorStateList getButtonColorStateList(Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},                    // enabled
                new int[]{-android.R.attr.state_enabled},                   // disabled
                StateSet.WILD_CARD                                          // default
        };

        int[] colors = new int[]{
                BrandingHelper.resolveColor(context, R.color.PrimaryButton), // enabled
                BrandingHelper.withAlpha(BrandingHelper.resolveColor(context, R.color.PrimaryButton), 0.5f), // disabled
                BrandingHelper.resolveColor(context, android.R.color.transparent)   // default
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Same states as getButtonColorStateList, built from PrimaryButtonReverse.
     */
    public static ColorStateList getReverseButtonColorStateList(Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},                    // enabled
                new int[]{-android.R.attr.state_enabled},                   // disabled
                StateSet.WILD_CARD                                          // default
        };

        int[] colors = new int[]{
                BrandingHelper.resolveColor(context, R.color.PrimaryButtonReverse), // enabled
                BrandingHelper.withAlpha(BrandingHelper.resolveColor(context, R.color.PrimaryButtonReverse), 0.5f), // disabled
                BrandingHelper.resolveColor(context, android.R.color.transparent)   // default
        };

        return new ColorStateList(states, colors);
    }

    /**
     *
     * Solid Enable: symbolic_green
     * Disable:   symbolic_black
     */
    public static void styleLoginButton(Context context, Button button) {
        // A radius of half the button height makes the ends fully rounded.
        int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;

        int enableColor  = BrandingHelper.resolveColor(context, R.color.SymbolicGreen);
        int disableColor = BrandingHelper.resolveColor(context, R.color.SymbolicBlack);

        // Disabled Text : secondary_content_text
        // Text normal   : primary_button_reverse
        int disabledText    = BrandingHelper.resolveColor(context, R.color.SecondaryContentText);
        int enabledText     = BrandingHelper.resolveColor(context, R.color.PrimaryButtonReverse);

        // Disabled text uses the configured disabled text opacity
        disabledText = BrandingHelper.colorWithOpacity(context, R.integer.loginbutton_disabled_text_opacity, disabledText);
        button.setTextColor(BrandingHelper.createTextColorList(disabledText, enabledText));

        // Disabled background uses the configured disabled background opacity
        disableColor = BrandingHelper.colorWithOpacity(context, R.integer.loginbutton_disabled_background_opacity, disableColor);
        // The pressed state is derived inside createRoundedStateDrawable by darkening the enabled
        // color to 85%.
        button.setBackground(BrandingHelper.createRoundedStateDrawable(enableColor, disableColor, cornerRadius));
    }

    /**
     *
     * Solid Enable: tertiary_background
     * Press   : tertiary_background with the dialpad pressed-state opacity
     */
    public static void styleDialpadButton(Context context, ImageButton button) {
        int color = BrandingHelper.resolveColor(context, R.color.TertiaryBackground);

        // The pressed and disabled states share the enabled color with its alpha replaced by the
        // dialpad opacity percentage.
        button.setBackground(BrandingHelper.createButtonDrawable(color, BrandingHelper.colorWithOpacity(context, R.integer.dialpad_button_presses_state, color)));
    }

    private static StateListDrawable createButtonDrawable(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();

        // The first matching state wins, so a disabled button shows the pressed color even if it
        // is pressed; the empty entry catches every other state.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(pressedColor));
        drawable.addState(new int[]{}, createOvalDrawable(normalColor));

        return drawable;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The disabled entry comes first so it takes priority over pressed. Pressed uses darken(color,
     * 0.85), which turns a channel of 200 into 170.
     */
    private static StateListDrawable createRoundedStateDrawable(int color, int disabledColor, int cornerRadius) {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{-android.R.attr.state_enabled},
                createRoundedRect(disabledColor, cornerRadius));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                createRoundedRect(BrandingHelper.darken(color, 0.85f), cornerRadius));
        drawable.addState(new int[]{}, createRoundedRect(color, cornerRadius));

        return drawable;
    }

    private static GradientDrawable createRoundedRect(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Disabled is listed first because the empty state set matches everything.
     */
    private static ColorStateList createTextColorList(int disabledColor, int enabledColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{disabledColor, enabledColor}
        );
    }

    /**
     * The first matching row wins, so any selected or focused button shows PrimaryButton and every
     * other state shows SecondaryText.
     */
    public static void applyTextColorStates(Context context, Button button) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},           // selected
                new int[]{android.R.attr.state_focused},            // focused
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, // pressed but not selected
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed}, // selected but not pressed
                new int[]{}                                         // default
        };

        int[] colors = new int[]{
                BrandingHelper.resolveColor(context, R.color.PrimaryButton),
                BrandingHelper.resolveColor(context, R.color.PrimaryButton),
                BrandingHelper.resolveColor(context, R.color.SecondaryText),
                BrandingHelper.resolveColor(context, R.color.SecondaryText),
                BrandingHelper.resolveColor(context, R.color.SecondaryText)
        };

        button.setTextColor(new ColorStateList(states, colors));
    }

    // Create background for menu item
    public static StateListDrawable createMenuBackground(Context context) {
        // Define drawables for pressed and default states
        LayerDrawable pressedDrawable = createRoundedDrawable(
                getCellSelectedColor(context), 0);

        LayerDrawable defaultDrawable = createRoundedDrawable(
                BrandingHelper.resolveColor(context, R.color.MenuBackground), 0);

        // Create StateListDrawable and add states
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Focused, pressed and selected share the cell-selected color; every other state shows
        // MenuBackground.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);    // Focus State
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);    // Pressed State
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);   // Selected State
        stateListDrawable.addState(new int[]{}, defaultDrawable);                                // Default State

        return stateListDrawable;
    }

    /**
     * CellSelectedBackground with its alpha replaced by the cell_selected percentage.
     */
    public static int getCellSelectedColor(Context context) {
        int defaultColor = BrandingHelper.resolveColor(context, R.color.CellSelectedBackground);
        return BrandingHelper.colorWithOpacity(context, R.integer.cell_selected, defaultColor);
    }

    /**
     * The text in the branded color of the given id.
     */
    public static void applyTextColor(TextView textView, int colorResId) {
        // Goes through resolveColor, so branded overrides and the dark-mode remapping both apply.
        textView.setTextColor(BrandingHelper.resolveColor(textView.getContext(), colorResId));
    }

    /**
     * Same cursor tinting as tintCursor, but leaves the field's background unchanged.
     */
    public static void tintCursorColor(EditText editText, int colorResId) {
        Context context = editText.getContext();

        // Change cursor color
        int selectedColor = BrandingHelper.resolveColor(context, colorResId);
        // API 29 and later take the public setter; earlier versions go through reflection, and any
        // failure there is logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {
            try {
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                int cursorDrawableRes = fCursorDrawableRes.getInt(editText);

                Field mEditorField = TextView.class.getDeclaredField("mEditor");
                mEditorField.setAccessible(true);
                Object editor = mEditorField.get(editText);

                Field mCursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                mCursorDrawableField.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, cursorDrawableRes);
                    drawables[i].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                }
                mCursorDrawableField.set(editor, drawables);
            } catch (Exception e) {
                Logger.error("Cursor Color", "applyEditTextCursorColor() failed", e);
            }
        }
    }
}
