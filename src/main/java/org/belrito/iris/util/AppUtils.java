package org.belrito.iris.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils {

    public static Context getAppContext() {
        return IrisApp.getInstance();
    }

    /** The deployment config the messaging server sent last, or null. */
    public static ConfigDetailsBean getConfigDetails() {
        String json = PreferenceUtils.getString(ApiClient.CONFIG, null);
        return json == null ? null : new Gson().fromJson(json, ConfigDetailsBean.class);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Tints the drawable in place with the (branded) colour of the given colour resource.
     */
    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(BrandingHelper.resolveColor(getAppContext(), colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    public static String getCacheDirPath() {
        return getAppContext().getCacheDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String name) {
        new File(parent, name).mkdirs();
    }

    public static byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.error("AppUtils", e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
