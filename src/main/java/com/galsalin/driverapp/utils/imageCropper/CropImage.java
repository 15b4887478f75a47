package com.galsalin.driverapp.utils.imageCropper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.galsalin.driverapp.R;

/**
 * Picking an image for CropActivity. The picker's result comes back to the given activity under
 * request code 200.
 */
public abstract class CropImage {

    public static final int PICK_IMAGE_REQUEST_CODE = 200;

    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.crop_pick_image_title)), PICK_IMAGE_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data.getData();
    }

    /**
     * A file: uri is read through the file system and needs READ_EXTERNAL_STORAGE; a content: uri
     * comes with the picker's grant.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }
}
