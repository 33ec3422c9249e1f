/*
 * Lets the user crop the image file passed in as "imagePath" and hands the cropped result back to
 * the caller. onCreate reads the extras and inflates either a cover or an avatar CropView into the
 * container, depending on "forCover". It then loads the image, preferring a rotation-corrected
 * bitmap when "attached.from.gallery" is set. The done button calls setupToolbar, which writes the
 * crop to a new file and returns its path under "path". Cancel only returns RESULT_CANCELED. The
 * forCover value read in onCreate later also decides whether the crop is scaled down.
 */
package com.velralio.profile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lyft.android.scissors.CropView;
import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.movies.media.FileDeleter;

import java.io.File;
import java.io.FileOutputStream;

public class CropActivity extends BaseActivity {

    private CropView cropView;
    private String imagePath;

    /**
     * Defaults to false, so without the extra the avatar layout and the 200x200 scaling apply.
     */
    private boolean forCover = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_crop_activity_done:
                    Intent intent = new Intent();
                    // setupToolbar returns null on failure; the result is still RESULT_OK but
                    // carries no "path" extra, so the caller has to check for it.
                    String path = setupToolbar();
                    if (path != null) {
                        intent.putExtra("path", path);
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.iv_crop_activity_cancel:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);

        // If the extras or the "imagePath" key are missing, imagePath stays null and is still used
        // for loading below.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("imagePath")) {
                imagePath = data.getString("imagePath");
            }

            if (data.containsKey("forCover")) {
                forCover = data.getBoolean("forCover");
            }
        }

        findViewById(R.id.iv_crop_activity_done).setOnClickListener(clickListener);
        findViewById(R.id.iv_crop_activity_cancel).setOnClickListener(clickListener);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.crop_view_container);


        // Both layouts are inflated with root only for layout params (attachToRoot false), so the
        // single addView below attaches the chosen one.
        if (forCover) {
            cropView = (CropView) LayoutInflater.from(this).inflate(R.layout.crop_cover, root, false);
        } else {
            cropView = (CropView) LayoutInflater.from(this).inflate(R.layout.crop_avatar, root, false);
        }

        root.addView(cropView);

        // The rotation-aware decode is tried only for gallery images; when it returns null,
        // loading falls back to the plain file URI used for every other source.
        if (getIntent().getBooleanExtra("attached.from.gallery", false)) {
            Bitmap decodedFile = ImageUtils.decodeRotated(imagePath);
            if (decodedFile != null) {
                cropView.setImageBitmap(decodedFile);
            } else {
                cropView.extensions().load("file://" + imagePath);
            }
        } else {
            cropView.extensions().load("file://" + imagePath);
        }
    }


    /**
     * Saves the crop as a JPEG at quality 100 to a new path from ImageUtils.newPhotoPath and
     * returns that path. Any exception is logged and null is returned, so no path to an empty or
     * partial file goes back.
     */
    private String setupToolbar() {
        String path = null;
        try {
            path = ImageUtils.newPhotoPath();
            File imageDir = new File(path);

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }


            File imageFile = new File(path);
            if (imageFile.exists()) {
                imageFile.delete();
            }

            FileOutputStream out = new FileOutputStream(imageFile);
            try {


                // The crop is taken from the CropView's current viewport at the moment done is
                // pressed.
                Bitmap cropBitmap = cropView.crop();


                // Avatars are forced to 200x200 without filtering, whatever the crop size; covers
                // keep the cropped dimensions.
                if (!forCover) {
                    cropBitmap = Bitmap.createScaledBitmap(cropBitmap, 200, 200, false);
                }


                cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                // Flushing happens inside the try so that the finally below still closes the
                // stream if the crop, scaling or compress throws; that exception then reaches the
                // outer catch, which returns null.
                out.flush();
            } finally {
                out.close();
            }

            // The source image is deleted only when it lies under MediaPaths.rootDir; other
            // source files are left in place.
            if (imagePath.contains(MediaPaths.rootDir)) {
                // Runs only after the new file has been written and closed, so a failed save
                // leaves the source in place.
                FileDeleter.deleteFileAsync(imagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }

        return path;
    }
}
