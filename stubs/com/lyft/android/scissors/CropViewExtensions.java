// Stand-in for com.lyft.android.scissors.CropViewExtensions (Scissors library, not served by any
// registry): loads an image into a CropView from a URI. Written from the app's callers
// (profile.activities.CropActivity); not the library's source.
package com.lyft.android.scissors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropViewExtensions {

    private static final String TAG = "CropView";

    private final CropView cropView;

    CropViewExtensions(CropView cropView) {
        this.cropView = cropView;
    }

    /** Decodes the image at uri (file:// or content://) and shows it; an unreadable image is logged. */
    public void load(String uri) {
        Uri parsed = Uri.parse(uri);
        Bitmap bitmap = null;
        try (InputStream in = "file".equals(parsed.getScheme())
                ? new FileInputStream(parsed.getPath())
                : cropView.getContext().getContentResolver().openInputStream(parsed)) {
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
        }
        if (bitmap == null) {
            Log.w(TAG, "No image decoded from " + uri);
            return;
        }
        cropView.setImageBitmap(bitmap);
    }
}
