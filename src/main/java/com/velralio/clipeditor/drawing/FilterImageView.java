package com.velralio.clipeditor.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Shows a still image with one of the editor's colour filters. bitmap always holds the image as
 * shown, so the export can draw it directly. After filter is changed, requestRender redraws the
 * image from the unfiltered source. The filters follow the editor's ffmpeg filters for video:
 * 1 halves every channel, 2 removes saturation, 3, 4 and 5 drop the blue, red and green channel.
 * Any other value, R.id.none included, shows the image unfiltered.
 */
@SuppressLint("ViewConstructor")
public final class FilterImageView extends ImageView {

    public Bitmap bitmap;
    public int filter;
    private final Bitmap source;

    public FilterImageView(Context context, Bitmap bitmap) {
        super(context);
        this.source = bitmap;
        this.bitmap = bitmap;
        setAdjustViewBounds(true);
        setImageBitmap(bitmap);
    }

    public void requestRender() {
        ColorMatrix matrix = colorMatrix(filter);
        if (matrix == null) {
            bitmap = source;
        } else {
            Bitmap filtered = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(filtered).drawBitmap(source, 0, 0, paint);
            bitmap = filtered;
        }
        setImageBitmap(bitmap);
    }

    private static ColorMatrix colorMatrix(int filter) {
        ColorMatrix matrix = new ColorMatrix();
        switch (filter) {
            case 1:
                matrix.setScale(0.5f, 0.5f, 0.5f, 1f);
                return matrix;
            case 2:
                matrix.setSaturation(0f);
                return matrix;
            case 3:
                matrix.setScale(1f, 1f, 0f, 1f);
                return matrix;
            case 4:
                matrix.setScale(0f, 1f, 1f, 1f);
                return matrix;
            case 5:
                matrix.setScale(1f, 0f, 1f, 1f);
                return matrix;
            default:
                return null;
        }
    }
}
