/*
 * Decodes the image behind the "imageUri" extra once in onCreate and shows it, ending at once with
 * RESULT_CANCELED and a toast if nothing could be decoded. The crop button writes its result into
 * the shared static Utilities.croppedImage rather than into a result intent, so the caller must
 * read it from there after RESULT_OK. onStart and onStop report this screen to
 * ActiveActivitiesTracker.
 */
package com.galsalin.driverapp.utils.imageCropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked image (extra "imageUri") and crops it: the centre square when Utilities.isSquare
 * is set (profile picture), otherwise the whole image (documents). The result is left in
 * Utilities.croppedImage and the activity finishes with RESULT_OK.
 */
public class CropActivity extends AppCompatActivity {

    ImageView imageView_cropImage;
    Button button_crop, button_cancel;

    /**
     * Decoded once in onCreate; the click listeners are set only after a null check, so they
     * always see a bitmap.
     */
    Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        imageView_cropImage = findViewById(R.id.imageView_cropImage);
        button_crop = findViewById(R.id.button_crop);
        button_cancel = findViewById(R.id.button_cropCancel);

        // The caller must put the picked uri's text under "imageUri".
        Uri imageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        // The stream is closed on every path; an IOException from opening or reading leaves image
        // null, which the check below handles.
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            image = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Covers both a failed open and data that BitmapFactory could not decode, for which
        // decodeStream returns null.
        if (image == null) {
            Toast.makeText(this, R.string.crop_image_not_loaded, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        imageView_cropImage.setImageBitmap(image);

        button_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The non-square branch hands over the decoded bitmap itself, uncropped.
                Utilities.croppedImage = Utilities.isSquare ? cropCentreSquare(image) : image;
                setResult(RESULT_OK);
                finish();
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * For 4000x3000 the side is 3000, x starts at (4000-3000)/2 = 500 and y at 0, giving columns
     * 500 to 3499; with an odd difference, as 4001 wide, integer division leaves 500 on the left
     * and 501 on the right.
     */
    static Bitmap cropCentreSquare(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop, so each visible spell of this screen adds one to the
        // tracker and removes it again.
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivitiesTracker.activityStopped();
    }
}
