/*
 * Builds one page of the text editor's style pager, chosen by the tab_num argument: 1 is a color
 * picker, 2 a font list, 3 a time-range trimmer, and 4 the shape transparency, fill, border color
 * and border size controls. Each control reports to the host TextEditActivity, which also supplies
 * the starting values and must be the hosting activity. On the time page, touching the trimmer
 * shows a floating label with the selected seconds, placed over the middle of the range.
 * Destroying any page removes the trim directory's files.
 */
package com.velralio.clipeditor.textstyle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.clipeditor.activities.TextEditActivity;
import com.velralio.clipeditor.trim.TrimView;
import com.velralio.clipeditor.widgets.ColorPickerView;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.movies.data.models.CapturedData;

import java.io.File;
import java.util.Locale;

public final class TextStyleFragment extends Fragment implements View.OnTouchListener {

    /**
     * 1-based page number read from the arguments in onCreate; values outside 1 to 4 produce no
     * view.
     */
    private int tabIndex;
    private TrimView trimView;
    private TextView durationText;
    private TextEditActivity editActivity;
    /**
     * Exposed for the host; assigned only when page 4 is built and null on the other pages.
     */
    public SeekBar borderSizeBar;

    /**
     * Passes the index through arguments so it is still there when the system re-creates the
     * fragment.
     */
    public static TextStyleFragment newInstance(int tabIndex) {
        TextStyleFragment fragment = new TextStyleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_num", tabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabIndex = getArguments().getInt("tab_num");
        // The cast fails unless the host is a TextEditActivity, and onCreateView depends on this
        // reference.
        editActivity = (TextEditActivity) getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null for an unknown index, so that page has no content.
        View view = null;
        switch (tabIndex) {
            case 1:
                view = inflater.inflate(R.layout.fragment_pager_color, container, false);
                ColorPickerView colorPickerView = view.findViewById(R.id.color_picker);
                colorPickerView.setCallback(editActivity);
                colorPickerView.setDefaultColor(editActivity.tvInput.getCurrentTextColor());
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_pager_font, container, false);
                RecyclerView fontRecyclerView = view.findViewById(R.id.font_list);
                fontRecyclerView.setHasFixedSize(true);
                fontRecyclerView.setAdapter(editActivity.fontAdapter);
                fontRecyclerView.setLayoutManager(new LinearLayoutManager(editActivity));
                break;

            case 3:
                view = inflater.inflate(R.layout.fragment_pager_time_interval, container, false);
                TextView end = view.findViewById(R.id.txt_right_border);
                // The end label is the duration divided by 1000, plus one, in two digits; a
                // duration of 7500 shows 08.
                end.setText(String.format(Locale.US, "%02d", (editActivity.duration / 1000) + 1));
                durationText = view.findViewById(R.id.text_duration);
                // Hidden until the trimmer is touched, when onTouch shows it.
                durationText.setVisibility(View.INVISIBLE);
                trimView = view.findViewById(R.id.text_editor_trimView);
                String selectedVideoPath = CapturedData.getInstance().getCapturedDataPath();
                trimView.initialize(editActivity.duration, Uri.parse(selectedVideoPath), CapturedData.getInstance().isVideo(), 20 * 1000);
                // The initial selection comes from the activity's startTime and endTime, applied
                // after initialize.
                trimView.setSelectedMinValue(editActivity.startTime);
                trimView.setSelectedMaxValue(editActivity.endTime);
                trimView.setOnRangeSeekBarChangeListener(editActivity);
                // Touches drive the floating label, and onTouch returns false, so the trimmer
                // still handles them itself.
                trimView.setOnTouchListener(this);
                break;

            case 4:
                view = inflater.inflate(R.layout.fragment_pager_shape, container, false);
                SeekBar transparencySeekBar = view.findViewById(R.id.sb_transparency);
                // Transparency starts at the fill color's alpha, in the 0 to 255 range.
                transparencySeekBar.setProgress(Color.alpha(editActivity.fillColor));
                transparencySeekBar.setOnSeekBarChangeListener(editActivity);

                SeekBar fillColorSeekBar = view.findViewById(R.id.sb_fill_color);
                // The thumb position is found by matching the color from getFillColor() against
                // the color_picker strip.
                fillColorSeekBar.setProgress(indexOfColor(fillColorSeekBar.getMax(), editActivity
                        .getFillColor()));
                // SRC_ATOP tints only the thumb's drawn pixels, so its shape is kept while it
                // shows the current fill color.
                fillColorSeekBar.getThumb().setColorFilter(editActivity.getFillColor(),
                        PorterDuff.Mode.SRC_ATOP);
                fillColorSeekBar.setOnSeekBarChangeListener(editActivity);

                SeekBar borderColorSeekBar = view.findViewById(R.id.sb_border_color);
                borderColorSeekBar.setProgress(indexOfColor(borderColorSeekBar.getMax(), editActivity
                        .getBorderColor()));
                borderColorSeekBar.getThumb().setColorFilter(editActivity.getBorderColor(),
                        PorterDuff.Mode.SRC_ATOP);
                borderColorSeekBar.setOnSeekBarChangeListener(editActivity);


                borderSizeBar = view.findViewById(R.id.sb_border_size);
                borderSizeBar.setProgress(editActivity.borderSize);
                borderSizeBar.getThumb().setColorFilter(editActivity.getBorderColor(),
                        PorterDuff.Mode.SRC_ATOP);
                // The border size slider takes the border color on both its thumb and its
                // background.
                borderSizeBar.getBackground().setColorFilter(editActivity.getBorderColor(),
                        PorterDuff.Mode.SRC_ATOP);
                borderSizeBar.setOnSeekBarChangeListener(editActivity);

                break;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes each entry directly inside trimDir and then the directory itself, ignoring the
        // results.
        String filePath = MediaPaths.trimDir;
        File dir = new File(filePath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    /**
     * On DOWN the label is refreshed and grown over 300 ms, on MOVE its text and position follow
     * the selection, and on UP it shrinks away. Returning false lets the trimmer also receive the
     * event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                updateDurationLabel();
                durationText.setVisibility(View.VISIBLE);
                // The pivot is the label's horizontal center and bottom edge, so it grows upward
                // from its anchor point.
                ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation
                        .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setFillAfter(true);
                animation.setDuration(300);
                // Cubic ease-in: halfway through the 300 ms the scale is 0.125.
                animation.setInterpolator((t) -> t * t * t);
                durationText.startAnimation(animation);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                updateDurationLabel();
                break;

            case MotionEvent.ACTION_UP: {
                ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation
                                .RELATIVE_TO_SELF, 1.0f);
                animation.setFillAfter(true);
                animation.setDuration(300);
                // AnticipateInterpolator briefly moves the scale back the other way before
                // shrinking it.
                animation.setInterpolator(new AnticipateInterpolator());
                durationText.startAnimation(animation);
                durationText.setVisibility(View.INVISIBLE);
                break;
            }
        }
        return false;
    }

    /**
     * Samples the color_picker bitmap at size evenly spaced points along its middle row and
     * returns the first step whose pixel exactly equals colorToFind, alpha included; with no match
     * it returns 0. For a 600-pixel strip and size 100, step i is read at x = 6i.
     */
    private int indexOfColor(int size, final int colorToFind) {
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(editActivity, R
                .drawable.color_picker);
        Bitmap bitmap = drawable.getBitmap();
        final int x = bitmap.getWidth();
        final int y = bitmap.getHeight() / 2;
        for (int i = 0; i < size; i++) {
            // Multiplying before dividing keeps integer precision, and i below size keeps the
            // sample inside the bitmap.
            int pixel = bitmap.getPixel(i * x / size, y);
            if (pixel == colorToFind) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Labels the range in whole seconds plus one and centers the label over the selection's
     * midpoint. With a 1000-px trimmer, a total of 20000 and a selection of 4000 to 12000, the
     * text is 5 - 13 sec, the ends map to 200 and 600, the midpoint is 400, and a 100-px label
     * gets leftMargin 350.
     */
    private void updateDurationLabel() {
            int startVal = trimView.getSelectedMinValue();
            int endVal = trimView.getSelectedMaxValue();
            int wholeDuration = trimView.getAbsoluteMaxValue();
            durationText.setText(String.format(Locale.US, "%d - %d sec", (startVal / 1000) + 1, (endVal / 1000) + 1));

            // Maps each end of the selection to a pixel position along the trimmer, then halves
            // their sum to get the midpoint.
            int w = (trimView.getWidth() * startVal / wholeDuration) + (trimView.getWidth() *
                        endVal / wholeDuration);
            w /= 2;

            // Assumes the label sits in a FrameLayout; requestLayout makes the new margin take
            // effect.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) durationText.getLayoutParams();
            params.leftMargin = w - durationText.getWidth() / 2;
            durationText.requestLayout();
        }
}
