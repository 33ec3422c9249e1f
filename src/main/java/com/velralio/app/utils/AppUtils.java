/*
 * Static helpers for time strings, the soft keyboard, media duration and displayed size, toolbar
 * titles, ids, rotation angles, email checks and dp sizes. They keep no fields; the only shared
 * state is the preference counter that nextUniqueId reads and rewrites on each call.
 * centerToolbarTitle chains getToolbarTitleView and balanceTextPadding, and its padding lands only
 * at the next pre-draw, once layout has set the title's left offset.
 */
package com.velralio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.db.PrefsHelper;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.movies.data.models.Clip;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class AppUtils {

    public static String formatDuration(long millis) {
        // Rounds up only when the fraction of a second exceeds 700 ms; exactly 700 stays down.
        boolean addOneSecond = millis % 1000 > 700;
        long seconds = millis / 1000;

        // Carry before splitting: 59,800 ms gives 59 s plus a round-up, which reaches 60, so
        // seconds becomes 60 and the result is "01:00" rather than "00:60". Minutes never wrap
        // into hours.
        if ((seconds % 60 + (addOneSecond ? 1 : 0)) == 60) {
            seconds++;
            addOneSecond = false;
        }

        long minutes = seconds / 60;
        seconds = seconds % 60;

        seconds += addOneSecond ? 1 : 0;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
     * shown can hide it; a null view does nothing.
     */
    public static void showKeyboard(Context context, View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Only the view's window token is used; a null view does nothing.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Method to retrieve the media file duration
     * @param path the media path to check
     * @return the duration of the given media file in milliseconds
     */
    public static int getVideoDuration(String path) {
        final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(path);
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing metadata or the literal "null" falls back to 5000 ms; a non-numeric value
            // throws NumberFormatException, which is an IllegalArgumentException, so it reaches
            // the same fallback.
            return (!TextUtils.isEmpty(duration) && !duration.equals("null")) ? Integer.valueOf(duration) : 5000;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 5000;
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the size as displayed, swapping axes for quarter-turn rotations, or Point(0,0) on
     * any failure, a null mediaType included. Only the exact string "VIDEO" reads video metadata;
     * anything else is decoded as an image.
     */
    public static Point getMediaSize(String path, String mediaType) {

        try{
            if(mediaType.equals("VIDEO")) {

                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                metaRetriever.setDataSource(path);
                int widthValue = 0;
                int heightValue = 0;

                String width = metaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = metaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                try {
                    String orientation = metaRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                    // A 1920x1080 stream tagged 90 gives Point(1080, 1920); a missing rotation
                    // makes the switch on null throw, and the catch below falls back to the
                    // unswapped size.
                    switch (orientation) {
                        case "0":
                        case "180":
                            widthValue = Integer.valueOf(width);
                            heightValue = Integer.valueOf(height);
                            break;
                        case "90":
                        case "270":
                            widthValue = Integer.valueOf(height);
                            heightValue = Integer.valueOf(width);
                            break;
                        default:
                            widthValue = Integer.valueOf(width);
                            heightValue = Integer.valueOf(height);
                            break;
                    }
                } catch (Exception e) {
                    // An unparsable width or height throws here too, ending in Point(0,0) from the
                    // outer catch.
                    widthValue = Integer.valueOf(width);
                    heightValue = Integer.valueOf(height);
                }
                return new Point(widthValue, heightValue);
                } finally {
                    metaRetriever.release();
                }
            }else{

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode fills outWidth and outHeight without loading pixels.
                options.inJustDecodeBounds = true;

                File f = new File(path);
                ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
                int orientation =  exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                BitmapFactory.decodeFile(path, options);
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return new Point(options.outHeight, options.outWidth);

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return new Point(options.outWidth, options.outHeight);

                    default:
                        return new Point(options.outWidth, options.outHeight);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            return new Point(0,0);
        }
    }

    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Centres the title on the screen instead of in the space after the navigation icon. Example:
     * screen 1080 px and title left 56 px give a 1080 px view spanning 56..1136 with 112 px right
     * padding, so its text area is 56..1024, centred at 540.
     */
    public static void centerToolbarTitle(Context context, Toolbar toolbar) {
        TextView titleTextView = getToolbarTitleView(context, toolbar);
        if (titleTextView == null) {
            return;
        }
        toolbar.removeView(titleTextView);
        toolbar.addView(titleTextView, 0);
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.width = getScreenSize(context).x;
        titleTextView.setLayoutParams(layoutParams);
        titleTextView.setGravity(Gravity.CENTER);
        balanceTextPadding(titleTextView);
    }

    /**
     * Sets the toolbar background even when the lookup fails. A null field value makes
     * setTextColor throw, which is caught, so callers must handle a null return.
     */
    private static TextView getToolbarTitleView(Context context, Toolbar toolbar) {
        TextView textView = null;
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.app_color));
        try {
            // The toolbar does not expose its title view, so it is read by reflection
            Field titleTextViewField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleTextViewField.setAccessible(true);
            textView = (TextView) titleTextViewField.get(toolbar);
            textView.setTextColor(context.getResources().getColor(android.R.color.white));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textView;
    }

    /**
     * getLeft is only valid after layout, so the padding is set at the first pre-draw and the
     * listener then removes itself to run once; the other padding sides become zero.
     */
    public static void balanceTextPadding(TextView textView) {
        textView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        textView.setPadding(0, 0, textView.getLeft() * 2, 0);
                        textView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * The viewer must read the list back from the "clips" extra.
     */
    public static void startMediaViewer(Context context, ArrayList<Clip> clips) {
        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra("clips", clips);
        context.startActivity(intent);
    }

    // Current time followed by a rolling counter stored in preferences
    public static long nextUniqueId(Context context)
    {
        StringBuilder uniqueId = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        long value = PrefsHelper.getPrefs(context).getLong("com.vquick.index", 0);
        value = value + 1;
        // The counter runs 1 to 90000, then wraps to 1.
        if(value > 90000){
            value = 1;
        }

        PrefsHelper.getPrefs(context).edit().putLong("com.vquick.index", value).apply();
        // Joined as text, not added: time T and counter 7 give the digits of T followed by 7,
        // parsed back into a long.
        uniqueId.append(value);
        return Long.valueOf(uniqueId.toString());
    }

    /**
     * Example: 270 clockwise by 90 gives 0; 0 anticlockwise by 90 gives 270. Adding 360 keeps the
     * anticlockwise result non-negative while degrees is at most currentRotation + 360.
     */
    public static int rotateDegrees(int degrees, int currentRotation, boolean clockwise) {
        if (clockwise) {
            currentRotation = (currentRotation + degrees) % 360;    // clockwise
        } else {
            currentRotation = (currentRotation - degrees + 360) % 360;  //anti clockwise
        }
        return currentRotation;
    }

    /**
     * A null address throws rather than returning false.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The cast truncates: 3 dp at density 1.5 gives 4 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Truncates to whole seconds and drops hours: 3,725,000 ms gives "02:05".
     */
    public static String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;

        return (minutes == 0 ? "00" : minutes < 10 ? String.valueOf("0" + minutes) : String.valueOf(minutes)) + ":" +
                (seconds == 0 ? "00" : seconds < 10 ? String.valueOf("0" + seconds) : String.valueOf(seconds));
    }
}
