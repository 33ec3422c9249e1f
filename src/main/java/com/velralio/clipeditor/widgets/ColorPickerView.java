package com.velralio.clipeditor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring plus vertical value bar. The ring angle gives the hue, the distance from its center
 * gives the saturation, and the bar position gives the value; hsv always holds the current color.
 */
public class ColorPickerView extends View {

    public interface ColorChangeListener { void onColorChanged(float[] hsv); }
    private ColorChangeListener callback;
    private Paint huePaint, whiteStrokePaint, blackStrokePaint, shadowPaint, valueBarPaint;
    private int radius, centerY, center, barWidth;
    private float[] hsv; // [hue,saturation,value]
    // Colors of the hue ring
    private static final int
            colors[] = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
    private float selectorX, selectorY, valueSliderY;
    private boolean draggingHue = false, draggingValue = false;

    public ColorPickerView(Context c, AttributeSet a) {
        super(c, a);
        callback = null;
        // compute radius
        float density = getResources().getDisplayMetrics().density;
        // The widget size is 160 dp. With density 2, size is 320, radius is 188 and barWidth is
        // 64.
        int size = (int)(160.0f * density);
        radius = (int)(size / 1.7);
        // compute the width of the value bar
        barWidth = size / 5;
        // selector rectangle paints
        blackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(7.0f);
        blackStrokePaint.setColor(0xFF000000);
        whiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteStrokePaint.setStyle(Paint.Style.STROKE);
        whiteStrokePaint.setStrokeWidth(7.0f);
        whiteStrokePaint.setColor(0xFFFFFFFF);
        // center of the hue ring
        center = radius;
        centerY = radius;
        // This must run after radius, center and centerY are set, because the selector positions
        // and gradients are derived from them.
        setDefaultColor(colors[0]);
    }

    private void updateRingShaders(float[] hsv) {
        // Hue 0 and saturation 0 give a gray of brightness v. Multiplying the ring by it darkens
        // every hue by the current value.
        float valRadio[] = {0.0f, 0.0f, hsv[2]};
        // The gradient is centered at 0,0 because onDraw moves the origin to the ring center. The
        // first and last colors match, so the sweep joins without a seam.
        SweepGradient ring = new SweepGradient(0, 0, colors, null);
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(ring);
        huePaint.setStyle(Paint.Style.STROKE);
        huePaint.setStrokeWidth(radius);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(radius + 1);
        shadowPaint.setDither(true);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        shadowPaint.setColor(Color.HSVToColor(valRadio));
    }

    private void updateValueBarShader(float[] hsv) {
        float pureColor[] = {hsv[0], hsv[1], 1.0f};
        // Runs from the full-value color at the bar top (-center) to black at the bottom
        // (centerY), over the same span the bar is drawn in.
        LinearGradient bar = new LinearGradient(0, -center, 0, centerY, Color.HSVToColor(pureColor),
                    0xFF000000, Shader.TileMode.CLAMP);
        valueBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valueBarPaint.setStyle(Paint.Style.FILL);
        valueBarPaint.setShader(bar);
    }

    public void setCallback(ColorChangeListener l) { callback = l; }

    public void setDefaultColor(int color) {
        hsv = new float[3];
        Color.colorToHSV(color, hsv);

        updateRingShaders(hsv);
        updateValueBarShader(hsv);
        // compute the position of hue and value selectors
        double angle = (hsv[0] / 180.0f) * 3.1415925f;
        selectorX = (float)(hsv[1] * radius * Math.cos(angle));
        selectorY = (float)(hsv[1] * -radius * Math.sin(angle));
        // Maps value 1 to -radius (top of bar) and 0 to radius (bottom). Value 0.5 gives 0.
        valueSliderY = (radius - 2.0f * radius * hsv[2]);
    }

