/*
 * Two starters launch system intents under their own request codes. The host fragment must pass
 * its onActivityResult calls here, where only those codes are taken. A gallery result is used as
 * the returned content address. A camera result arrives as a bitmap and is first written to the
 * app's files. In both cases the address is appended to the messageComposeEdtText field in the
 * fragment's view.
 */
package org.belrito.iris.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;
import com.cisco.webexcalling.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks a photo for a screen through the system's camera app or its content picker (the gallery).
 * The picked photo is attached to the message being written: its address goes into the screen's
 * message field and out with the message.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";
    /**
     * The two codes must differ from each other and from the host's own requests, since
     * onActivityResult recognizes results by code alone.
     */
    static final int REQUEST_CAMERA = 1301;
    static final int REQUEST_GALLERY = 1302;

    public static void captureFromCamera(Fragment fragment) {
        start(fragment, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void pickFromGallery(Fragment fragment) {
        start(fragment, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_GALLERY);
    }

    private static void start(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app to pick a photo", e);
        }
    }

    /**
     * Takes a result for a photo asked for here: the chosen photo, or the camera's picture saved in
     * the app's files, is added to the fragment's message field. Returns whether it was one.
     */
    public static boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            // Any other code returns false so the caller can handle it.
            return false;
        }
        // Cancelled results, missing data or a detached fragment still return true, but nothing is
        // added.
        if (resultCode == Activity.RESULT_OK && data != null && fragment.getContext() != null) {
            Uri photo = requestCode == REQUEST_GALLERY ? data.getData()
                    : save(fragment.getContext(), data.getParcelableExtra("data"));
            View view = fragment.getView();
            EditText input = view == null ? null : view.findViewById(R.id.messageComposeEdtText);
            if (photo != null && input != null) {
                // An empty field gets just the address; a field holding "hi" becomes "hi", a
                // space, then the address.
                input.append(input.length() > 0 ? " " + photo : photo.toString());
            }
        }
        return true;
    }

    private static Uri save(Context context, Bitmap picture) {
        if (picture == null) {
            return null;
        }
        // The photos folder under the app's files directory is created on first use. mkdirs does
        // nothing if it already exists.
        File dir = new File(context.getFilesDir(), "photos");
        dir.mkdirs();
        // Names differ by the current time in milliseconds.
        File file = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90. The file address is returned only after compress; an
            // IOException gives null, so nothing is appended.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Logger.error(TAG, "Photo not saved", e);
            return null;
        }
    }
}
