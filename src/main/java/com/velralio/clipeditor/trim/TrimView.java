package com.velralio.clipeditor.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velralio.movies.data.models.CapturedData;

import java.util.ArrayList;
import java.util.List;

/**
 * Range bar with two handles over a span of 0 to the absolute maximum, in the caller's units
 * (milliseconds for clips). A dragged handle stops where the selection would grow past the maximum
 * range given to initialize. For a video, a strip of frames is shown behind the bar.
 * The frames are shared through CapturedData's thumbnail list, so a list that is already there is
 * reused, and one extracted here is stored there; the trim screens read its size to place their
 * preview. While a handle moves the listener gets onRangeSeeking, and onRangeSeeked when it is
 * released. Setting a value in code does not call the listener.
 */
public class TrimView extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeeking(int minValue, int maxValue);

        void onRangeSeeked(int minValue, int maxValue);
    }

    private static final int THUMBNAIL_COUNT = 11;
    private static final int NO_HANDLE = 0;
    private static final int MIN_HANDLE = 1;
    private static final int MAX_HANDLE = 2;

    private final Paint trackPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float handleWidth;
    private final float borderWidth;
    private final int defaultHeight;

    private int absoluteMaxValue;
    private int maxRange;
    private int selectedMinValue;
    private int selectedMaxValue;
    private List<Bitmap> thumbnails;
    private int pressedHandle = NO_HANDLE;
    private OnRangeSeekBarChangeListener listener;

    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleWidth = 12 * density;
        borderWidth = 2 * density;
        defaultHeight = (int) (56 * density);
        trackPaint.setColor(0xFF333333);
        shadePaint.setColor(0x99000000);
        handlePaint.setColor(0xFFFFFFFF);
    }

    /**
     * @param absoluteMaxValue The end of the span; the start is 0.
     * @param uri              The media shown behind the bar when isVideo is true.
     * @param isVideo          True to show frames of the video at uri.
     * @param maxRange         The longest selection allowed.
     */
    public void initialize(int absoluteMaxValue, Uri uri, boolean isVideo, int maxRange) {
        this.absoluteMaxValue = Math.max(0, absoluteMaxValue);
        this.maxRange = maxRange > 0 ? maxRange : this.absoluteMaxValue;
        selectedMinValue = 0;
        selectedMaxValue = Math.min(this.absoluteMaxValue, this.maxRange);
        thumbnails = null;
        if (isVideo && uri != null && !TextUtils.isEmpty(uri.toString())) {
            List<Bitmap> shared = CapturedData.getInstance().getCapturedVideoThumbList();
            if (shared != null) {
                thumbnails = shared;
            } else {
                loadThumbnails(uri, this.absoluteMaxValue);
            }
        }
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public int getSelectedMinValue() {
        return selectedMinValue;
    }

    public int getSelectedMaxValue() {
        return selectedMaxValue;
    }

    /**
     * Kept within the span; the end value follows when it would lie before the new start.
     */
    public void setSelectedMinValue(int value) {
        selectedMinValue = Math.max(0, Math.min(value, absoluteMaxValue));
        selectedMaxValue = Math.max(selectedMaxValue, selectedMinValue);
        invalidate();
    }

    /**
     * Kept within the span; the start value follows when it would lie after the new end.
     */
    public void setSelectedMaxValue(int value) {
        selectedMaxValue = Math.max(0, Math.min(value, absoluteMaxValue));
        selectedMinValue = Math.min(selectedMinValue, selectedMaxValue);
        invalidate();
    }

    /**
     * Frames are taken off the main thread at equal steps over the span, scaled to the bar's
     * height, and handed over on the main thread.
     */
    private void loadThumbnails(final Uri uri, final int durationMs) {
        final Context context = getContext().getApplicationContext();
        final int frameHeight = defaultHeight;
        new Thread(() -> {
            List<Bitmap> frames = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    retriever.setDataSource(uri.getPath());
                } else {
                    retriever.setDataSource(context, uri);
                }
                for (int i = 0; i < THUMBNAIL_COUNT; i++) {
                    // getFrameAtTime takes microseconds.
                    long timeUs = (long) durationMs * 1000L * i / THUMBNAIL_COUNT;
                    Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null && frame.getHeight() > 0) {
                        int width = Math.max(1, frame.getWidth() * frameHeight / frame.getHeight());
                        frames.add(Bitmap.createScaledBitmap(frame, width, frameHeight, true));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!frames.isEmpty()) {
                post(() -> {
                    CapturedData.getInstance().setCapturedVideoThumbList(frames);
                    thumbnails = frames;
                    invalidate();
                });
            }
        }).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float barLeft() {
        return getPaddingLeft() + handleWidth / 2;
    }

    private float barWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - handleWidth);
    }

    private float valueToX(int value) {
        if (absoluteMaxValue <= 0) {
            return barLeft();
        }
        return barLeft() + barWidth() * value / absoluteMaxValue;
    }

    private int xToValue(float x) {
        float width = barWidth();
        if (width <= 0) {
            return 0;
        }
        float fraction = Math.max(0, Math.min(1, (x - barLeft()) / width));
        return Math.round(fraction * absoluteMaxValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = barLeft();
        float right = left + barWidth();

        canvas.drawRect(left, top, right, bottom, trackPaint);

        List<Bitmap> frames = thumbnails;
        if (frames != null && !frames.isEmpty()) {
            float cellWidth = (right - left) / frames.size();
            for (int i = 0; i < frames.size(); i++) {
                Bitmap frame = frames.get(i);
                RectF cell = new RectF(left + cellWidth * i, top, left + cellWidth * (i + 1), bottom);
                canvas.drawBitmap(frame, centerCrop(frame, cell), cell, framePaint);
            }
        }

        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        // Outside the selection the strip is darkened.
        canvas.drawRect(left, top, minX, bottom, shadePaint);
        canvas.drawRect(maxX, top, right, bottom, shadePaint);
        // The selection is framed, with a handle at each end.
        canvas.drawRect(minX, top, maxX, top + borderWidth, handlePaint);
        canvas.drawRect(minX, bottom - borderWidth, maxX, bottom, handlePaint);
        canvas.drawRect(minX - handleWidth / 2, top, minX + handleWidth / 2, bottom, handlePaint);
        canvas.drawRect(maxX - handleWidth / 2, top, maxX + handleWidth / 2, bottom, handlePaint);
    }

    /**
     * The part of the frame with the cell's aspect ratio, taken from its middle.
     */
    private static Rect centerCrop(Bitmap frame, RectF cell) {
        float cellRatio = cell.width() / Math.max(1f, cell.height());
        int width = frame.getWidth();
        int height = frame.getHeight();
        if ((float) width / height > cellRatio) {
            int cropWidth = Math.max(1, (int) (height * cellRatio));
            int x = (width - cropWidth) / 2;
            return new Rect(x, 0, x + cropWidth, height);
        }
        int cropHeight = Math.max(1, (int) (width / cellRatio));
        int y = (height - cropHeight) / 2;
        return new Rect(0, y, width, y + cropHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMaxValue <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = nearestHandle(event.getX());
                if (pressedHandle == NO_HANDLE) {
                    return false;
                }
                // Keeps a scrolling parent, such as a ViewPager, from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressedHandle != NO_HANDLE) {
                    moveHandle(event.getX());
                    if (listener != null) {
                        listener.onRangeSeeking(selectedMinValue, selectedMaxValue);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedHandle != NO_HANDLE) {
                    moveHandle(event.getX());
                    pressedHandle = NO_HANDLE;
                    setPressed(false);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (listener != null) {
                        listener.onRangeSeeked(selectedMinValue, selectedMaxValue);
                    }
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * The handle closer to x, if x is within a handle's width of it. When both handles sit on the
     * same spot, a touch left of them takes the start handle and one right of them the end handle.
     */
    private int nearestHandle(float x) {
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        float minDistance = Math.abs(x - minX);
        float maxDistance = Math.abs(x - maxX);
        float reach = handleWidth * 2;
        if (minDistance > reach && maxDistance > reach) {
            return NO_HANDLE;
        }
        if (minDistance == maxDistance) {
            return x < minX ? MIN_HANDLE : MAX_HANDLE;
        }
        return minDistance < maxDistance ? MIN_HANDLE : MAX_HANDLE;
    }

    private void moveHandle(float x) {
        int value = xToValue(x);
        if (pressedHandle == MIN_HANDLE) {
            value = Math.min(value, selectedMaxValue);
            selectedMinValue = Math.max(value, selectedMaxValue - maxRange);
        } else if (pressedHandle == MAX_HANDLE) {
            value = Math.max(value, selectedMinValue);
            selectedMaxValue = Math.min(value, selectedMinValue + maxRange);
        }
        invalidate();
    }
}
