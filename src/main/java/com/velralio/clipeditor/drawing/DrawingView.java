/*
 * Renders the editor's drawing layer and routes its touches by two flags read from the host
 * activity. With paintMode off, each touch is swallowed. With textAdded off, touches build
 * freehand strokes. Otherwise, a one-finger drag shifts the host's touchMatrix vertically. Strokes
 * are DrawPath entries in paths, and the code here keeps currentPath as the last entry, so onDraw
 * shows a stroke while it is being drawn by painting the stretched background and then every entry
 * in list order with that entry's own color.
 */
package com.velralio.clipeditor.drawing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.velralio.app.utils.AppUtils;
import com.velralio.clipeditor.activities.ClipEditorActivity;

import java.util.ArrayList;

/**
 * Draws a background bitmap stretched to the view, with freehand strokes on top. While drawing is
 * disabled, a one-finger vertical drag moves the host's touchMatrix instead. The context must
 * be a ClipEditorActivity.
 */
@SuppressLint("ViewConstructor")
public final class DrawingView extends View implements View.OnTouchListener {

    /**
     * DRAG is set on a text-mode ACTION_DOWN and lets ACTION_MOVE scroll; NONE is set on
     * ACTION_POINTER_UP and stops scrolling until the next down.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;

    private final Activity activity;
    private PointF touchStart;
    /**
     * Kept unscaled so that each size change rescales from the source rather than from an earlier
     * scaled copy.
     */
    private final Bitmap originalBitmap;
    /**
     * Vertical distance already applied during the current drag, so each move adds only the new
     * difference to touchMatrix.
     */
    float lastScrollY;
    private Bitmap scaledBitmap;
    private Canvas drawCanvas;
    /**
     * Stroke under construction; the same object is the last entry of paths, so points added here
     * show on the next invalidate.
     */
    public Path currentPath;
    private Paint bitmapPaint;
    public Paint strokePaint;
    /**
     * Color given to the next stroke's DrawPath on ACTION_UP; setting strokePaint's color alone
     * has no lasting effect because onDraw resets it for every entry.
     */
    public int strokeColor;
    private float lastX, lastY;
    private Matrix transform;
    private int touchMode = NONE;
    private float[] pinchCoords;
    /**
     * Emptied whenever a stroke finishes, so drawing a new stroke discards any pending redo
     * entries.
     */
    public ArrayList<DrawPath> redoStrokes = new ArrayList<>();
    public ArrayList<DrawPath> paths = new ArrayList<>();
    private DrawingListener listener;

    public DrawingView(Context context, int color, Bitmap bitmap, DrawingListener listener) {
        super(context);
        transform = new Matrix();
        touchStart = new PointF();
        activity = ((Activity)context);
        strokeColor = color;
        originalBitmap = bitmap;
        scaledBitmap = originalBitmap;

        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setOnTouchListener(this);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(color); // Set color dynamically
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(15);

        currentPath = new Path();
        // Seeds paths so the first stroke already has an entry to draw into before any ACTION_UP.
        paths.add(new DrawPath(currentPath, color)); // Add a default path

        drawCanvas = new Canvas();
        this.listener = listener;
    }

    /**
     * Stretches the source to exactly w by h, ignoring aspect ratio; a 1000x500 bitmap in a
     * 500x500 view is squeezed horizontally by half. A null or recycled source leaves scaledBitmap
     * unchanged.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // With no background bitmap nothing is drawn, strokes included; entries are painted in
        // list order, so later strokes cover earlier ones.
        if (scaledBitmap != null) {
            canvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);

            for (DrawPath drawPath : paths) {
                strokePaint.setColor(drawPath.color);
                canvas.drawPath(drawPath.path, strokePaint);
            }
        }
    }




    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // With paint mode off the event is still reported as handled, so it does not pass on to
        // views beneath.
        if (!((ClipEditorActivity)activity).paintMode) return true;
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke reuses currentPath after clearing it, and the toolbar stays hidden
                // until the finger lifts.
                if (!((ClipEditorActivity)activity).textAdded) {
                    currentPath.reset();
                    currentPath.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    ((ClipEditorActivity) activity).setToolbarVisible(false);
                    invalidate();
                } else {
                    // Text mode: reset the applied offset and record where the drag began, since
                    // later moves measure total dY from touchStart.
                    lastScrollY = 0;
                    transform.set(((ClipEditorActivity) activity).touchMatrix);
                    touchStart.set(motionEvent.getX(), motionEvent.getY());
                    touchMode = DRAG;
                    pinchCoords = null;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchCoords = new float[4];
                pinchCoords[0] = motionEvent.getX(0);
                pinchCoords[1] = motionEvent.getX(1);
                pinchCoords[2] = motionEvent.getY(0);
                pinchCoords[3] = motionEvent.getY(1);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!((ClipEditorActivity)activity).textAdded) {
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    if (dx >= 0 || dy >= 0) {
                        // Midpoint smoothing: the previous touch is the control point and the
                        // curve ends halfway to the new one, so from (10,10) to (20,30) it ends at
                        // (15,20).
                        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    invalidate();
                } else if (touchMode == DRAG) {
                    // dY is the total distance since ACTION_DOWN, and subtracting lastScrollY
                    // gives this move's step; a down at y=500 followed by moves to 520 and 530
                    // translates by 20 and then 10.
                    float dY = motionEvent.getY() - touchStart.y;
                    float[] currentScrolls = new float[9];
                    ((ClipEditorActivity) activity).touchMatrix.getValues(currentScrolls);

                    // Index 5 of the Matrix values array is the current Y translation.
                    float designedY = currentScrolls[5];
                    // A step is applied only if the resulting Y translation stays above 0 and
                    // below the screen height minus a 7.8th of it; on a 1560-pixel screen that
                    // ceiling is 1360.
                    if ((designedY + (dY - lastScrollY)) > 0) {
                        if ((dY - lastScrollY + currentScrolls[5]) <
                                (AppUtils.getScreenSize(activity).y -
                                        ((double) AppUtils.getScreenSize(activity).y / 7.8)))
                            ((ClipEditorActivity) activity).touchMatrix.postTranslate(0, dY -
                                    lastScrollY);
                        else
                            ((ClipEditorActivity) activity).touchMatrix.postTranslate(0, 0);


                    } else {
                        ((ClipEditorActivity) activity).touchMatrix.postTranslate(0, 0);
                    }
                    // Updated even when the step was rejected, so a blocked step is dropped rather
                    // than applied later.
                    lastScrollY = dY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!((ClipEditorActivity) activity).textAdded) {
                    // Ends the stroke at the last point, then appends a fresh empty path in
                    // strokeColor so the finished one stays in paths as it is.
                    currentPath.lineTo(lastX, lastY);
                    drawCanvas.drawPath(currentPath, strokePaint);
                    currentPath = new Path();
                    paths.add(new DrawPath(currentPath, strokeColor));
                    redoStrokes.clear();
                    ((ClipEditorActivity) activity).setToolbarVisible(true);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a second finger ends the drag; further moves do not scroll until a new
                // ACTION_DOWN.
                touchMode = NONE;
                pinchCoords = null;
                lastScrollY = 0;
                break;
        }
        return true;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in what onDraw
     * paints.
     */
    public final ArrayList<DrawPath> getPaths() {
        return paths;
    }
}