    @Override protected void onDraw(Canvas c) {
        // The stroke is radius wide and drawn at half of it, so the ring covers everything from
        // the center out to radius.
        float
            strokeRadiuo = 0.5f * huePaint.getStrokeWidth(),
            hueRadius = center - strokeRadiuo;
        // Moves the origin to the ring center plus a 40 px margin. onMeasure's extra 160 covers
        // this margin, the 80 px gap before the bar and a 40 px margin after it.
        c.translate(center + 40, center + 40);
        c.drawOval(new RectF(-hueRadius, -hueRadius, hueRadius, hueRadius), shadowPaint);
        c.drawOval(new RectF(-hueRadius, -hueRadius, hueRadius, hueRadius), huePaint);
        float rectX = selectorX - 5.0f, rectY = selectorY - 5.0f;
        // draw the selector rectangles
        c.drawRect(new RectF(rectX, rectY, selectorX + 3.0f, selectorY + 3.0f), whiteStrokePaint);
        c.drawRect(new RectF(rectX + 1, rectY + 1, selectorX + 4.0f, selectorY + 4.0f), blackStrokePaint);
        // draw the value bar and its selector
        c.drawRect(new RectF(center + 80, -center, center + barWidth + 80, center), valueBarPaint);
        rectX = center - 4 + 80;
        rectY = valueSliderY - 4.0f;
        c.drawRect(new RectF(rectX, rectY, center + barWidth + 80 + 2, valueSliderY + 2.0f), whiteStrokePaint);
        rectX++; rectY++;
        c.drawRect(new RectF(rectX, rectY, center + barWidth + 80 + 3, valueSliderY + 3.0f), blackStrokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested specs are ignored; the size depends only on density.
        setMeasuredDimension(2 * center + 160 + barWidth, 2 * centerY + 160);
    }

    /**
     * Linear blend of two channels, t in [0,1]. For a=0, b=255, t=0.5 this gives 128.
     */
    private static int interpolate(int a, int b, float t) { return a + Math.round(t * (b - a)); }

    @Override public boolean onTouchEvent(MotionEvent evt) {
        // convert to be relative to the center of the view
        float x = evt.getX() - center - 40, y = evt.getY() - centerY - 40;
        switch(evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // check whether the point is close enough of the hue ring to count
                if (x*x + y*y < radius*radius) {
                    draggingHue = true;
                    draggingValue = false;
                }
                else
                    // check whether the point is close enough of the value bar
                    if (x > (radius + 80) && x < (radius + barWidth + 160)
                        && -radius < y && radius > y) {
                        draggingHue = false;
                        draggingValue = true;
                    }
                    else draggingHue = draggingValue = false;
                break;
            case MotionEvent.ACTION_UP:
                draggingHue = draggingValue = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Kept because hsv is replaced by a new array below, yet the old value is still
                // needed.
                float[] hsv0 = hsv; // old color

                if (draggingHue) {
                    draggingValue = false;
                    // computes the angle of the touch point relative to the hue ring,
                    // normalizes it and use it as new hue
                    float angle = (float)Math.atan2(y, x) / 6.283185f;
                    if (angle < 0.0f) angle = angle + 1.0f;
                    int color;
                    float[] hsvColor = new float[3];
                    if (angle <= 0.0f)
                        color = colors[0]; // angle is 0
                    else {
                        if (angle >= 1.0f) // angle is 360
                            color = colors[colors.length - 1];
                        else { // angle belongs to [0, 360]
                            // compute the two colors rounding the given angle
                            // and interpolate the new color
                            angle *= (colors.length - 1);
                            float t = angle - (int)angle;
                            int index = (int)angle;
                            int color0 = colors[index];
                            int color1 = colors[index + 1];
                            int a0 = Color.alpha(color0), r0 = Color.red(color0),
                                    g0 = Color.green(color0), b0 = Color.blue(color0),
                                    a1 = Color.alpha(color1), r1 = Color.red(color1),
                                    g1 = Color.green(color1), b1 = Color.blue(color1);
                            color = Color.argb(interpolate(a0, a1, t), interpolate(r0, r1, t),
                                    interpolate(g0, g1, t), interpolate(b0, b1, t));
                        }
                    }
                    Color.colorToHSV(color, hsvColor);
                    // compute saturation
                    float module2 = x*x + y*y;
                    // Inside the disc, saturation is distance / radius. Outside, the selector is
                    // clamped to the rim at full saturation.
                    if (module2 < radius*radius) {
                        // if the touch point lies inside the ring
                        // saturation in function of the point distance from center
                        // and set pointer in the given point
                        selectorX = x;
                        selectorY = y;
                        hsvColor[1] = (float)(Math.sqrt(selectorX*selectorX + selectorY*selectorY) / radius);
                    } else {
                        // if the point lies outside the ring, the saturation
                        // is set to max value and
                        // adjust the point onto the ring boundary
                        double module = Math.sqrt(module2);
                        selectorX = (float)(x / module * radius);
                        selectorY = (float)(y / module * radius);
                        hsvColor[1] = 1.0f;
                    }
                    // value remains unchanged
                    hsvColor[2] = hsv0[2];
                    // update the gradient color of the value color bar
                    updateValueBarShader(hsvColor);
                    // notify the listener of the selected color
                    callback.onColorChanged(hsvColor);
                    // The listener receives the same array that becomes the current color.
                    hsv = hsvColor;
                }
                // if the point is on the value bar, computes value and adjusts value pointer
                else if (draggingValue) {
                    draggingHue = false;
                    if (-radius < y && radius > y)
                        valueSliderY = y; // point on the bar
                    else
                        if (y >= radius) // below the bar
                            valueSliderY = radius;
                        else if (y <= -radius) // above the bar
                            valueSliderY = -radius;
                    // computes value
                    hsv[2] = 1.0f - (float)(valueSliderY + radius) / (float)radius / 2.0f;
                    // Updates ring gradient color
                    updateRingShaders(hsv);
                    // notify the listener of the selected color
                    callback.onColorChanged(hsv);
                }
                invalidate();
                break;
        }
        // Consuming every event keeps MOVE and UP events coming after DOWN.
        return true;
    }
}
