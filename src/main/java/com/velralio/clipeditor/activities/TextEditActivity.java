/*
 * Screen for adding a text overlay or editing one, with a text input and five styling tabs. Fonts,
 * the text colour, a fill colour, a border colour, the transparency and the border size all update
 * the input's look right away through applyFrameStyle and applyTextColor. The page at index 3
 * previews the captured image or video. While a video plays there, handler tasks show the text
 * frame at startTime and hide it at endTime. OK returns an EditorResult holding the text, style
 * and one time interval. Back asks for confirmation when anything changed.
 */
package com.velralio.clipeditor.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.utils.UiHelper;
import com.velralio.app.widgets.TabPagerAdapter;
import com.velralio.clipeditor.fonts.FontAdapter;
import com.velralio.clipeditor.models.EditorResult;
import com.velralio.clipeditor.textstyle.TextStyleFragment;
import com.velralio.clipeditor.trim.TrimView;
import com.velralio.clipeditor.widgets.ColorPickerView;
import com.velralio.clipeditor.widgets.KeyHandlerEditText;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.CapturedData;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener for its pager, toolbar, font clicks, layout changes, seek
 * bars, player, range bar, colour picker and key presses.
 */
public class TextEditActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener, Player.EventListener, TrimView.OnRangeSeekBarChangeListener, ColorPickerView.ColorChangeListener, KeyHandlerEditText.KeyPressListener {
    /**
     * Window, in milliseconds, in which the text is shown during the clip; endTime equal to
     * duration means "until the end".
     */
    public int startTime;
    public int endTime;
    /**
     * Set by every style, font, colour or range change. Typing alone does not set it; handleCancel
     * compares the text separately.
     */
    private boolean edited = false;
    /**
     * Read from the incoming result's visible flag and passed back unchanged in the result.
     */
    private boolean outlined;
    private int editorId;
    public int duration;
    /**
     * Root height at the previous layout pass; it starts at 0, so the first pass only records a
     * height.
     */
    private int lastHeight;
    public int borderSize;
    private int borderColor;
    public int fillColor;
    /**
     * Text at open time, or "" for a new overlay; handleCancel compares it, trimmed, with the
     * current text.
     */
    private String originalText;
    @BindView(R.id.root_view) FrameLayout rootLayout;
    @BindView(R.id.player) SimpleExoPlayerView exoPlayerView;
    @BindView(R.id.text_edit_main_img) ImageView mainImg;
    @BindView(R.id.text_input) public KeyHandlerEditText tvInput;
    @BindView(R.id.text_frame) FrameLayout textFrame;
    @BindView(R.id.top_panel) LinearLayout topPanel;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.tabs) TabLayout tabs;
    private SimpleExoPlayer player;
    private InputMethodManager inputMethodManager;
    public FontAdapter fontAdapter;
    /**
     * Bound to the looper of the thread that constructs the activity; runs the delayed show and
     * hide tasks for the text frame.
     */
    private Handler handler = new Handler();
    private Runnable hideFrameTask;
    private Runnable showFrameTask;

    /**
     * Each runnable is created once, so the same instance can later be cancelled with
     * removeCallbacks.
     */
    public TextEditActivity() {
        this.hideFrameTask = () -> {
            this.hideTextFrame();
        };
        this.showFrameTask = () -> {
            this.showTextFrame();
        };
    }

    private void hideTextFrame() {
        this.textFrame.setVisibility(View.GONE);
    }

    private void showTextFrame() {
        this.textFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);
        ButterKnife.bind(this);
        // Clip length in milliseconds; 0 when the extra is missing.
        this.duration = this.getIntent().getIntExtra("duration", 0);
        // Watches root height changes so the pager can be resized when the root shrinks.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.tvInput.setOnKeyPressListener(this);
        this.tvInput.requestFocus();
        this.mainImg.setVisibility(View.GONE);
        this.exoPlayerView.setVisibility(View.GONE);
        this.fontAdapter = new FontAdapter(this);
        List<Fragment> fragments = new ArrayList<>();

        // Five style pages. The icon loop below indexes a five-entry array by tab count, so the
        // two counts must stay equal.
        for(int page = 0; page < 5; ++page) {
            fragments.add(TextStyleFragment.newInstance(page));
        }

        this.tabs.setupWithViewPager(this.viewPager);
        this.viewPager.setAdapter(new TabPagerAdapter(this.getSupportFragmentManager(), fragments));
        this.viewPager.addOnPageChangeListener(this);
        int[] tabIcons = new int[]{R.drawable.text_editor_tab1, R.drawable.text_editor_tab2, R.drawable.text_editor_tab3, R.drawable.text_editor_tab4, R.drawable.text_editor_tab5};

        for(int tab = 0; tab < this.tabs.getTabCount(); ++tab) {
            this.tabs.getTabAt(tab).setIcon(tabIcons[tab]);
        }

        // Menu clicks arrive in onMenuItemClick, which handles only action_ok.
        this.toolbar.inflateMenu(R.menu.menu_text_edit);
        this.toolbar.setOnMenuItemClickListener(this);
        this.player = PlayerHelper.createSimplePlayer(this, true);
        this.exoPlayerView.setPlayer(this.player);
        this.exoPlayerView.setUseController(false);
        this.player.addListener(this);
        int defaultTextColor;
        EditorResult.TimeInterval interval;
        // A "text" extra means editing an existing overlay; without it, defaults for a new one are
        // set.
        if(this.getIntent().hasExtra("text")) {
            this.setTitle(R.string.text_edit_text);
            EditorResult result = this.getIntent().getParcelableExtra("text");
            this.editorId = result.id;
            this.outlined = result.visible;
            this.borderSize = result.borderWidth;
            this.borderColor = result.borderColor;
            this.fillColor = result.backgroundColor;
            this.fontAdapter.setSelectedFont(result.font);
            this.originalText = result.text;
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), result.font);
            this.tvInput.setText(this.originalText);
            this.tvInput.setTypeface(typeface);
            // Places the cursor after the last character.
            this.tvInput.setSelection(result.text.length());
            this.applyTextColor(result.textColor);
            // Only the first time interval of the incoming result is used.
            interval = result.timeIntervals.get(0);
            this.startTime = interval.start;
            this.endTime = interval.end;
        } else {
            this.setTitle(R.string.text_add_text);
            // The modulo keeps the value between 0 and 2147483646, so the int cast cannot turn it
            // negative.
            this.editorId = (int)(System.currentTimeMillis() % 2147483647L);
            this.outlined = false;
            this.originalText = "";
            String fontPath = FontAdapter.fontPaths[0];
            this.fontAdapter.setSelectedFont(fontPath);
            this.tvInput.setTypeface(Typeface.createFromAsset(this.getAssets(), fontPath));
            defaultTextColor = Color.rgb(255, 0, 0);
            this.applyTextColor(defaultTextColor);
            this.fillColor = Color.argb(153, 75, 187, 125);
            this.borderColor = Color.rgb(49, 177, 229);
            this.borderSize = 30;
            this.startTime = 0;
            this.endTime = this.duration;
        }
        // Runs after both branches so the frame shows the loaded or default colours and border.
        this.applyFrameStyle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending show and hide tasks are cancelled so they cannot touch views after the screen is
        // gone. The player is then released.
        this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.handler.removeCallbacks(this.hideFrameTask);
        this.handler.removeCallbacks(this.showFrameTask);
        this.player.removeListener(this);
        this.player.release();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.font) {
            this.edited = true;
            String fontPath = (String)view.getTag();
            this.fontAdapter.setSelectedFont(fontPath);
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), fontPath);
            this.tvInput.setTypeface(typeface);
        }

    }

    /**
     * The player starts loading only after page 3 prepares a video. For example, startTime 2000,
     * endTime 5000 and duration 10000 hide the frame, show it 2 s later and hide it again 5 s
     * after loading starts. Delays count from the load event, not from the playback position.
     * Earlier tasks are removed first so repeated loads do not stack.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        if(isLoading) {
            this.handler.removeCallbacks(this.hideFrameTask);
            this.handler.removeCallbacks(this.showFrameTask);
            this.textFrame.setVisibility(View.GONE);
            // Show the text only within its selected time range during preview
            this.handler.postDelayed(this.showFrameTask, (long)this.startTime);
            // When the range runs to the end of the clip, no hide task is posted and the text
            // stays visible.
            if(this.duration != this.endTime) {
                this.handler.postDelayed(this.hideFrameTask, (long)this.endTime);
            }

            this.exoPlayerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the new range and restarts playback from position 0 so the preview begins again.
     */
    @Override
    public final void onRangeSeeking(int start, int end) {
        this.startTime = start;
        this.endTime = end;
        this.player.seekTo(0L);
        this.edited = true;
    }

    /**
     * The final range is handled exactly like an in-progress change.
     */
    @Override
    public final void onRangeSeeked(int start, int end) {
        this.onRangeSeeking(start, end);
    }

    /**
     * Colour from the HSV picker, applied to both the text and the hint.
     */
    @Override
    public final void onColorChanged(float[] hsv) {
        int color = Color.HSVToColor(hsv);
        this.applyTextColor(color);
        this.edited = true;
    }

    /**
     * OK with blank or whitespace-only text closes without setting a result. Otherwise the
     * untrimmed text is returned under "text".
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.action_ok) {
            EditorResult result;
            Intent data;
            if(this.tvInput.getText().toString().trim().isEmpty()) {
                this.finish();
            } else {
                ArrayList<EditorResult.TimeInterval> intervals = new ArrayList<>(1);
                intervals.add(new EditorResult.TimeInterval(this.startTime, this.endTime));
                // The returned text colour is read back from the input, which holds the value last
                // set by applyTextColor.
                result = new EditorResult(this.editorId, this.outlined, this.tvInput.getText().toString(), this.fontAdapter.selectedFont, this.tvInput.getCurrentTextColor(), this.borderSize, this.borderColor, this.fillColor, intervals);
                data = new Intent();
                data.putExtra("text", result);
                this.setResult(RESULT_OK, data);
                this.finish();
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onKeyPress(KeyEvent event) {
        // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP. A back release seen by the text
        // field goes to the same confirmation as onBackPressed.
        if(event.getKeyCode() == 4 && event.getAction() == 1) {
            this.handleCancel();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        this.handleCancel();
    }

    /**
     * For example, a drop from 1800 to 1000 sets the pager to 800 and the top panel to 1800 - 800
     * = 1000. A drop of 200 or less, or any growth, only records the new height.
     */
    @Override
    public void onGlobalLayout() {
        int height = this.rootLayout.getHeight();
        LinearLayout.LayoutParams pagerParams;
        // Root shrank noticeably (keyboard shown): give the freed space to the pager
        if(height < this.lastHeight - 200) {
            pagerParams = (LinearLayout.LayoutParams)this.viewPager.getLayoutParams();
            pagerParams.height = this.lastHeight - height;
            this.viewPager.requestLayout();
            LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)this.topPanel.getLayoutParams();
            panelParams.height = this.lastHeight - pagerParams.height;
            this.topPanel.requestLayout();
        }

        this.lastHeight = height;
    }

    /**
     * Page 0 re-enables the input and shows the keyboard. Pages 1, 2 and 4 disable it and hide the
     * keyboard. Every page except 3 ends any running preview.
     */
    @Override
    public void onPageSelected(int position) {
        View focused;
        switch(position) {
            case 0:
                this.tvInput.setEnabled(true);
                this.tvInput.requestFocus();
                focused = this.getCurrentFocus();
                if(focused != null) {
                    this.inputMethodManager.showSoftInput(focused, 0);
                }

                this.stopPreview();
                break;
            case 1:
                this.tvInput.setEnabled(false);
                this.hideKeyboard();
                this.stopPreview();
                break;
            case 2:
                this.tvInput.setEnabled(false);
                this.hideKeyboard();
                this.stopPreview();
                // The font list renders each font with the current text, so it is refreshed
                // whenever its page opens.
                this.fontAdapter.sampleText = this.tvInput.getText().toString();
                this.fontAdapter.notifyDataSetChanged();
                break;
            case 3:
                this.tvInput.setEnabled(false);
                this.hideKeyboard();
                // A captured still is shown directly. A video is prepared and played, and its
                // loading event then schedules the text frame.
                if(!CapturedData.getInstance().isVideo()) {
                    Bitmap captured = CapturedData.getInstance().getCapturedData();
                    this.mainImg.setImageBitmap(captured);
                    this.mainImg.setVisibility(View.VISIBLE);
                } else {
                    MediaSource source = PlayerHelper.createMediaSource(this, Uri.parse(CapturedData.getInstance().getCapturedDataPath()), true, false);
                    this.player.prepare(source);
                    this.player.setPlayWhenReady(true);
                }
                break;
            case 4:
                this.tvInput.setEnabled(false);
                this.hideKeyboard();
                this.stopPreview();
                break;
            default:
                break;
        }

    }

    /**
     * Only changes made by the user are handled, and each one marks the screen as edited.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if(fromUser) {
            this.edited = true;
            int alpha;
            int x;
            switch(bar.getId()) {
                case R.id.sb_border_color:
                    // Pick the color under the thumb from the seek bar's gradient background
                    x = bar.getWidth() * progress / bar.getMax();
                    if(x < 0 || x >= bar.getWidth()) {
                        return;
                    }

                    // The bar's background drawable is copied to a bitmap on every move so the
                    // colour under the thumb can be read.
                    Bitmap borderGradient = MediaUtils.drawableToBitmap(bar.getBackground());
                    int borderPixel = borderGradient.getPixel(x, bar.getHeight() / 2);
                    bar.getThumb().setColorFilter(borderPixel, PorterDuff.Mode.SRC_ATOP);
                    TabPagerAdapter adapter = (TabPagerAdapter)this.viewPager.getAdapter();
                    // The border size bar on page index 4 is tinted to match the chosen border
                    // colour.
                    TextStyleFragment styleFragment = (TextStyleFragment)adapter.getItem(4);
                    styleFragment.borderSizeBar.getThumb().setColorFilter(borderPixel, PorterDuff.Mode.SRC_ATOP);
                    styleFragment.borderSizeBar.getBackground().setColorFilter(borderPixel, PorterDuff.Mode.SRC_ATOP);
                    // Only the RGB of the sampled pixel is taken; the alpha stays, since the
                    // transparency bar controls it.
                    alpha = Color.alpha(this.borderColor);
                    this.borderColor = Color.argb(alpha, Color.red(borderPixel), Color.green(borderPixel), Color.blue(borderPixel));
                    this.applyFrameStyle();
                    break;
                case R.id.sb_transparency:
                    // The progress goes straight into the alpha channel of both the border and
                    // fill colours, so this bar works on the 0–255 alpha scale.
                    this.borderColor = Color.argb(progress, Color.red(this.borderColor), Color.green(this.borderColor), Color.blue(this.borderColor));
                    this.fillColor = Color.argb(progress, Color.red(this.fillColor), Color.green(this.fillColor), Color.blue(this.fillColor));
                    this.applyFrameStyle();
                    break;
                case R.id.sb_fill_color:
                    x = bar.getWidth() * progress / bar.getMax();
                    if(x < 0 || x >= bar.getWidth()) {
                        return;
                    }

                    Bitmap fillGradient = MediaUtils.drawableToBitmap(bar.getBackground());
                    int fillPixel = fillGradient.getPixel(x, bar.getHeight() / 2);
                    bar.getThumb().setColorFilter(fillPixel, PorterDuff.Mode.SRC_ATOP);
                    alpha = Color.alpha(this.fillColor);
                    this.fillColor = Color.argb(alpha, Color.red(fillPixel), Color.green(fillPixel), Color.blue(fillPixel));
                    this.applyFrameStyle();
                    break;
                case R.id.sb_border_size:
                    this.borderSize = progress;
                    this.applyFrameStyle();
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
    }

    /**
     * Asks for confirmation when a style was changed or the trimmed text differs from the trimmed
     * original. Only the positive button closes the screen; otherwise it closes at once.
     */
    private void handleCancel() {
        if(this.edited || !this.tvInput.getText().toString().trim().equals(this.originalText.trim())) {
            UiHelper.showTwoButtonDialog(this.getString(R.string.title_cancel_editing), this.getString(R.string.message_cancel_editing), this.getString(R.string.yes), this.getString(R.string.no), this, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        TextEditActivity.this.finish();
                    }

                }
            });
        } else {
            this.finish();
        }

    }

    /**
     * Stops playback, cancels the pending show and hide tasks and forces the text frame visible
     * again for editing.
     */
    private void stopPreview() {
        this.exoPlayerView.setVisibility(View.GONE);
        this.mainImg.setVisibility(View.GONE);
        this.player.stop();
        this.handler.removeCallbacks(this.hideFrameTask);
        this.handler.removeCallbacks(this.showFrameTask);
        this.textFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The fill colour goes behind the text itself. The border is drawn as a stroked rectangle on
     * the surrounding frame. The stroke is centred on the frame's edge, so a padding of half the
     * width, 15 for a size of 30, keeps the input clear of the inner half.
     */
    private void applyFrameStyle() {
        ShapeDrawable fill = new ShapeDrawable(new RectShape());
        fill.getPaint().setColor(this.fillColor);
        ShapeDrawable border = new ShapeDrawable(new RectShape());
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth((float)this.borderSize);
        border.getPaint().setColor(this.borderColor);
        this.tvInput.setBackground(fill);
        this.textFrame.setBackground(border);
        int padding = this.borderSize / 2;
        this.textFrame.setPadding(padding, padding, padding, padding);
    }

    private void hideKeyboard() {
        View focused = this.getCurrentFocus();
        if(focused != null) {
            this.inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

    }

    private void applyTextColor(int color) {
        this.tvInput.setTextColor(color);
        this.tvInput.setHintTextColor(color);
    }

    /**
     * Returns the fill colour with its alpha forced to 255.
     */
    public final int getFillColor() {
        int color = Color.rgb(Color.red(this.fillColor), Color.green(this.fillColor), Color.blue(this.fillColor));
        return color;
    }

    /**
     * Returns the border colour with its alpha forced to 255.
     */
    public final int getBorderColor() {
        int color = Color.rgb(Color.red(this.borderColor), Color.green(this.borderColor), Color.blue(this.borderColor));
        return color;
    }
}
