/*
 * Hosts the editor for one captured photo or video held in the shared CapturedData singleton: it
 * previews the media, lets the user draw, place stickers and timed texts, choose a filter, trim
 * and add music, then turns those edits into ffmpeg commands. Edits live in three places that
 * every export path reads back: the DrawingView's paths, the child views of smileLayout, and
 * textResults, whose entries share ids with their TextViews. Export work runs on a single-thread
 * executor. It renders overlays to PNG files and builds a filter_complex command string. It then
 * either runs that command through executeCommand, with the callback in runFFmpegCommand deciding
 * what happens on success, or hands an FFMpegExecuteConf to EditPhotoVideoService and finishes.
 * Fields such as outputPath, soundParams, fromFilmCreator and the CapturedData paths are written
 * by one step and read by later ones, so the order of calls inside each export path matters.
 */
package com.velralio.clipeditor.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor.ProcessCallback;
import com.velralio.app.data.network.ImageRequestManager;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.ParabolicInterpolator;
import com.velralio.app.utils.ShareUtil;
import com.velralio.app.utils.UiHelper;
import com.velralio.camera.CameraFragment;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.DragTouchListener;
import com.velralio.clipeditor.drawing.DrawPath;
import com.velralio.clipeditor.drawing.DrawingListener;
import com.velralio.clipeditor.drawing.DrawingView;
import com.velralio.clipeditor.drawing.EmoticonsPanel;
import com.velralio.clipeditor.drawing.FilterImageView;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.drawing.VideoGLView;
import com.velralio.clipeditor.emoticons_stickers.fragments.EmoticonsFragment;
import com.velralio.clipeditor.emoticons_stickers.listeners.StickerListener;
import com.velralio.clipeditor.models.ClipPreview;
import com.velralio.clipeditor.models.EditorResult;
import com.velralio.clipeditor.models.LabeledTimeIntervals;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.clipeditor.trim.TrimActivityImage;
import com.velralio.clipeditor.trim.TrimActivityVideo;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.db.ClipsEnum;
import com.velralio.db.FlagUtils;
import com.velralio.db.LocalContentStore;
import com.velralio.db.PreferenceStore;
import com.velralio.db.PrefsHelper;
import com.velralio.media.data.models.ClipFFMpegParams;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.media.data.models.Music;
import com.velralio.media.playback.FfmpegCommands;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.helpers.VerticalSeekBar;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ClipEditorActivity extends BaseActivity {

    private final int overlayMargin = 25;
    private final int stickerPadding = 80;
    /**
     * 1001 is both the trim screen's request code and the code runFFmpegCommand's callback treats
     * as a finished video save, so onActivityResult and the ffmpeg callback each branch on the
     * same value.
     */
    private final int trimRequestCode = 1001;
    private final int noneId = -1;
    private final int facebookRequestCode = 1004;
    private final int youtubeRequestCode = 1005;
    private final int createVideoRequestCode = 1001;
    private final int changeLogoRequestCode = 1002;
    private final int imageVideoRequestCode = 1003;
    private final int editTextRequestCode = 2001;

    /**
     * Backing bitmap handed to the DrawingView; initEditor always ends up assigning a fresh
     * 150x150 ARGB_8888 bitmap before addDrawingView, whatever the media type.
     */
    private Bitmap drawingBitmap;
    private DrawingView drawingView;

    private ImageView paintButton, voiceButton, textButton;

    // for video editing
    private VideoGLView videoView;
    // for image editing
    private FilterImageView filterImageView;

    public boolean textAdded;
    /**
     * paintMode and textAdded are switched by the tool buttons and by onActivityResult; paint is
     * the tool selected when the screen opens.
     */
    public boolean paintMode = true;
    public boolean textMoved = false;
    public Matrix touchMatrix = new Matrix();

    private RelativeLayout drawingPanel;

    private Animation fadeIn, fadeOut;

    /**
     * Filled by FrameExtractTask on a background thread with up to 20 frames spaced evenly over
     * the video.
     */
    private List<Bitmap> frames = new ArrayList<>();

    /**
     * One EditorResult per text view in smileLayout, matched by id. Export uses these ids to give
     * each text its own timed overlay, the polling loops fade each text by its first time
     * interval, and removeSticker and onStickerDrag remove entries together with their views.
     */
    private List<EditorResult> textResults = new ArrayList<>();

    /**
     * Written by buildTrimCommand and buildVideoCommand from the rotation check: either -1:480 or
     * 480:-1, which fixes one side at 480 and lets ffmpeg derive the other from the aspect ratio.
     */
    private String scaleParam = "";

    /**
     * Reset to an empty string in onCreate; it is passed on to TextEditActivity only for images
     * and only when not empty.
     */
    private String imagePath = "";

    /**
     * savingToDevice is set by saveToDevice and cleared after a successful gallery save; while set
     * it keeps exportWithOverlays off the film-creator output and direct-run branch.
     * exportFromGallery is set when adding to a film and keeps exportWithOverlays off its chat
     * branch until that method clears it.
     */
    private boolean savingToDevice = false, exportFromGallery = false;

    private String audioTitle = "";

    private CompositeDisposable disposables;

    private EmoticonsPanel emoticonsPanel;

    /**
     * Set by initEditor: the camera preview size for videos, otherwise the screen size; image
     * exports render the composite at this size.
     */
    private int outputWidth, outputHeight;

    /**
     * Trim bounds in milliseconds of the media timeline. They start at 0 and the full duration and
     * are replaced when the trim screen returns; every playback loop, seek and ffmpeg -ss/-t value
     * is derived from them.
     */
    int videoStart, videoEnd;

    /**
     * Index of the chosen filter: passed to the preview views and mapped by getFilterCommand to an
     * ffmpeg filter string.
     */
    private int filterIndex;

    /**
     * Stroke color handed to a new DrawingView; applyColor replaces it with the color sampled from
     * the picker.
     */
    private int color = -65536;

    /**
     * Only changes for images; it moves by one per swipe in direction 3 or 4 and returns to 0
     * whenever it reaches 5 or -5.
     */
    private int swipeCounter = 0;

    /**
     * The six tool button ids in onCreate's order; highlightToolButton dims every one except the
     * selected id.
     */
    private int[] toolIds = new int[6];

    /**
     * Created only for videos, so a null value marks image editing; getPlaybackDuration and the
     * polling choice in onResume both depend on that.
     */
    MediaPlayer mediaPlayer = null;

    private DisplayMetrics displayMetrics;

    private View undoRedoLayout, colorPickerLayout, filterScroll, emojiconsField;

    private RelativeLayout smileLayout;

    private View recycleLayout;
    private ImageView recycleButton;
    private View toolbar;

    private EditText editText;

    /**
     * Destination of the current ffmpeg run. buildOverlayOutputs, copyToGallery,
     * exportWithOverlays, exportInBackground and runSoundCommand all rewrite it, and command
     * builders embed its value at build time, so it must be set before a command string is
     * assembled.
     */
    private String outputPath;
    private EditorResult lastTextResult;

    /**
     * selectedTextId is the tag of the text last tapped; editingTextId is that text's id while
     * TextEditActivity edits it, or -1 when a new text is added from the toolbar, so the returned
     * result either replaces the old view or is added alone.
     */
    private int selectedTextId;

    private int editingTextId;

    private SeekBar seekBar;
    private TextView durationText;

    private VerticalSeekBar colorSeekBar;
    private ImageView colorPickerImage;

    /**
     * Track picked in the music screen (result code 558); a non-null value makes hasMusic true and
     * is prepared in player for preview.
     */
    private Music music;

    /**
     * musicStart and musicEnd are milliseconds within the track; their difference is the music
     * length that the polling loops and the audio trim in buildAudioParams both use.
     */
    int musicStart;

    private int musicEnd;

    SimpleExoPlayer player;

    /**
     * clipHasSound comes from the music picker; false mutes the preview. hasMusic turns on the
     * second ffmpeg pass that mixes the track in.
     */
    private boolean clipHasSound;
    private boolean hasMusic;

    /**
     * Built by buildAudioParams and given a fresh output file by updateMusicOutputPath;
     * runSoundCommand reads it for the mixing pass after the video pass succeeds.
     */
    private ClipFFMpegParams soundParams;

    /**
     * Filled from the music picker's double extras.
     */
    private double audioVolume = 0.0;

    /**
     * Read from the same picker result; when that extra is missing the default is 1.0, even though
     * the field starts at 0.0 before any result.
     */
    private double videoVolume = 0.0;

    private boolean effectsOpen = false;

    /**
     * State of the previous drag event; a change from FILL to NONE means the sticker was released
     * over the trash and is removed.
     */
    private RECYCLE_STATE recycleState = RECYCLE_STATE.NONE;

    /**
     * Recomputed before each video export: true when paths holds more than the live path, when a
     * text was added, or when smileLayout has any child.
     */
    private boolean hasOverlay = false;

    /**
     * isMuted mirrors the preview volume set by setMute and is passed to SendToActivity and to the
     * film-creator result; the other flags record which caller opened the editor.
     */
    private boolean isMuted;
    private boolean hasText;
    private boolean fromChat;
    private boolean fromFilmCreator;
    private boolean isVideoMedia;
    /**
     * mediaPosition and clipId come from the film-creator intent (default -1) and are echoed back
     * unchanged in the result of a film-creator save.
     */
    private int mediaPosition;
    private int mediaDuration;
    private long clipId;

    /**
     * onStickerSelected loads the asset scaled to fit the shorter screen side and adds it as a
     * sticker; onClose restores the toolbar and hides the picker panel.
     */
    private StickerListener stickerListener = new StickerListener() {

        @Override
        public void onStickerSelected(String path) {
            addSticker(loadStickerBitmap(path, Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)));
        }

        @Override
        public void onClose() {
            toolbar.setVisibility(View.VISIBLE);
            emojiconsField.setVisibility(View.GONE);
        }
    };

    /**
     * Forwards swipe directions from the EmoticonsPanel to onSwipe.
     */
    private EmoticonsPanel.OnSwipeListener swipeListener = direction -> onSwipe(direction);

    /**
     * Empty implementation: the DrawingView gets a listener that relies on the interface's default
     * methods.
     */
    private DrawingListener drawingListener = new DrawingListener() {};

    /**
     * One dispatcher for every tappable view; an icon and its surrounding container usually share
     * a case so either tap acts the same.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnAddMusic:
                case R.id.lnAddMusic:
                    openMusicPicker();
                    return;

                case R.id.btnClose:
                case R.id.lnClose:
                    onBackPressed();
                    return;

                // Paint mode shows the color picker and undo/redo and hides the filter strip;
                // textAdded is cleared so the next text result sets it again.
                case R.id.btnPaint:
                case R.id.lnPaint:
                    effectsOpen = false;
                    paintMode = true;
                    colorPickerLayout.setVisibility(View.VISIBLE);
                    undoRedoLayout.setVisibility(View.VISIBLE);
                    filterScroll.setVisibility(View.GONE);
                    highlightToolButton(R.id.btnPaint);
                    textAdded = false;
                    return;

                // Redo removes the trailing live path, appends the most recently undone stroke,
                // then appends a new DrawPath built from currentPath and strokeColor so the list
                // again ends with a path for the next touch.
                case R.id.btnRedo: {
                    DrawingView drawing = drawingView;
                    if (drawing.redoStrokes.size() > 0) {
                        drawing.paths.remove(drawing.paths.size() - 1);
                        drawing.paths.add(drawing.redoStrokes.remove(drawing.redoStrokes.size() - 1));
                        drawing.paths.add(new DrawPath(drawing.currentPath, drawing.strokeColor));
                        drawing.invalidate();
                    }
                    return;
                }

                // editingTextId is -1 here, so when the text result arrives removeSticker finds no
                // view with that id and only the new text stays.
                case R.id.btnSetText:
                case R.id.lnText: {
                    effectsOpen = false;
                    paintMode = false;
                    undoRedoLayout.setVisibility(View.GONE);
                    colorPickerLayout.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.GONE);
                    highlightToolButton(R.id.btnSetText);
                    editingTextId = -1;
                    Intent intent = new Intent(ClipEditorActivity.this, TextEditActivity.class);
                    intent.putExtra("duration", getPlaybackDuration());
                    ClipEditorActivity.this.startActivityForResult(intent, 2001);
                    return;
                }

                case R.id.btnUndo: {
                    DrawingView drawing = drawingView;
                    // paths always ends with the live path that the next touch draws into.
                    // Undo therefore needs at least two entries and takes the one before the last,
                    // so the live path stays at the end. With a single entry there is no finished
                    // stroke to undo.
                    if (drawing.paths.size() > 1) {
                        drawing.redoStrokes.add(drawing.paths.remove(drawing.paths.size() - 2));
                        drawing.invalidate();
                    }
                    return;
                }

                // setMute reads mediaPlayer, which exists only for videos; onCreate wires and
                // shows this button only in that case.
                case R.id.btnVoice:
                    setMute(!isMuted);
                    return;

                case R.id.closeColorPicker:
                    colorPickerLayout.setVisibility(View.GONE);
                    return;

                // Closes the menu and starts a share with request code 1004; shareVideo maps 1004
                // to one share mode and any other code to the other.
                case R.id.facebook:
                case R.id.txt_facebook:
                    toggleSendMenu();
                    shareTo(1004);
                    return;

                case R.id.imgEffects:
                case R.id.lnEffects:
                    toggleEffects();
                    return;

                case R.id.imgShapeOverlays:
                case R.id.lnShapeOverLays:
                    openEmoticonsFragment("Stickers");
                    effectsOpen = false;
                    paintMode = false;
                    emojiconsField.setVisibility(View.VISIBLE);
                    highlightToolButton(R.id.imgShapeOverlays);
                    return;

                case R.id.imgSmiles:
                case R.id.lnSmiles:
                    openEmoticonsFragment("Emoji");
                    effectsOpen = false;
                    paintMode = false;
                    emojiconsField.setVisibility(View.VISIBLE);
                    filterScroll.setVisibility(View.GONE);
                    highlightToolButton(R.id.imgSmiles);
                    return;

                // Trimming needs at least 2000 ms of playback; for images that length is
                // recordDuration * 1000, so a one-second still is refused.
                case R.id.imgTrim:
                case R.id.lnTrim:
                    if (getPlaybackDuration() < 2000) {
                        UiHelper.showToastRes(ClipEditorActivity.this, R.string.cant_trim_video);
                        return;
                    }
                    filterScroll.setVisibility(View.GONE);
                    openTrim();
                    return;

                case R.id.lnColorPicker:
                    return;

                // A tap on the background closes the filter strip when it is open; otherwise the
                // tap falls through and does nothing.
                case R.id.rlParent:
                    if (effectsOpen) {
                        effectsOpen = false;
                        filterScroll.setVisibility(View.GONE);
                        filterScroll.setClickable(false);
                        undoRedoLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    break;

                case R.id.save:
                    toggleSendMenu();
                    saveEdited();
                    return;

                case R.id.save_to_device:
                    toggleSendMenu();
                    saveToDevice();
                    return;

                case R.id.send_menu:
                    toggleSendMenu();
                    return;

                case R.id.send_submenu_anim_container:
                    toggleSendMenu();
                    return;

                case R.id.send_to_contacts:
                    toggleSendMenu();
                    filterScroll.setVisibility(View.GONE);
                    exportAndSend(false, false);
                    EventTracker.logEvent("vq_edit_clip_send");
                    return;

                // Guests cannot add to a film; they get the authorize dialog instead of an export.
                case R.id.send_to_my_film:
                    toggleSendMenu();
                    if (UserPreferences.getInstance().isGuest()) {
                        UiHelper.showAuthorizeDialog(ClipEditorActivity.this, R.string.alert_guest_for_films);
                        return;
                    }
                    exportAndSend(true, false);
                    EventTracker.logEvent("vq_edit_clip_add_to_film");
                    return;

                // The txt_ variants do the same work as the icon variants but ask for confirmation
                // first; the action runs only on the positive button.
                case R.id.txt_save:
                    toggleSendMenu();
                    UiHelper.showTwoButtonDialog(getString(R.string.save_title), getString(R.string.save_message),
                            getString(R.string.yes), getString(R.string.no), ClipEditorActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        saveEdited();
                                    }
                                }
                            });
                    return;

                case R.id.txt_save_to_device:
                    toggleSendMenu();
                    UiHelper.showTwoButtonDialog(getString(R.string.save_to_device), getString(R.string.save_to_device_message),
                            getString(R.string.yes), getString(R.string.no), ClipEditorActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        saveToDevice();
                                    }
                                }
                            });
                    return;

                case R.id.txt_send_to_contacts:
                    toggleSendMenu();
                    UiHelper.showTwoButtonDialog(getString(R.string.share_to_contacts_title), getString(R.string.share_to_contacts_message),
                            getString(R.string.yes), getString(R.string.no), ClipEditorActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        filterScroll.setVisibility(View.GONE);
                                        exportAndSend(false, false);
                                        EventTracker.logEventWithProperties("vq_edit_clip_send", null);
                                    }
                                }
                            });
                    break;

                case R.id.txt_send_to_my_film:
                    toggleSendMenu();
                    if (UserPreferences.getInstance().isGuest()) {
                        UiHelper.showAuthorizeDialog(ClipEditorActivity.this, R.string.alert_guest_for_films);
                        return;
                    }
                    UiHelper.showTwoButtonDialog(getString(R.string.add_to_my_film_title), getString(R.string.add_to_my_film_message),
                            getString(R.string.button_add), getString(R.string.cancel), ClipEditorActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        exportAndSend(true, false);
                                        EventTracker.logEventWithProperties("vq_edit_clip_add_to_film", null);
                                    }
                                }
                            });
                    return;

                case R.id.txt_youtube:
                case R.id.youtube:
                    toggleSendMenu();
                    shareTo(1005);
                    return;

                default:
                    break;
            }
        }
    };

    /**
     * Maps the vertical seek bar to a color by sampling the bar's background bitmap in the middle
     * column at the row that matches the progress.
     */
    SeekBar.OnSeekBarChangeListener colorSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Progress values 0-2 and 98-100 are ignored, so the sample row keeps away from the
            // bitmap's ends.
            if (progress >= 3 && progress <= 97) {
                int imgWidth = (int) getResources().getDimension(R.dimen.color_picker_seekbar_width);
                int imgHeight = bar.getHeight();
                // Before layout the bar reports height 0, so the height falls back to the
                // dimension resource.
                if (imgHeight == 0) {
                    imgHeight = (int) getResources().getDimension(R.dimen.color_picker_seekbar_height);
                }
                // The bar is vertical with 0 at the bottom, so the row is counted from the top:
                // with max 100, progress 25 and height 400, y = (100 - 25) * 400 / 100 = 300.
                int yPosition = (bar.getMax() - progress) * imgHeight / bar.getMax();
                if (yPosition >= 0 && yPosition < imgHeight) {
                    int pixel = MediaUtils.drawableToBitmap(bar.getBackground()).getPixel(imgWidth / 2, yPosition);
                    applyColor(pixel, progress);
                    setBottomMargin(colorPickerImage, bar.getMax(), progress, imgHeight);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            colorPickerImage.setVisibility(View.VISIBLE);
            colorPickerImage.startAnimation(fadeIn);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            colorPickerImage.startAnimation(fadeOut);
            colorPickerImage.setVisibility(View.INVISIBLE);
        }
    };

    // Swipe gestures (3 and 4) only count for images
    private void onSwipe(int direction) {
        // Only images count swipes; for videos the direction is ignored.
        if (!CapturedData.getInstance().isVideo()) {
            switch (direction) {
                case 3:
                    swipeCounter--;
                    // Five swipes in the same direction bring the counter back to 0; a swipe in
                    // the other direction moves it back by one first.
                    if (Math.abs(swipeCounter) >= 5) {
                        swipeCounter = 0;
                    }
                    break;
                case 4:
                    swipeCounter++;
                    if (Math.abs(swipeCounter) >= 5) {
                        swipeCounter = 0;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the whole screen: reads caller extras into CapturedData, fixes orientation, wires
     * every button to clickListener, then starts either the video pipeline (MediaPlayer, then
     * onVideoPrepared) or the image pipeline (FilterImageView, then initEditor).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and the full-screen flag is
        // added before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_editor);

        disposables = new CompositeDisposable();

        fromFilmCreator = false;
        imagePath = "";
        // Film-creator callers pass the media in extras; images are decoded into the shared
        // bitmap, while videos are stored as both the working path and the trim path.
        if (getIntent().hasExtra("from.film.creator")) {
            String path = getIntent().getExtras().getString("media.path");
            mediaDuration = getIntent().getExtras().getInt("media.duration");
            fromFilmCreator = getIntent().getExtras().getBoolean("from.film.creator");
            isVideoMedia = getIntent().getExtras().getBoolean("media.is.video");
            CapturedData.getInstance().setVideo(isVideoMedia);

            // An edited film clip takes the user's saved mute setting; a fresh media item takes
            // its own mute flag, false when missing.
            if (getIntent().getBooleanExtra("edit.clip", false)) {
                isMuted = UserPreferences.getInstance().isMuted();
            } else {
                isMuted = getIntent().getExtras().getBoolean("media.is.mute", false);
            }

            if (!isVideoMedia) {
                CapturedData.getInstance().setCapturedData(decodeSafely(path));
            } else {
                CapturedData.getInstance().setCapturedDataPath(path);
                CapturedData.getInstance().setCapturedDataPathForTrim(path);
            }

            mediaPosition = getIntent().getExtras().getInt("media.position", -1);
            clipId = getIntent().getExtras().getLong("media.id", -1L);
        }

        // Every caller other than the film creator uses the saved mute setting.
        if (!fromFilmCreator) {
            isMuted = UserPreferences.getInstance().isMuted();
        }

        if (getIntent().hasExtra("from.chat")) {
            fromChat = getIntent().getExtras().getBoolean("from.chat");
        }

        // The user-aware orientation constants exist from API 18; older devices get the fixed
        // ones.
        int port, land;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            land = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            port = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        } else {
            land = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            port = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        // For chat callers an orientation is chosen from the bitmap or the video size, but the
        // block after this one runs for every caller and requests an orientation again.
        if (fromChat) {
            if (CapturedData.getInstance().getCapturedData() != null && !CapturedData.getInstance().isVideo()) {
                if (CapturedData.getInstance().getCapturedData().getWidth() > CapturedData.getInstance().getCapturedData().getHeight()) {
                    this.setRequestedOrientation(land);
                } else {
                    this.setRequestedOrientation(port);
                }
            } else {
                if (getIntent().getBooleanExtra("attached.from.gallery", false)) {

                    Point p = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath(),
                            CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");

                    // Wider than tall means landscape: a 1920x1080 video requests landscape, a
                    // 1080x1920 one portrait.
                    if (p.x > p.y) {
                        this.setRequestedOrientation(land);
                    } else {
                        this.setRequestedOrientation(port);
                    }
                } else {
                    if (CapturedData.getInstance().isVideoLandscape()) {
                        this.setRequestedOrientation(land);
                    } else {
                        this.setRequestedOrientation(port);
                    }
                }
            }
        }

        if (getIntent().getBooleanExtra("attached.from.gallery", false)) {

            Point p = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath(),
                    CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");

            if (p.x > p.y) {
                this.setRequestedOrientation(land);
            } else {
                this.setRequestedOrientation(port);
            }
        } else {
            if (CapturedData.getInstance().isVideoLandscape()) {
                this.setRequestedOrientation(land);
            } else {
                this.setRequestedOrientation(port);
            }
        }

        // Clears any thumbnail list left in the singleton so this session starts without one.
        CapturedData.getInstance().setCapturedVideoThumbList(null);

        undoRedoLayout = findViewById(R.id.lnUndoRedo);
        colorPickerLayout = findViewById(R.id.lnColorPicker);
        filterScroll = findViewById(R.id.filter_horizontal_scroll);
        paintButton = (ImageView) findViewById(R.id.btnPaint);
        voiceButton = (ImageView) findViewById(R.id.btnVoice);
        textButton = (ImageView) findViewById(R.id.btnSetText);
        emojiconsField = findViewById(R.id.llEmojiconsField);
        toolbar = findViewById(R.id.rlToolBar);
        recycleLayout = findViewById(R.id.lnRicycle);
        recycleButton = (ImageView) findViewById(R.id.btnRicycle);
        editText = (EditText) findViewById(R.id.edtEdit);
        smileLayout = (RelativeLayout) findViewById(R.id.rlSmileView);
        drawingPanel = (RelativeLayout) findViewById(R.id.rlDrawingPanel);
        colorSeekBar = (VerticalSeekBar) findViewById(R.id.colorPickerSeekbar);
        colorPickerImage = (ImageView) findViewById(R.id.colorPickerImg);

        colorPickerImage.setVisibility(View.INVISIBLE);
        smileLayout.setVisibility(View.GONE);
        emojiconsField.setVisibility(View.GONE);

        // The sound toggle only applies to videos.
        if (!CapturedData.getInstance().isVideo()) {
            voiceButton.setVisibility(View.GONE);
        } else {
            voiceButton.setVisibility(View.VISIBLE);
            voiceButton.setOnClickListener(clickListener);
        }

        paintButton.setSelected(true);

        findViewById(R.id.imgEffects).setOnClickListener(clickListener);
        findViewById(R.id.lnEffects).setOnClickListener(clickListener);

        findViewById(R.id.lnAddMusic).setOnClickListener(clickListener);
        findViewById(R.id.btnAddMusic).setOnClickListener(clickListener);

        findViewById(R.id.lnText).setOnClickListener(clickListener);
        findViewById(R.id.lnPaint).setOnClickListener(clickListener);
        findViewById(R.id.imgSmiles).setOnClickListener(clickListener);
        findViewById(R.id.lnSmiles).setOnClickListener(clickListener);
        findViewById(R.id.lnShapeOverLays).setOnClickListener(clickListener);
        findViewById(R.id.imgShapeOverlays).setOnClickListener(clickListener);

        findViewById(R.id.lnTrim).setOnClickListener(clickListener);
        findViewById(R.id.imgTrim).setOnClickListener(clickListener);

        textButton.setOnClickListener(clickListener);
        paintButton.setOnClickListener(clickListener);
        findViewById(R.id.btnUndo).setOnClickListener(clickListener);
        findViewById(R.id.btnRedo).setOnClickListener(clickListener);
        findViewById(R.id.btnClose).setOnClickListener(clickListener);
        findViewById(R.id.lnClose).setOnClickListener(clickListener);

        findViewById(R.id.rlParent).setOnClickListener(clickListener);

        findViewById(R.id.closeColorPicker).setOnClickListener(clickListener);

        findViewById(R.id.send_menu).setOnClickListener(clickListener);
        findViewById(R.id.send_submenu_anim_container).setOnClickListener(clickListener);
        findViewById(R.id.send_to_my_film).setOnClickListener(clickListener);
        findViewById(R.id.save).setOnClickListener(clickListener);
        findViewById(R.id.save_to_device).setOnClickListener(clickListener);
        findViewById(R.id.send_to_contacts).setOnClickListener(clickListener);
        findViewById(R.id.youtube).setOnClickListener(clickListener);
        findViewById(R.id.facebook).setOnClickListener(clickListener);

        findViewById(R.id.txt_send_to_my_film).setOnClickListener(clickListener);
        findViewById(R.id.txt_save).setOnClickListener(clickListener);
        findViewById(R.id.txt_save_to_device).setOnClickListener(clickListener);
        findViewById(R.id.txt_send_to_contacts).setOnClickListener(clickListener);
        findViewById(R.id.txt_youtube).setOnClickListener(clickListener);
        findViewById(R.id.txt_facebook).setOnClickListener(clickListener);

        colorSeekBar.setOnSeekBarChangeListener(colorSeekBarListener);

        toolIds[0] = R.id.btnPaint;
        toolIds[1] = R.id.btnSetText;
        toolIds[2] = R.id.imgSmiles;
        toolIds[3] = R.id.imgEffects;
        toolIds[4] = R.id.imgShapeOverlays;
        toolIds[5] = R.id.imgTrim;
        highlightToolButton(R.id.btnPaint);

        undoRedoLayout.setVisibility(View.VISIBLE);

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.video_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.video_fade_out);

        initFFmpeg();

        // The music preview player is created for both media types; onActivityResult prepares it
        // once a track is picked.
        player = PlayerHelper.createSimplePlayer(this, false);

        // MediaPlayer is prepared synchronously on the main thread; exceptions are only printed,
        // which leaves the screen without a video view.
        if (CapturedData.getInstance().isVideo()) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(CapturedData.getInstance().getCapturedDataPath());
                mediaPlayer.prepare();
                setMute(isMuted);
                mediaPlayer.setOnPreparedListener(this::onVideoPrepared);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a decoded bitmap the editor shows an error and closes before the seek bar is
            // set up.
            Bitmap bitmap = CapturedData.getInstance().getCapturedData();

            if (bitmap == null) {
                UiHelper.showToastRes(this, R.string.error_something_went_wrong);
                finish();
                return;
            }

            // Sizes the preview bitmap from the screen size p (portrait width x height).
            Point p = AppUtils.getScreenSize(this);

            int width, height;
            // A landscape image smaller than the screen in either dimension keeps its size;
            // otherwise it takes the screen size swapped. On a 1080x1920 screen, 4000x3000 becomes
            // 1920x1080 and 1280x720 stays 1280x720. Portrait or square images always take
            // 1080x1920.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                if (bitmap.getWidth() < p.y || bitmap.getHeight() < p.x) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                } else {
                    width = p.y;
                    height = p.x;
                }

            } else {
                width = p.x;
                height = p.y;
            }
            filterImageView = new FilterImageView(this, Bitmap.createScaledBitmap(bitmap,
                    width, height, false));

            RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.video_layout);
            rlLayout.addView(filterImageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            try {
                initEditor();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For images the trim end is the fixed length taken from recordDuration.
            videoEnd = getPlaybackDuration();
        }

        findViewById(R.id.seekbar_containar).setVisibility(View.VISIBLE);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        durationText = (TextView) findViewById(R.id.currentDurationTxt);

        seekBar.setVisibility(View.VISIBLE);
        // The seek bar spans the whole media at first; a trim result resets it to videoEnd -
        // videoStart.
        seekBar.setMax(getPlaybackDuration());
        seekBar.setProgress(0);

        if (CapturedData.getInstance().isVideo()) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int valueToShow, boolean fromUser) {
                    // User drags pause playback, round the value down to a 100 ms step and seek
                    // 100 ms earlier, shifted by videoStart: 2370 becomes 2300 and seeks to 2200 +
                    // videoStart. Values under 100 are not rounded, so 50 seeks to videoStart -
                    // 50.
                    if (fromUser) {
                        mediaPlayer.pause();
                        if (TimeUnit.MILLISECONDS.toMillis(valueToShow) >= 100) {
                            int delta = valueToShow % 100;
                            valueToShow = valueToShow - delta;
                        }

                        mediaPlayer.seekTo((int) TimeUnit.MILLISECONDS.toMillis(valueToShow) - 100 + videoStart);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }

        // Chat videos longer than 20000 ms open the trim screen at once; cancelling that trim
        // closes the editor (see onActivityResult).
        if (fromChat) {
            if (mediaPlayer != null && mediaPlayer.getDuration() > 20000) {
                openTrim();
            }
        }

        // Clears the overlay path so an export without overlays finds no file from an earlier
        // session.
        CapturedData.getInstance().setCapturedOverlay("");

        EventTracker.logEvent("vq_present_clip_editor");
    }

    /**
     * Creates the drawing layer, measures the output size and restores the last picked color.
     */
    private void initEditor() {
        if (CapturedData.getInstance().isVideo()) {
            drawingBitmap = CapturedData.getInstance().getCapturedData();
            videoView.setVisibility(View.VISIBLE);
        }
        // Whatever was assigned above, the drawing layer starts on a new 150x150 transparent
        // bitmap.
        drawingBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        addDrawingView();

        // Video output size follows the camera preview size picked for this screen, or the screen
        // size when none is found.
        if (CapturedData.getInstance().isVideo()) {
            Camera.Size size = CameraFragment.getPreviewSize(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            if (size != null) {
                outputWidth = size.width;
                outputHeight = size.height;
            } else {
                Point p = AppUtils.getScreenSize(this);
                outputWidth = p.x;
                outputHeight = p.y;
            }
        } else {
            Point p = AppUtils.getScreenSize(this);
            outputWidth = p.x;
            outputHeight = p.y;
        }

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        emoticonsPanel = new EmoticonsPanel(this, swipeListener);
        // Restores the picker to the saved progress that applyColor stores, and places the thumb
        // image at that height.
        int colorProgress = PrefsHelper.getColor(this);
        colorSeekBar.setProgressAndThumb(colorProgress);

        // The bar may not be laid out yet, so the dimension resource stands in for its height.
        setBottomMargin(colorPickerImage, colorSeekBar.getMax(), colorProgress,
                (int) getResources().getDimension(R.dimen.color_picker_seekbar_height));
    }

    /**
     * Runs once the player is ready: builds the GL view that renders mediaPlayer, records the full
     * duration as the trim end, creates the drawing layer, then extracts frames and loads the
     * filter thumbnails.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        videoView = new VideoGLView(getApplicationContext(), mediaPlayer);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);
        // The filter is a static field shared by every VideoGLView, so it is reset here to start
        // without a filter.
        VideoGLView.filter = 0;
        RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.video_layout);
        rlLayout.addView(videoView, params);
        videoEnd = mediaPlayer.getDuration();
        initEditor();
        new FrameExtractTask().execute("");
    }

    /**
     * Performs a fade in or fade out animation on the toolbar.
     *
     * @param visible True to set the toolbar visible, false to hide it.
     */
    public final void setToolbarVisible(boolean visible) {
        // Returns early when the toolbar already has the requested state; otherwise it fades out
        // to GONE or fades in to VISIBLE.
        if (toolbar.getVisibility() == View.VISIBLE && visible) {
            return;
        } else if (toolbar.getVisibility() == View.GONE && !visible) {
            return;
        }

        if (toolbar.getVisibility() == View.VISIBLE && !visible) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            toolbar.startAnimation(anim);
            toolbar.setVisibility(View.GONE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            toolbar.startAnimation(anim);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selected tool drawn at full alpha 255, the others at 80; every id in toolIds must be an
     * ImageView in the layout.
     */
    private void highlightToolButton(int selectedTool) {
        for (int toolId : toolIds) {
            if (selectedTool == toolId) {
                ((ImageView) findViewById(selectedTool)).setImageAlpha(255);
            } else {
                ((ImageView) findViewById(toolId)).setImageAlpha(80);
            }
        }
    }

    /**
     * The drawing cache is enabled and built here because renderFrame and buildOverlayList read
     * drawingView.getDrawingCache() to capture the strokes at export.
     */
    private void addDrawingView() {
        drawingView = new DrawingView(this, color, drawingBitmap, drawingListener);
        drawingView.setDrawingCacheEnabled(true);
        drawingView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        drawingView.layout(0, 0, drawingView.getMeasuredWidth(), drawingView.getMeasuredHeight());
        drawingView.buildDrawingCache(true);
        drawingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        drawingPanel.addView(drawingView);
    }

    /**
     * Loads a sticker from assets and scales it evenly, using the smaller of the two ratios so
     * both sides fit maxWidth: 600x300 with maxWidth 400 gives 0.667 and 1.333, so 0.667 and a
     * 400x200 result. Returns null when the asset can't be read.
     */
    private Bitmap loadStickerBitmap(String path, int maxWidth) {
        AssetManager assets = getAssets();

        Bitmap bitmap = null;
        try {
            InputStream is = assets.open(path);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (width > maxWidth || height > maxWidth) {
            scaleWidth = ((float) maxWidth) / width;
            scaleHeight = ((float) maxWidth) / height;
        } else {
            // Emoji assets that already fit are enlarged 2.2 times (100x100 becomes 220x220);
            // other small stickers keep their size.
            if (path.contains("Emoji")) {
                scaleWidth = 2.2f;
                scaleHeight = 2.2f;
            }
        }
        float scale;
        if (scaleWidth <= scaleHeight) {
            scale = scaleWidth;
        } else {
            scale = scaleHeight;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Draws the background through the drawing view's matrix and then the first countViews
     * children of smileLayout, each with its own transform; returns null when any step throws.
     */
    private Bitmap drawStickers(Bitmap background, int countViews) {
        try {
            Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
            // create a canvas for the entire image
            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(background, drawingView.getMatrix(), null);
            for (int i = 0; i < countViews; i++) {
                View view = smileLayout.getChildAt(i);
                if (view != null) {
                    view.buildDrawingCache();
                    Bitmap viewBitmap = view.getDrawingCache();
                    // A view without a drawing cache can still be drawn from its ImageView bitmap.
                    if (viewBitmap == null && view instanceof ImageView) {
                        Drawable drawable = ((ImageView) view).getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            viewBitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                    if (viewBitmap != null) {
                        // Get matrix
                        Matrix transformationMatrix = view.getMatrix();
                        float[] matrixValues = new float[9];

                        transformationMatrix.getValues(matrixValues);
                        // Correct matrix value
                        matrixValues[Matrix.MTRANS_X] += view.getLeft();
                        matrixValues[Matrix.MTRANS_Y] += view.getTop();

                        // Create matrix with corrected values
                        transformationMatrix = new Matrix();
                        transformationMatrix.setValues(matrixValues);

                        canvas.drawBitmap(viewBitmap, transformationMatrix, null);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the background and all stickers except the text views.
     */
    private Bitmap composeOverlays(Bitmap background) {
        // Text views are left out here because each gets its own overlay with its own time window
        // in renderStickerOverlay.
        try {
            Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
            // create a canvas for the entire image
            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(background, drawingView.getMatrix(), null);

            int countViews = smileLayout.getChildCount();
            for (int i = 0; i < countViews; i++) {
                View view = smileLayout.getChildAt(i);
                for (int j = 0; j < textResults.size(); j++) {
                    // A child whose id matches any EditorResult is a text view; setting it to null
                    // skips drawing it.
                    if (textResults.get(j).id == view.getId()) {
                        view = null;
                        break;
                    }
                }
                if (view != null) {
                    view.buildDrawingCache();
                    Bitmap viewBitmap = view.getDrawingCache();
                    if (viewBitmap == null && view instanceof ImageView) {
                        Drawable drawable = ((ImageView) view).getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            viewBitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                    if (viewBitmap != null) {
                        // Get matrix
                        Matrix transformationMatrix = view.getMatrix();
                        float[] matrixValues = new float[9];

                        transformationMatrix.getValues(matrixValues);
                        // Correct matrix value
                        matrixValues[Matrix.MTRANS_X] += view.getLeft();
                        matrixValues[Matrix.MTRANS_Y] += view.getTop();

                        // Create matrix with corrected values
                        transformationMatrix = new Matrix();
                        transformationMatrix.setValues(matrixValues);

                        canvas.drawBitmap(viewBitmap, transformationMatrix, null);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Renders a single text view on a transparent bitmap together with its display interval.
     */
    private ClipPreview renderStickerOverlay(Bitmap background, int textViewId, int width, int height) {
        // The transparent canvas matches the background size; only the text view with textViewId
        // is drawn, then the result is scaled to width x height.
        try {
            Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
            // create a canvas for the entire image
            Canvas canvas = new Canvas(result);

            View view = smileLayout.findViewById(textViewId);

            // Takes the first interval of the first EditorResult with this id; when none matches,
            // the default interval covers the whole playback.
            EditorResult.TimeInterval timeInterval = (EditorResult.TimeInterval) Flowable.fromIterable(textResults)
                    .filter(newTextView -> newTextView.id == view.getId())
                    .map(newTextView -> newTextView.timeIntervals.get(0))
                    .blockingFirst(new EditorResult.TimeInterval(0, getPlaybackDuration()));

            List<EditorResult.TimeInterval> timeIntervals = new ArrayList<>();
            timeIntervals.add(timeInterval);

            if (view != null) {
                view.buildDrawingCache();
                Bitmap viewBitmap = view.getDrawingCache();
                if (viewBitmap == null && view instanceof ImageView) {
                    Drawable drawable = ((ImageView) view).getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        viewBitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                }
                if (viewBitmap != null) {
                    // Get matrix
                    Matrix transformationMatrix = view.getMatrix();
                    float[] matrixValues = new float[9];

                    transformationMatrix.getValues(matrixValues);
                    // Correct matrix value
                    matrixValues[Matrix.MTRANS_X] += view.getLeft();
                    matrixValues[Matrix.MTRANS_Y] += view.getTop();

                    // Create matrix with corrected values
                    transformationMatrix = new Matrix();
                    transformationMatrix.setValues(matrixValues);

                    canvas.drawBitmap(viewBitmap, transformationMatrix, null);
                }
            }

            return new ClipPreview(Bitmap.createScaledBitmap(result, width, height, true), timeIntervals);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With addImage false the frame starts from the drawing strokes alone (a transparent layer for
     * video); with true it draws the filtered image and then the strokes. Stickers and texts go on
     * top, and the result is scaled to w x h.
     */
    private Bitmap renderFrame(int w, int h, boolean addImage) {
        Bitmap render;
        if (!addImage) {
            render = Bitmap.createBitmap(drawingView.getDrawingCache());
        } else {
            render = Bitmap.createBitmap(w, h, filterImageView.bitmap.getConfig());

            Canvas canvas = new Canvas(render);
            canvas.drawBitmap(filterImageView.bitmap, filterImageView.getMatrix(), null);
            canvas.drawBitmap(drawingView.getDrawingCache(), drawingView.getMatrix(), null);
        }
        int childCount = smileLayout.getChildCount();

        if (childCount != 0) {
            render = drawStickers(render, childCount);
        }

        render = Bitmap.createScaledBitmap(render, w, h, true);
        return render;
    }

    /**
     * The filtered image alone at w x h, without strokes, stickers or texts.
     */
    private Bitmap renderBitmap(int w, int h) {
        Bitmap render = Bitmap.createBitmap(w, h, filterImageView.bitmap.getConfig());

        Canvas canvas = new Canvas(render);
        canvas.drawBitmap(filterImageView.bitmap, filterImageView.getMatrix(), null);
        render = Bitmap.createScaledBitmap(render, w, h, true);
        return render;
    }

    /**
     * Builds the list of timed overlay layers. Without any sticker or text it is one layer of
     * strokes spanning the whole playback. Otherwise the first layer is strokes plus non-text
     * stickers over the whole playback, followed by one layer per text. Two texts and one sticker
     * give three layers: [strokes + sticker 0..D, text 1 window, text 2 window].
     */
    private ArrayList<ClipPreview> buildOverlayList(int w, int h) {
        List<EditorResult.TimeInterval> timeIntervals = new ArrayList<>();
        timeIntervals.add(new EditorResult.TimeInterval(0, getPlaybackDuration()));

        ArrayList<ClipPreview> overlays = new ArrayList<>();

        Bitmap drawing = Bitmap.createBitmap(drawingView.getDrawingCache());

        if (smileLayout.getChildCount() == 0) {
            overlays.add(new ClipPreview(Bitmap.createScaledBitmap(drawing, w, h, true),
                    timeIntervals));
        } else {
            // With the live path always present in paths, this layer is normally added, so the
            // stroke layer stays at index 0 and callers save that entry as the captured overlay.
            if (drawingView.paths.size() > 0) {
                overlays.add(new ClipPreview(Bitmap.createScaledBitmap(composeOverlays(drawing), w, h, true),
                        timeIntervals));
            }

            for (int i = 0; i < textResults.size(); i++) {
                overlays.add(renderStickerOverlay(drawing, textResults.get(i).id, w, h));
            }
        }

        return overlays;
    }

    /**
     * Back first closes the emoji or sticker panel; otherwise it asks before discarding the edits.
     */
    @Override
    public void onBackPressed() {
        if (emojiconsField.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
            emojiconsField.setVisibility(View.GONE);
            smileLayout.setVisibility(View.VISIBLE);
            return;
        }
        UiHelper.showTwoButtonDialog(getString(R.string.title_cancel_editing), getString(R.string.message_cancel_editing),
                getString(R.string.yes), getString(R.string.no), this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
    }

    /**
     * A tap on a text opens it for editing, unless textMoved says a drag has just ended, in which
     * case the tap is used up and the flag cleared.
     */
    public void wasInTextClicked(View v) {
        if (v.getTag() != null) {
            if (!textMoved) {
                selectedTextId = (Integer) v.getTag();
                // blockingFirst without a default throws NoSuchElementException when no
                // EditorResult has this id.
                EditorResult result = Flowable.fromIterable(textResults)
                        .filter(newTextView -> newTextView.id == selectedTextId).blockingFirst();
                editingTextId = selectedTextId;
                Intent intent = new Intent(this, TextEditActivity.class);
                intent.putExtra("duration", getPlaybackDuration());
                intent.putExtra("text", result);
                if (!CapturedData.getInstance().isVideo() && !imagePath.equals("")) {
                    intent.putExtra("image.path", imagePath);
                }
                startActivityForResult(intent, 2001);
                return;
            }
            textMoved = false;
        }
    }

    /**
     * Shows the trash while a sticker is dragged and fills it while the touch is over it; the view
     * is removed on release only when the previous state was FILL.
     */
    public final void onStickerDrag(View v, MotionEvent e, RECYCLE_STATE state) {
        if (state == RECYCLE_STATE.NONE) {
            recycleLayout.setVisibility(View.INVISIBLE);
        } else if (state == RECYCLE_STATE.EMPTY) {
            recycleLayout.setVisibility(View.VISIBLE);
            recycleButton.setImageResource(R.drawable.ic_trash_empty);
        } else if (state == RECYCLE_STATE.FILL) {
            recycleLayout.setVisibility(View.VISIBLE);

            // The hit area is the trash bounds moved 50 px right and extended 100 px down: a trash
            // at (500, 1600)-(600, 1700) gives (550, 1600)-(650, 1800).
            Rect rect = new Rect(recycleLayout.getLeft() + 50, recycleLayout.getTop(),
                    recycleLayout.getRight() + 50, recycleLayout.getBottom() + 100);
            if (rect.contains((int) e.getRawX(), (int) e.getRawY())) {
                recycleButton.setImageResource(R.drawable.ic_trash_full);
            } else {
                state = RECYCLE_STATE.EMPTY;
                recycleButton.setImageResource(R.drawable.ic_trash_empty);
            }
        }

        // released over the trash: remove the sticker
        if (state == RECYCLE_STATE.NONE && recycleState == RECYCLE_STATE.FILL) {
            smileLayout.removeView(v);
            for (int i = 0; i < textResults.size(); i++) {
                if (textResults.get(i).id == v.getId()) {
                    textResults.remove(i);
                    break;
                }
            }
        }

        recycleState = state;
    }

    /**
     * Stops the polling loop and both players; onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();

        disposables.clear();

        if (CapturedData.getInstance().isVideo() && mediaPlayer != null) {
            mediaPlayer.pause();
        }

        if (player != null) {
            PlayerHelper.pause(player);
        }
    }

    /**
     * Videos restart from the trim start with position polling; images use the simulated clock in
     * startMusicProgressPolling.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (CapturedData.getInstance().isVideo() && mediaPlayer != null) {
            startVideoProgressPolling();
            mediaPlayer.seekTo(videoStart);
            mediaPlayer.start();
        } else {
            startMusicProgressPolling();
        }

        if (player != null) {
            PlayerHelper.play(player);
        }
    }

    /**
     * Progress is hidden first, so every returning screen clears a pending spinner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        hideProgress();

        // Code 5 is SendToActivity from exportInBackground; a successful send closes the editor.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            EventTracker.logEventWithProperties("vq_clip_editor_save", null);
            finish();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // New trim bounds: the seek bar is reset to span videoEnd - videoStart and playback
            // restarts at videoStart.
            videoStart = data.getExtras().getInt("video_start");
            videoEnd = data.getExtras().getInt("video_end");

            seekBar.setProgress(0);
            seekBar.setMax(videoEnd - videoStart);

            paintMode = true;
            effectsOpen = false;
            textAdded = false;
            highlightToolButton(R.id.btnPaint);

            if (CapturedData.getInstance().isVideo() && mediaPlayer != null) {
                mediaPlayer.seekTo(videoStart);
                mediaPlayer.start();
                startVideoProgressPolling();
            } else {
                startMusicProgressPolling();
            }

        } else if (requestCode == 1001 && resultCode == RESULT_CANCELED) {

            // Cancelling a trim opened automatically for a long chat video closes the editor.
            if (fromChat) {
                finish();
            } else {
                paintMode = true;
                effectsOpen = false;
                textAdded = false;
                highlightToolButton(R.id.btnPaint);

                if (CapturedData.getInstance().isVideo() && mediaPlayer != null) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                }
            }

        } else if (requestCode == 2001 && resultCode == RESULT_OK) {

            // Builds a draggable TextView from the EditorResult: font from assets, 20 px padding,
            // and a layered background of fill color plus a stroked border of the given width and
            // color.
            lastTextResult = data.getParcelableExtra("text");
            textResults.add(lastTextResult);

            int textColor = lastTextResult.textColor;
            String s = lastTextResult.text;
            int id = lastTextResult.id;
            TextView tv = new TextView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, so the new text starts centered.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            tv.setLayoutParams(params);
            tv.setText(s);
            tv.setTextColor(textColor);
            tv.setTextSize(25.0f);

            tv.setIncludeFontPadding(false);
            tv.setTextSize(20.0f);
            Typeface font = Typeface.createFromAsset(getAssets(), lastTextResult.font);
            tv.setTypeface(font);
            tv.setId(id);

            tv.setOnTouchListener(new DragTouchListener(this, true));
            tv.setTag(id);
            tv.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            int p = (int) MediaUtils.dpToPx(20.0f);
            tv.setPadding(p, p, p, p);

            ShapeDrawable bg = new ShapeDrawable(new RectShape());
            Paint fillpaint = bg.getPaint();
            fillpaint.setColor(lastTextResult.backgroundColor);

            ShapeDrawable border = new ShapeDrawable(new RectShape());
            Paint paint = border.getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lastTextResult.borderWidth);
            paint.setColor(lastTextResult.borderColor);

            LayerDrawable layer = new LayerDrawable(new Drawable[]{
                    bg,
                    border
            });

            tv.setBackground(layer);

            smileLayout.setVisibility(View.VISIBLE);
            smileLayout.addView(tv);
            smileLayout.setGravity(Gravity.CENTER);

            hasText = true;

            textAdded = true;
            paintButton.setImageResource(R.drawable.ic_brush);
            textButton.setSelected(true);

            // drop the previous version of an edited text
            removeSticker(editingTextId);

            if (CapturedData.getInstance().isVideo() && mediaPlayer != null) {
                startVideoProgressPolling();
            } else {
                startMusicProgressPolling();
            }

        } else if (requestCode == 558 && resultCode == RESULT_OK) {

            // The picker returns long milliseconds, stored as int; the preview starts the track at
            // musicStart.
            musicStart = (int) data.getExtras().getLong("start");
            musicEnd = (int) data.getExtras().getLong("end");
            music = data.getParcelableExtra("musics");

            clipHasSound = data.getBooleanExtra("clipHasSound", true);
            audioVolume = data.getDoubleExtra("audioVolume", 1.0);
            videoVolume = data.getDoubleExtra("videoVolume", 1.0);

            if (!clipHasSound && mediaPlayer != null) {
                setMute(true);
            }

            if (music != null) {
                MediaSource mediaSource = PlayerHelper.createMediaSource(this,
                        Uri.parse(music.getUrl()), true, false);

                player.prepare(mediaSource);

                PlayerHelper.play(player);

                player.seekTo(musicStart);
                hasMusic = true;
            }
        } else if (requestCode == 2001 && resultCode == RESULT_CANCELED) {
            hasText = false;
        }
    }

    /**
     * Videos are exported with overlays and shared from the callback; images are saved as a
     * watermarked still, set as the capture path and turned into a video by runFFmpegForSend.
     */
    private void shareClip(int requestCode) {
        if (CapturedData.getInstance().isVideo()) {
            exportWithOverlays(null, true, requestCode, false);
        } else {
            String path = saveImageFile(true);
            if (!path.equals("")) {
                CapturedData.getInstance().setCapturedDataPath(path);
                runFFmpegForSend(getFilterCommand(), true, requestCode);
            }
        }
        EventTracker.logEventWithProperties("vq_clips_share_clip", null);
    }

    /**
     * Same split as shareClip, but with request code -1, so the result goes to
     * EditPhotoVideoService instead of a share.
     */
    private void saveClip() {
        if (CapturedData.getInstance().isVideo()) {
            exportWithFilter(null, true);
        } else {
            String path = saveImageFile(true);
            if (!path.equals("")) {
                CapturedData.getInstance().setCapturedDataPath(path);
                runFFmpegForSend(getFilterCommand(), true, -1);
            }
        }
        EventTracker.logEventWithProperties("vq_edit_clip_save", null);
    }

    /**
     * Saves a still frame of the rendered filter, optionally with the watermark.
     *
     * @return The path of the saved image file
     */
    private String saveImageFile(boolean save) {
        // Writes a timestamped JPEG in a fixed folder under external storage and returns its path,
        // or an empty string when the file can't be opened.
        String fileSystemPath = "";
        long dateTaken = new Date().getTime();
        CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);
        // Make sure a vQuick folder exists
        File tmpParent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
        if (!tmpParent.exists()) {
            tmpParent.mkdirs();
        }
        // Output the actual file
        FileOutputStream tempOut = null;
        try {
            fileSystemPath = tmpParent.getAbsolutePath() + "/" + dateTakenStr.toString() + getString(R.string.imageName);
            tempOut = new FileOutputStream(fileSystemPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        Bitmap render;

        if (save) {
            Bitmap frame = renderBitmap(outputWidth, outputHeight);

            int width = frame.getWidth();
            int height = frame.getHeight();
            render = Bitmap.createBitmap(width, height, frame.getConfig());
            Canvas comboImage = new Canvas(render);

            // With save true the watermark goes in the bottom-right corner: a 1080x1920 frame, a
            // 200x80 watermark and a 16 px margin put it at (864, 1824).
            comboImage.drawBitmap(frame, 0f, 0f, null);

            Bitmap watermark = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.raw.watermark),
                    getResources().getDimensionPixelOffset(R.dimen.watermark_width),
                    getResources().getDimensionPixelOffset(R.dimen.watermark_height), true);

            int wmMargin = getResources().getDimensionPixelOffset(R.dimen.watermark_margin);
            comboImage.drawBitmap(watermark, width - watermark.getWidth() - wmMargin,
                    height - watermark.getHeight() - wmMargin, null);
        } else {
            render = renderBitmap(outputWidth, outputHeight);
        }

        render.compress(Bitmap.CompressFormat.JPEG, 100, tempOut);
        try {
            tempOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileSystemPath;
    }

    /**
     * Renames the working file from the _edited.mp4 form to the plain .mp4 form, replacing any
     * older file there, then inserts a MediaStore video row and copies the bytes into it through
     * the content resolver. outputPath is set to the path stored in that row.
     */
    private void copyToGallery() {
        File tmpParent = new File(MediaPaths.externalDir);
        if (tmpParent.exists() || tmpParent.mkdir()) {
            ensureWatermarkExists();
            long dateTaken = new Date().getTime();
            CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);
            String path = CapturedData.getInstance().getCapturedDataPath();
            String newPath = path.replace("_edited.mp4", ".mp4");
            File f = new File(newPath);
            if (f.exists() && f.isFile() && !newPath.equals(path)) {
                f.delete();
            }
            if (!newPath.equals(path)) {
                new File(path).renameTo(new File(newPath));
            }
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            File tmp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            values.put(MediaStore.Video.Media.DATA, tmp.getAbsolutePath() + "/" + dateTakenStr.toString() +
                    getString(R.string.videoName));
            Uri videoTable = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            File myFile = new File(newPath);
            if (!myFile.exists()) {
                UiHelper.showToast(this, getString(R.string.error_something_went_wrong));
                return;
            }
            try {
                InputStream in = new FileInputStream(myFile.getAbsolutePath());

                // When the insert fails the copy is skipped, but outputPath is still set below.
                if (videoTable != null) {

                    OutputStream out = getContentResolver().openOutputStream(videoTable);

                    if (out != null) {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();
                    }

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoTable));
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputPath = tmp.getAbsolutePath() + "/" + dateTakenStr.toString() + getString(R.string.videoName);
        }
    }

    /**
     * Each call makes a new single-thread executor, so the export runs off the main thread while
     * progress is shown.
     */
    private void exportAndSend(boolean addToFilm, boolean saveOnly) {
        if (addToFilm) {
            exportFromGallery = true;
        }

        showProgress();
        Executors.newSingleThreadExecutor().execute(() -> exportInBackground(addToFilm, saveOnly));
    }

    /**
     * Renders the edits and sends them to one of four places: SendToActivity, a film-creator
     * result, the background service, or an ffmpeg run.
     */
    private void exportInBackground(boolean addToFilm, boolean saveOnly) {
        boolean savedFromFilmCreator = false;
        // The condition equals !saveOnly: for sends and film adds fromFilmCreator is cleared for
        // the rest of the method and restored at the end, so the film-creator branch below runs
        // only for save-only calls.
        if ((addToFilm && !saveOnly) || (!addToFilm && !saveOnly)) {
            savedFromFilmCreator = fromFilmCreator;
            fromFilmCreator = false;
        }

        Intent intent = new Intent(this, SendToActivity.class);

        FileOutputStream tempOut = null;
        try {
            File thumbParent = new File(MediaPaths.thumbDir);
            if (!thumbParent.exists()) {
                thumbParent.mkdirs();
            }

            File clipParent = new File(MediaPaths.clipDir);
            if (!clipParent.exists()) {
                clipParent.mkdirs();
            }

            if (CapturedData.getInstance().isVideo()) {
                hasOverlay = drawingView.paths.size() > 1 || hasText || smileLayout.getChildCount() > 0;
            }

            String thumbUrl = ImageUtils.newTempPhotoPath();

            if (CapturedData.getInstance().isVideo()) {
                CapturedData.getInstance().setCapturedThumbPath(thumbUrl);
                // Sending (not adding to a film) gives SendToActivity a thumbnail, the trim bounds
                // as doubles, the mute flag, and an overlay flag when strokes or texts exist.
                if (!addToFilm) {
                    intent.putExtra("thumb_path", MediaUtils.saveFrameThumbnail(this,
                            CapturedData.getInstance().getCapturedDataPath()));

                    intent.putExtra("video_start", (double) videoStart);
                    intent.putExtra("video_end", (double) videoEnd);
                    intent.putExtra("is_mute", isMuted);
                    if (drawingView.paths.size() > 1 || hasText) {
                        intent.putExtra("overlay", true);
                    }
                }
                if (hasOverlay) {
                    MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                    metaRet.setDataSource(CapturedData.getInstance().getCapturedDataPath());
                    int videoHeight = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    int videoWidth = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    metaRet.release();
                    ArrayList<ClipPreview> overlays;

                    // For portrait recordings outside reporter mode the height and width are
                    // swapped, so stored 1920x1080 metadata gives 1080-wide, 1920-tall overlays.
                    if (!CapturedData.getInstance().isReporterModeOn() && !CapturedData.getInstance().isVideoLandscape()) {
                        overlays = buildOverlayList(videoHeight, videoWidth);
                    } else {
                        overlays = buildOverlayList(videoWidth, videoHeight);
                    }

                    long dateTaken = new Date().getTime();
                    CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);

                    // The first layer is also saved as the fixed-name canvas file that
                    // buildVideoCommand reads back for its size check.
                    CapturedData.getInstance().setCapturedOverlay(saveTempPng(overlays.get(0).thumbnail, ""));

                    ArrayList<LabeledTimeIntervals> pngs = new ArrayList<>();
                    for (int i = 0; i < overlays.size(); i++) {
                        pngs.add(new LabeledTimeIntervals(saveTempPng(overlays.get(i).thumbnail, dateTakenStr.toString() + i),
                                overlays.get(i).timeIntervals));
                    }
                    intent.putExtra("tempCanvasList", pngs);
                    intent.putExtra("duration", CameraFragment.recordDuration);
                }
            } else {
                // An image outside the app's root directory gets a new path there, so the render
                // never overwrites a file it doesn't own.
                if (!CapturedData.getInstance().getCapturedDataPath().contains(MediaPaths.rootDir)) {
                    CapturedData.getInstance().setCapturedDataPath(ImageUtils.newImagePath());
                }

                tempOut = new FileOutputStream(CapturedData.getInstance().getCapturedDataPath());
                Bitmap render = renderFrame(outputWidth, outputHeight, true);
                render.compress(Bitmap.CompressFormat.JPEG, 100, tempOut);
                ArrayList<LabeledTimeIntervals> pngs = new ArrayList<>();

                long dateTaken = new Date().getTime();
                CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);

                String path = saveTempPng(render, dateTakenStr.toString());

                // There is only one overlay for an image, so its time intervals stay empty
                CapturedData.getInstance().setCapturedOverlay(saveTempPng(render, ""));
                pngs.add(new LabeledTimeIntervals(path, null));

                intent.putExtra("tempCanvasList", pngs);
                intent.putExtra("duration", CameraFragment.recordDuration);

                tempOut.flush();
                tempOut.close();

                // Save it to disk so ffmpeg can use it
                String fileSystemPath = saveImageFile(false);

                if (!fileSystemPath.equals("")) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // A bounds-only decode reads the size of the JPEG just written, without
                    // loading its pixels.
                    BitmapFactory.decodeFile(new File(CapturedData.getInstance().getCapturedDataPath()).getAbsolutePath(), options);

                    int imgHeight = options.outHeight;
                    int imgWidth = options.outWidth;
                    ArrayList<LabeledTimeIntervals> compositedOverlays = buildOverlayOutputs(imgHeight, imgWidth);

                    // From here on the capture path points at the still from saveImageFile, which
                    // the command loops as input 0.
                    CapturedData.getInstance().setCapturedDataPath(fileSystemPath);

                    intent.putExtra("command_string", buildFFmpegCommand(compositedOverlays, getFilterCommand(),
                            false, imgHeight, imgWidth));

                    intent.putExtra("output_path", outputPath);
                }
            }

            if (fromFilmCreator) {
                if (CapturedData.getInstance().isVideo()) {
                    exportWithFilter(thumbUrl, true);
                } else {
                    int width = outputWidth;
                    int height = outputHeight;

                    String newVideoPath;
                    // In this branch fromFilmCreator is already true, so the output always goes to
                    // the editor directory under a timestamped name.
                    if (fromFilmCreator) {
                        File dir = MediaUtils.getEditorDir();
                        long dateTaken = new Date().getTime();
                        CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);
                        newVideoPath = dir + "/" + dateTakenStr.toString() + getString(R.string.videoName);
                        outputPath = newVideoPath;
                    } else {
                        mediaDuration = CameraFragment.recordDuration;
                        newVideoPath = ImageUtils.newVideoPath();
                        outputPath = newVideoPath;
                    }
                    int xRes = width;
                    int yRes = height;
                    // When no output size is known yet, the size is read from the image file.
                    if (width <= 0 || height <= 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(new File(CapturedData.getInstance().getCapturedDataPath()).getAbsolutePath(), options);
                        xRes = options.outWidth;
                        yRes = options.outHeight;
                    }

                    String ffmpegEmbedSize;
                    if (yRes > xRes) {
                        ffmpegEmbedSize = "270:480";
                    } else {
                        ffmpegEmbedSize = "480:270";
                    }

                    // Loops the still at 10 fps for mediaDuration and scales it to 270:480 or
                    // 480:270 depending on orientation; request 1001 with isFromGallery true
                    // returns the result to the film creator.
                    String videoCommand = "-loop 1 -i " + CapturedData.getInstance().getCapturedDataPath() + " -c:v " +
                            "libx264 -r 10 -t " + mediaDuration + " -pix_fmt yuv420p -vf scale=" + ffmpegEmbedSize + " " + outputPath;

                    String[] commands = videoCommand.split(" ");
                    runFFmpegCommand(commands, null, 1001, true, hasMusic, soundParams);
                }
            } else {
                if (addToFilm || saveOnly) {
                    if (CapturedData.getInstance().isVideo()) {
                        exportWithOverlays(thumbUrl, false, -1, saveOnly);
                    } else {
                        String fileSystemPath = saveImageFile(false);

                        if (!fileSystemPath.equals("")) {
                            CapturedData.getInstance().setCapturedDataPath(fileSystemPath);
                            runFFmpegForSend(getFilterCommand(), false, -1);
                        }
                    }

                } else {
                    hideProgress();

                    if (hasMusic) {
                        buildAudioParams();
                    }

                    intent.putExtra("isAddSound", hasMusic);
                    intent.putExtra("ffmpegAddSoundeCode", hasMusic ? soundParams : null);
                    intent.putExtra("adedSoundOutputPath", hasMusic ? soundParams.getOutputPath() : "");
                    startActivityForResult(intent, 5);
                }
            }

            if ((addToFilm && !saveOnly) || (!addToFilm && !saveOnly)) {
                fromFilmCreator = savedFromFilmCreator;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!saveOnly) {
                fromFilmCreator = savedFromFilmCreator;
            }
            hideProgress();
        } finally {
            if (tempOut != null) {
                try {
                    tempOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the music-mix parameters from the current clip and music fields. The trim string
     * writes minutes and fractional seconds: musicStart 75500 and musicEnd 95500 give "-ss
     * 00:1:15.5 -t 00:0:20.0", minutes not zero-padded.
     */
    private void buildAudioParams() {
        Clip clip = new Clip();
        clip.setMediaPath(CapturedData.getInstance().getCapturedDataPath());
        clip.setDuration(getPlaybackDuration());

        double secondsStart = (double) musicStart;
        secondsStart = secondsStart / 1000;

        String timeTrim = "-ss 00:" + (musicStart / (1000 * 60)) % 60 + ":" + secondsStart % 60 +
                " -t 00:" + (musicEnd - musicStart) / (1000 * 60) % 60 + ":" + ((double) (musicEnd - musicStart)) / 1000 % 60;

        // Each call picks a new UUID file name in the editor or clip directory, so mixes never
        // share an output.
        String musicOutput = fromFilmCreator ? MediaPaths.editorDir : MediaPaths.clipDir;

        String name = UUID.randomUUID().toString();
        name += ".mp4";
        musicOutput += name;

        soundParams = new ClipFFMpegParams(
                clip,
                music != null ? music.getUrl() : null,
                clipHasSound,
                musicStart,
                musicEnd,
                musicOutput,
                -1, false,
                audioVolume,
                videoVolume,
                clip.getDuration(),
                musicEnd - musicStart,
                timeTrim
        );
    }

    /**
     * Turns the still at the capture path plus its overlays into a video. With resultSharing -1
     * the command goes to EditPhotoVideoService with location 1 (gallery) or 2 and the editor
     * closes. Any other code runs ffmpeg here and shares from the callback.
     */
    private void runFFmpegForSend(String filterCommand, boolean isFromGallery, int resultSharing) {
        if (hasMusic) {
            buildAudioParams();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(new File(CapturedData.getInstance().getCapturedDataPath()).getAbsolutePath(), options);

        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        ArrayList<LabeledTimeIntervals> compositedOverlays = buildOverlayOutputs(imgHeight, imgWidth);

        String command = buildFFmpegCommand(compositedOverlays, filterCommand, isFromGallery, imgHeight, imgWidth);

        if (resultSharing == -1) {
            String arParam = hasMusic ? buildAudioCommand(soundParams) : "";

            FFMpegExecuteConf camparam = new FFMpegExecuteConf(command, isFromGallery ? 1 : 2, CapturedData.getInstance().getCapturedDataPath(),
                    outputPath, null, compositedOverlays, false, null, false, -1, true,
                    hasMusic, arParam, hasMusic ? soundParams.getOutputPath() : "");

            EventTracker.logEvent("vq_clip_editor_save");
            Intent intent = new Intent(this, EditPhotoVideoService.class);
            intent.putExtra("ffmpegCommandConf", camparam);
            startService(intent);
            // This runs on the export thread, so the toast and finish are posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> showProcessingAndFinish(isFromGallery));
            return;
        }
        runFFmpegCommand(command.split(" "), null, resultSharing, isFromGallery, hasMusic, soundParams);
    }

    private void showProcessingAndFinish(boolean isFromGallery) {
        hideProgress();
        UiHelper.showToast(getApplicationContext(), getString(isFromGallery ?
                R.string.save_in_gallery_processing : R.string.save_to_my_films_processing));
        finish();
    }

    /**
     * Sets outputPath to a timestamped video in the fixed folder, renders the overlay layers and
     * saves each as a PNG named by timestamp and index. The larger image side is always passed as
     * the width: a 3000x4000 image gives 4000x3000 layers.
     */
    private ArrayList<LabeledTimeIntervals> buildOverlayOutputs(int imgHeight, int imgWidth) {
        ArrayList<LabeledTimeIntervals> compositedOverlays = new ArrayList<>();
        ArrayList<ClipPreview> overlays;

        long dateTaken = new Date().getTime();
        CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);
        // Make sure a vQuick folder exists
        File tmp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        outputPath = tmp.getAbsolutePath() + "/" + dateTakenStr.toString() + getString(R.string.videoName);

        if (imgHeight < imgWidth) {
            overlays = buildOverlayList(imgWidth, imgHeight);
        } else {
            overlays = buildOverlayList(imgHeight, imgWidth);
        }

        CapturedData.getInstance().setCapturedOverlay(saveTempPng(overlays.get(0).thumbnail, ""));
        for (int i = 0; i < overlays.size(); i++) {
            compositedOverlays.add(new LabeledTimeIntervals(saveTempPng(overlays.get(i).thumbnail, dateTakenStr.toString() + i),
                    overlays.get(i).timeIntervals));
        }

        return compositedOverlays;
    }

    /**
     * Builds the ffmpeg command that turns a still image with its overlays into a video.
     */
    private String buildFFmpegCommand(ArrayList<LabeledTimeIntervals> compositedOverlays, String filterCommand,
                                      boolean isFromGallery, int imgHeight, int imgWidth) {

        // Whole seconds from integer division: a trim of 15500 ms gives -t 15.
        int recordDuration = (videoEnd - videoStart) / 1000;

        String ffmpegEmbedSize;
        if (imgHeight > imgWidth) {
            ffmpegEmbedSize = "270:480";
        } else {
            ffmpegEmbedSize = "480:270";
        }

        String overlayImages = "";

        if (compositedOverlays.size() > 0) {
            for (int i = 0; i < compositedOverlays.size(); i++) {
                overlayImages += " -i " + compositedOverlays.get(i).label;
            }
        }

        // Input 0 is the still looped at 10 fps; inputs 1..n are the overlay PNGs in list order.
        String inputs = "-loop 1 -i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) +
                overlayImages + " -c:v " +
                "libx264 -r 10 -t " + recordDuration + " -strict experimental -preset ultrafast";

        // first overlay that has a display interval
        int intervalNumber = 0;
        // Overlays whose interval list is null are stepped over when choosing the time window of
        // the first overlay stage.
        while (compositedOverlays.get(intervalNumber).timeIntervals == null) {
            intervalNumber++;
            if (intervalNumber > compositedOverlays.size()) {
                break;
            }
        }

        double timeStart = compositedOverlays.get(intervalNumber).timeIntervals.get(0).start / 1000.0;
        double timeEnd = compositedOverlays.get(intervalNumber).timeIntervals.get(0).end / 1000.0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CapturedData.getInstance().getCapturedOverlay(), options);

        // Each overlay is scaled to the image size under a label imgK. With two overlays and no
        // filter the graph is
        // "[1:v]scale=WxH[img1];[2:v]scale=WxH[img2];[0:v][img1]overlay=...[tmp1];[tmp1][img2]overlay=..."
        // and then [out].
        String scaleGraph = "[1:v]scale=" + imgWidth + "x" + imgHeight + "[img1];";
        String overlayGraph;

        if (filterCommand.equals("")) {
            // enable='between(t,a,b)' shows an overlay only between a and b seconds of output
            // time; the first stage's result is labeled tmp1 for the next stage.
            overlayGraph = "[0:v][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'[tmp1];";
        } else {
            overlayGraph = "[0:v]" + filterCommand + "[vid];[vid][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'[tmp1];";
        }

        if (compositedOverlays.size() > 1) {
            for (int i = 1; i < compositedOverlays.size(); i++) {
                double startTime = compositedOverlays.get(i).timeIntervals.get(0).start / 1000.0;
                double endTime = compositedOverlays.get(i).timeIntervals.get(0).end / 1000.0;

                scaleGraph += "[" + (i + 1) + ":v]scale=" + imgWidth + "x" + imgHeight + "[img" + (i + 1) + "];";
                if (i == compositedOverlays.size() - 1) {
                    overlayGraph += "[tmp" + i + "][img" + (i + 1) + "]overlay=0:0:enable='between(t," + startTime + "," + endTime + ")'";
                } else {
                    overlayGraph += "[tmp" + i + "][img" + (i + 1) + "]overlay=0:0:enable='between(t," + startTime + "," + endTime + ")'[tmp" + (i + 1) + "];";
                }
            }
        } else if (compositedOverlays.size() == 1) {
            // With a single overlay the graph is rebuilt without the trailing [tmp1]; so that
            // [out] can be appended directly.
            if (filterCommand.equals("")) {
                overlayGraph = "[0:v][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'";
            } else {
                overlayGraph = "[0:v]" + filterCommand + "[vid];[vid][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'";
            }
        }

        String command = inputs + " -pix_fmt yuv420p -filter_complex " + scaleGraph + overlayGraph;
        if (isFromGallery) {
            // Gallery output keeps the image size; other output is scaled to 270:480 or 480:270 by
            // orientation before [out].
            return command + "[out] -map [out] -crf 23 -preset ultrafast -y " + outputPath;
        }
        return command + ",scale=" + ffmpegEmbedSize + "[out] -map [out] -crf 23 -preset ultrafast -y " + outputPath;
    }

    /**
     * Renders the edited photo (or the overlay of a video) and runs the ffmpeg export.
     */
    private void exportPhoto() {
        // Chat save path. Videos get a MINI_KIND thumbnail and one flattened overlay layer, with
        // no per-text timing, before exportWithFilter. Images follow the same steps as
        // exportInBackground and run ffmpeg with request code 1002.
        FileOutputStream tempOut = null;
        try {
            File thumbParent = new File(MediaPaths.thumbDir);
            if (!thumbParent.exists()) {
                thumbParent.mkdirs();
            }

            File clipParent = new File(MediaPaths.clipDir);
            if (!clipParent.exists()) {
                clipParent.mkdirs();
            }

            if (CapturedData.getInstance().isVideo()) {
                hasOverlay = drawingView.paths.size() > 1 || hasText || smileLayout.getChildCount() > 0;
            }

            String thumbUrl = ImageUtils.newTempPhotoPath();

            // For a video, output the first frame as the thumbnail
            if (CapturedData.getInstance().isVideo()) {
                CapturedData.getInstance().setCapturedThumbPath(thumbUrl);
                OutputStream streamOut = new FileOutputStream(thumbUrl);

                Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(CapturedData.getInstance().getCapturedDataPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, streamOut);
                streamOut.close();
                if (hasOverlay) {
                    MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                    metaRet.setDataSource(CapturedData.getInstance().getCapturedDataPath());
                    int videoHeight = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    int videoWidth = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    metaRet.release();

                    Bitmap render;
                    if (!CapturedData.getInstance().isReporterModeOn() && !CapturedData.getInstance().isVideoLandscape()) {
                        // The same portrait swap as in exportInBackground, applied to a single
                        // frame.
                        render = renderFrame(videoHeight, videoWidth, false);
                    } else {
                        render = renderFrame(videoWidth, videoHeight, false);
                    }

                    CapturedData.getInstance().setCapturedOverlay(saveTempPng(render, ""));
                }
                exportWithFilter(thumbUrl, false);
            } else {
                if (!CapturedData.getInstance().getCapturedDataPath().contains(MediaPaths.rootDir)) {
                    CapturedData.getInstance().setCapturedDataPath(ImageUtils.newImagePath());
                }

                tempOut = new FileOutputStream(CapturedData.getInstance().getCapturedDataPath());
                Bitmap render = renderFrame(outputWidth, outputHeight, true);
                render.compress(Bitmap.CompressFormat.JPEG, 100, tempOut);
                ArrayList<LabeledTimeIntervals> pngs = new ArrayList<>();

                long dateTaken = new Date().getTime();
                CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);

                String path = saveTempPng(render, dateTakenStr.toString());

                // There is only one overlay for an image, so its time intervals stay empty
                CapturedData.getInstance().setCapturedOverlay(saveTempPng(render, ""));
                pngs.add(new LabeledTimeIntervals(path, null));

                tempOut.flush();
                tempOut.close();

                // Save it to disk so ffmpeg can use it
                String fileSystemPath = saveImageFile(false);

                if (!fileSystemPath.equals("")) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(new File(CapturedData.getInstance()
                            .getCapturedDataPath()).getAbsolutePath(), options);

                    int imgHeight = options.outHeight;
                    int imgWidth = options.outWidth;
                    ArrayList<LabeledTimeIntervals> compositedOverlays = buildOverlayOutputs(imgHeight, imgWidth);

                    CapturedData.getInstance().setCapturedDataPath(fileSystemPath);

                    String command = buildFFmpegCommand(compositedOverlays, getFilterCommand(), false, imgHeight, imgWidth);
                    // Code 1002 makes runFFmpegCommand mark the capture as a video and either
                    // return to chat or store the clip.
                    runFFmpegCommand(command.split(" "), null, 1002, true, hasMusic, soundParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
        } finally {
            if (tempOut != null) {
                try {
                    tempOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the first child and the first EditorResult with this id; an id that matches neither
     * leaves both untouched.
     */
    private void removeSticker(int id) {
        for (int i = 0; i < smileLayout.getChildCount(); i++) {
            if (smileLayout.getChildAt(i).getId() == id) {
                smileLayout.removeViewAt(i);
                break;
            }
        }

        for (int i = 0; i < textResults.size(); i++) {
            if (textResults.get(i).id == id) {
                textResults.remove(i);
                return;
            }
        }
    }

    /**
     * Volume 0 or 1 on both channels plus the matching icon. The setting is kept as the user
     * default except for film-creator sessions that are not editing an existing clip.
     */
    private void setMute(boolean mute) {
        if (mute) {
            mediaPlayer.setVolume(0.0f, 0.0f);
            voiceButton.setImageResource(R.drawable.ic_sound_off);
            isMuted = true;
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f);
            voiceButton.setImageResource(R.drawable.ic_sound_on);
            isMuted = false;
        }

        if (!fromFilmCreator || getIntent().getBooleanExtra("edit.clip", false)) {
            UserPreferences.getInstance().setMuted(mute);
        }
    }

    /**
     * Export without sharing and without the save-only service path.
     */
    private void exportWithFilter(String thumbPath, boolean isFromGallery) {
        exportWithOverlays(thumbPath, isFromGallery, -1, false);
    }

    /**
     * A muted take is exported without audio, as SendToActivity sends it; a music mix keeps its
     * own handling of the clip's sound.
     */
    private String withoutSoundIfMuted(String command) {
        // Depends on the exact substring " -map 0:a? " that buildVideoCommand and buildTrimCommand
        // produce; -an keeps audio out of the output.
        return isMuted && !hasMusic ? command.replace(" -map 0:a? ", " -an -map 0:a? ") : command;
    }

    /**
     * Renders timed overlays when there are edits, picks outputPath, then sends the command to one
     * of four routes: a direct ffmpeg run for film-creator or share exports, a direct run for
     * chat, the service for save-only calls, or the service for a plain save.
     */
    private void exportWithOverlays(String thumbPath, boolean isFromGallery, int resultSharing, boolean forSave) {
        ArrayList<LabeledTimeIntervals> compositedOverlays = new ArrayList<>();

        long dateTaken = new Date().getTime();
        CharSequence dateTakenStr = DateFormat.format("yyyyMMdd_HHmmss", dateTaken);

        hasOverlay = drawingView.paths.size() > 1 || hasText || smileLayout.getChildCount() > 0;
        if (hasOverlay) {
            MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
            metaRet.setDataSource(CapturedData.getInstance().getCapturedDataPath());
            int videoHeight = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int videoWidth = Integer.valueOf(metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            try {
                metaRet.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ArrayList<ClipPreview> overlays;
            if (!CapturedData.getInstance().isReporterModeOn() && !CapturedData.getInstance().isVideoLandscape()) {
                overlays = buildOverlayList(videoHeight, videoWidth);
            } else {
                overlays = buildOverlayList(videoWidth, videoHeight);
            }

            CapturedData.getInstance().setCapturedOverlay(saveTempPng(overlays.get(0).thumbnail, ""));
            for (int i = 0; i < overlays.size(); i++) {
                compositedOverlays.add(new LabeledTimeIntervals(saveTempPng(overlays.get(i).thumbnail, dateTakenStr.toString() + i),
                        overlays.get(i).timeIntervals));
            }
        }

        // For shares, copyToGallery publishes the current working file and rewrites outputPath
        // itself; the branch below then picks the final outputPath in every case.
        if (resultSharing != -1) {
            outputPath = MediaUtils.getEditorDir() + "/" + dateTakenStr.toString() + getString(R.string.videoName);
            copyToGallery();
        }

        if (fromFilmCreator && !savingToDevice) {
            outputPath = MediaUtils.getEditorDir() + "/" + dateTakenStr.toString() + getString(R.string.videoName);
        } else if (isFromGallery) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dateTakenStr.toString()
                    + getString(R.string.videoName);
            copyToGallery();
        } else {
            outputPath = ImageUtils.newVideoPath();
        }

        if (hasMusic) {
            buildAudioParams();
        }

        // Film-creator and share exports run ffmpeg here without the watermark; only shares drop
        // the audio of a muted clip.
        if (!savingToDevice && (fromFilmCreator || resultSharing != -1)) {
            String command;
            if (hasOverlay) {
                command = buildVideoCommand(getFilterCommand(), false, compositedOverlays);
            } else {
                command = buildTrimCommand(getFilterCommand(), false);
            }
            if (resultSharing != -1) {
                command = withoutSoundIfMuted(command);
            }

            String[] commands = command.split(" ");

            int reqCode = resultSharing != -1 ? resultSharing : 1001;

            // The mixing pass gets a new output file name before the run.
            updateMusicOutputPath();
            runFFmpegCommand(commands, thumbPath, reqCode, isFromGallery, hasMusic, soundParams);
            return;
        }

        String command;
        if (hasOverlay) {
            command = buildVideoCommand(getFilterCommand(), isFromGallery, compositedOverlays);
        } else {
            command = buildTrimCommand(getFilterCommand(), isFromGallery);
        }

        // Paths in the command were escaped so that splitting on spaces keeps each path as one
        // argument; the marker is turned back into spaces in every argument.
        if (fromChat && !exportFromGallery) {
            command = withoutSoundIfMuted(command);
            String[] commands = command.split(" ");

            // restore spaces escaped in file paths
            for (int i = 0; i < commands.length; i++) {
                commands[i] = commands[i].replace("%20%^&!@##$%$%^", " ");
            }

            updateMusicOutputPath();
            runFFmpegCommand(commands, thumbPath, 1001, isFromGallery, hasMusic, soundParams);
            return;
        }

        // Save-only exports go to the service with location 4; the service intent is also set as
        // the activity result before the editor closes.
        if (forSave) {
            updateMusicOutputPath();
            command = withoutSoundIfMuted(command);

            String arParam = hasMusic ? buildAudioCommand(soundParams) : "";

            FFMpegExecuteConf camparam = new FFMpegExecuteConf(command, 4, CapturedData.getInstance().getCapturedDataPath(),
                    outputPath, null, compositedOverlays, true, null, false, -1, true,
                    hasMusic, arParam, hasMusic ? soundParams.getOutputPath() : "");

            Intent intent = new Intent(this, EditPhotoVideoService.class);
            intent.putExtra("ffmpegCommandConf", camparam);
            startService(intent);
            setResult(RESULT_OK, intent);

            new Handler(Looper.getMainLooper()).post(() -> onClipsSent());
            return;
        }

        updateMusicOutputPath();

        // Location 1 means gallery and 2 otherwise; the sound extras are repeated on the intent
        // beside the conf object.
        int videoLoc = isFromGallery ? 1 : 2;
        String arParam = hasMusic ? buildAudioCommand(soundParams) : "";
        FFMpegExecuteConf camparam = new FFMpegExecuteConf(command, videoLoc, CapturedData.getInstance().getCapturedDataPath(),
                outputPath, null, compositedOverlays, false, null, false, -1, !isFromGallery || !fromFilmCreator,
                hasMusic, arParam, hasMusic ? soundParams.getOutputPath() : "");

        EventTracker.logEvent("vq_clip_editor_save");
        Intent intent = new Intent(this, EditPhotoVideoService.class);
        intent.putExtra("ffmpegCommandConf", camparam);
        intent.putExtra("isAddSound", hasMusic);
        intent.putExtra("ffmpegAddSoundeCode", hasMusic ? buildAudioCommand(soundParams) : "");
        intent.putExtra("adedSoundOutputPath", hasMusic ? soundParams.getOutputPath() : "");

        startService(intent);

        // Cleared here so a later export is no longer kept off the chat branch.
        exportFromGallery = false;
        new Handler(Looper.getMainLooper()).post(() -> onSavedProcessing(isFromGallery));
    }

    private void onClipsSent() {
        hideProgress();
        UiHelper.showToast(getApplicationContext(), getString(R.string.send_to_clips_processing));
        finish();
    }

    private void onSavedProcessing(boolean isFromGallery) {
        hideProgress();
        UiHelper.showToast(getApplicationContext(), getString(isFromGallery ?
                R.string.save_in_gallery_processing : R.string.save_to_my_films_processing));
        finish();
    }

    /**
     * Constructs the ffmpeg command that trims the video and draws the overlays on it.
     *
     * @param editedCommands     The ffmpeg filter that describes the video effect.
     * @param isFromGallery      True to add the watermark.
     * @param compositedOverlays The overlay images with their display intervals.
     * @return The ffmpeg command
     */
    private String buildVideoCommand(String editedCommands, boolean isFromGallery,
                                     ArrayList<LabeledTimeIntervals> compositedOverlays) {
        double trimStart = videoStart;
        double trimLength = videoEnd - videoStart;
        // Seconds go into the seconds field as a decimal: videoStart 2500 and videoEnd 12500 give
        // " -ss 00:00:2.5 -t 00:00:10.0".
        String timeTrim = " -ss 00:00:" + trimStart / 1000.0 + " -t 00:00:" + trimLength / 1000.0;

        MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
        metaRet.setDataSource(CapturedData.getInstance().getCapturedDataPath());
        String rotation = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String hght = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String wdth = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            metaRet.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int rotationVal = Integer.parseInt(rotation);
        int videoHeight = Integer.parseInt(hght);
        int videoWidth = Integer.parseInt(wdth);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CapturedData.getInstance().getCapturedOverlay(), options);
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;

        // Chooses the 480 side from the rotation and the stored size, so the output keeps its
        // aspect ratio.
        if (MediaUtils.needsDimensionSwap(rotationVal, videoHeight, videoWidth)) {
            scaleParam = "-1:480";
        } else {
            scaleParam = "480:-1";
        }

        String overlayImages = "";

        // Overlay PNGs follow the video, and the watermark when present, as inputs: without a
        // watermark they are inputs 1..n, with one they are inputs 2..n+1.
        if (compositedOverlays.size() > 0) {
            for (int i = 0; i < compositedOverlays.size(); i++) {
                overlayImages += " -i " + compositedOverlays.get(i).label;
            }
        }

        // first overlay that has a display interval
        int intervalNumber = 0;
        while (compositedOverlays.get(intervalNumber).timeIntervals == null) {
            intervalNumber++;
            if (intervalNumber > compositedOverlays.size()) {
                break;
            }
        }

        double timeStart = compositedOverlays.get(intervalNumber).timeIntervals.get(0).start / 1000.0;
        double timeEnd = compositedOverlays.get(intervalNumber).timeIntervals.get(0).end / 1000.0;

        String ffmpegCommand;
        // Gallery output adds the watermark as input 1, placed 25 px from the bottom-right corner
        // by W-w-25:H-h-25, and is not rescaled at the end.
        if (isFromGallery) {
            ensureWatermarkExists();
            String inputs = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) +
                    " -i " + MediaPaths.externalDir + "/watermark.png" + overlayImages +
                    timeTrim + " -strict experimental -preset ultrafast";
            // When the overlay is the video size turned by 90 degrees and the stream is unrotated,
            // each overlay is first scaled to the video size; otherwise the overlay inputs are fed
            // in as they are.
            if (matchesRotatedSize(videoHeight, videoWidth, imgHeight, imgWidth, rotationVal)) {
                String scaleGraph = "[2:v]scale=" + videoWidth + "x" + videoHeight + "[img1];";
                String overlayGraph;
                if (editedCommands.equals("")) {
                    overlayGraph = "[0:v][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][img1]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                } else {
                    overlayGraph = "[0:v]" + editedCommands
                            + "[vid];[vid][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][img1]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                }
                if (compositedOverlays.size() > 1) {
                    for (int i = 1; i < compositedOverlays.size(); i++) {
                        double startTime = compositedOverlays.get(i).timeIntervals.get(0).start / 1000.0;
                        double endTime = compositedOverlays.get(i).timeIntervals.get(0).end / 1000.0;
                        int input = i + 1;
                        int label = input + 1;
                        if (i == compositedOverlays.size() - 1) {
                            scaleGraph += "[" + (input + 1) + ":v]scale=" + videoWidth + "x" + videoHeight + "[img" + label + "];";
                            overlayGraph += "[tmp" + i + "][img" + label + "]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'";
                            // After the last overlay, i is set past the loop bound so the loop
                            // ends. With the watermark at input 1, overlay i sits at input i + 2
                            // and is labeled img(i + 2), while the first overlay at input 2 is
                            // labeled img1.
                            i = input;
                        } else {
                            scaleGraph += "[" + (input + 1) + ":v]scale=" + videoWidth + "x" + videoHeight + "[img" + label + "];";
                            overlayGraph += "[tmp" + i + "][img" + label + "]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'[tmp" + input + "];";
                        }
                    }
                } else if (compositedOverlays.size() == 1) {
                    if (editedCommands.equals("")) {
                        overlayGraph = "[0:v][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][img1]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    } else {
                        overlayGraph = "[0:v]" + editedCommands
                                + "[vid];[vid][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][img1]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    }
                }
                // -map 0:a? takes the source audio if there is any, and -map [out] the finished
                // video.
                ffmpegCommand = inputs + " -filter_complex " + scaleGraph + overlayGraph
                        + "[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y " + outputPath;
            } else {
                String overlayGraph;
                if (editedCommands.equals("")) {
                    overlayGraph = "[0:v][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][2:v]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                } else {
                    overlayGraph = "[0:v]" + editedCommands
                            + "[vid];[vid][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][2:v]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                }
                if (compositedOverlays.size() > 1) {
                    for (int i = 1; i < compositedOverlays.size(); i++) {
                        double startTime = compositedOverlays.get(i).timeIntervals.get(0).start / 1000.0;
                        double endTime = compositedOverlays.get(i).timeIntervals.get(0).end / 1000.0;
                        int input = i + 1;
                        if (i == compositedOverlays.size() - 1) {
                            overlayGraph += "[tmp" + i + "][" + (input + 1) + ":v]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'";
                            i = input;
                        } else {
                            overlayGraph += "[tmp" + i + "][" + (input + 1) + ":v]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'[tmp" + input + "];";
                        }
                    }
                } else if (compositedOverlays.size() == 1) {
                    if (editedCommands.equals("")) {
                        overlayGraph = "[0:v][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][2:v]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    } else {
                        overlayGraph = "[0:v]" + editedCommands
                                + "[vid];[vid][1:v]overlay=W-w-25:H-h-25[vidbg];[vidbg][2:v]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    }
                }
                ffmpegCommand = inputs + " -filter_complex " + overlayGraph
                        + "[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y " + outputPath;
            }
        } else {
            String inputs = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) +
                    overlayImages + timeTrim + " -strict experimental -preset ultrafast";
            // Without the watermark, overlay i sits at input i + 1. With two scaled overlays the
            // graph is
            // "[1:v]scale=WxH[img1];[2:v]scale=WxH[img2];[0:v][img1]overlay=...[tmp1];[tmp1][img2]overlay=...,scale=480:-1[out]".
            if (matchesRotatedSize(videoHeight, videoWidth, imgHeight, imgWidth, rotationVal)) {
                String scaleGraph = "[1:v]scale=" + videoWidth + "x" + videoHeight + "[img1];";
                String overlayGraph;
                if (editedCommands.equals("")) {
                    overlayGraph = "[0:v][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'[tmp1];";
                } else {
                    overlayGraph = "[0:v]" + editedCommands + "[vid];[vid][img1]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                }
                if (compositedOverlays.size() > 1) {
                    for (int i = 1; i < compositedOverlays.size(); i++) {
                        double startTime = compositedOverlays.get(i).timeIntervals.get(0).start / 1000.0;
                        double endTime = compositedOverlays.get(i).timeIntervals.get(0).end / 1000.0;
                        int input = i + 1;
                        if (i == compositedOverlays.size() - 1) {
                            scaleGraph += "[" + input + ":v]scale=" + videoWidth + "x" + videoHeight + "[img" + input + "];";
                            overlayGraph += "[tmp" + i + "][img" + input + "]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'";
                            i = input;
                        } else {
                            scaleGraph += "[" + input + ":v]scale=" + videoWidth + "x" + videoHeight + "[img" + input + "];";
                            overlayGraph += "[tmp" + i + "][img" + input + "]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'[tmp" + input + "];";
                        }
                    }
                } else if (compositedOverlays.size() == 1) {
                    if (editedCommands.equals("")) {
                        overlayGraph = "[0:v][img1]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'";
                    } else {
                        overlayGraph = "[0:v]" + editedCommands + "[vid];[vid][img1]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    }
                }
                ffmpegCommand = inputs + " -filter_complex " + scaleGraph + overlayGraph + ",scale=" + scaleParam
                        + "[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y " + outputPath;
            } else {
                String overlayGraph;
                if (editedCommands.equals("")) {
                    overlayGraph = "[0:v][1:v]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'[tmp1];";
                } else {
                    overlayGraph = "[0:v]" + editedCommands + "[vid];[vid][1:v]overlay=0:0:enable='between(t,"
                            + timeStart + "," + timeEnd + ")'[tmp1];";
                }
                if (compositedOverlays.size() > 1) {
                    for (int i = 1; i < compositedOverlays.size(); i++) {
                        double startTime = compositedOverlays.get(i).timeIntervals.get(0).start / 1000.0;
                        double endTime = compositedOverlays.get(i).timeIntervals.get(0).end / 1000.0;
                        int input = i + 1;
                        if (i == compositedOverlays.size() - 1) {
                            overlayGraph += "[tmp" + i + "][" + input + ":v]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'";
                            i = input;
                        } else {
                            overlayGraph += "[tmp" + i + "][" + input + ":v]overlay=0:0:enable='between(t,"
                                    + startTime + "," + endTime + ")'[tmp" + input + "];";
                        }
                    }
                } else if (compositedOverlays.size() == 1) {
                    if (editedCommands.equals("")) {
                        overlayGraph = "[0:v][1:v]overlay=0:0:enable='between(t," + timeStart + "," + timeEnd + ")'";
                    } else {
                        overlayGraph = "[0:v]" + editedCommands + "[vid];[vid][1:v]overlay=0:0:enable='between(t,"
                                + timeStart + "," + timeEnd + ")'";
                    }
                }
                ffmpegCommand = inputs + " -filter_complex " + overlayGraph + ",scale=" + scaleParam
                        + "[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y " + outputPath;
            }
        }
        return ffmpegCommand;
    }

    /**
     * Constructs the ffmpeg command that trims the video.
     *
     * @param editedCommands The ffmpeg filter that describes the video effect.
     * @param isFromGallery  True to add the watermark.
     * @return The ffmpeg command
     */
    private String buildTrimCommand(String editedCommands, boolean isFromGallery) {
        // Trim-only command for clips without overlays. Without a filter and without the watermark
        // it reads "-i in -ss 00:00:0.0 -t 00:00:10.0 -strict experimental -filter_complex
        // [0:v]scale=480:-1[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y out".
        MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
        metaRet.setDataSource(CapturedData.getInstance().getCapturedDataPath());
        String rotation = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String hght = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String wdth = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            metaRet.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (MediaUtils.needsDimensionSwap(Integer.parseInt(rotation), Integer.parseInt(hght), Integer.parseInt(wdth))) {
            scaleParam = "-1:480";
        } else {
            scaleParam = "480:-1";
        }

        double trimStart = videoStart;
        double trimLength = videoEnd - videoStart;
        String timeTrim = " -ss 00:00:" + trimStart / 1000.0 + " -t 00:00:" + trimLength / 1000.0;

        String inputs;
        if (isFromGallery) {
            ensureWatermarkExists();
            inputs = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) + " -i " + MediaPaths.externalDir
                    + "/watermark.png" + timeTrim + " -strict experimental -preset ultrafast";
            // The filtered variants also pass -vcodec mpeg4; the unfiltered ones leave the encoder
            // choice to ffmpeg.
            if (editedCommands.equals("")) {
                return inputs + " -filter_complex [0:v][1:v]overlay=W-w-25:H-h-25[out] -map 0:a? -map " +
                        "[out]" + " -preset ultrafast -y " + outputPath;
            }
            return inputs + " -filter_complex [0:v]" + editedCommands
                    + "[vid];" + "[vid][1:v]overlay=W-w-25:H-h-25[out] -map 0:a? -map [out] -preset ultrafast -vcodec mpeg4 -y " + outputPath;
        }
        inputs = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) + timeTrim + " -strict experimental";
        if (editedCommands.equals("")) {
            return inputs + " -filter_complex [0:v]" + "scale=" + scaleParam +
                    "[out] -map 0:a? -map [out]" + " -crf 23 -preset ultrafast -y " + outputPath;
        }
        return inputs + " -filter_complex [0:v]" + editedCommands + "[vid]" + ";[vid]scale=" + scaleParam +
                "[out] -map 0:a? -map [out]" + " -crf 23" + " -preset ultrafast -vcodec mpeg4" + " -y " + outputPath;
    }

    /**
     * Index 0 and any index above 5 give an empty string, which every command builder treats as no
     * filter stage.
     */
    private String getFilterCommand() {
        switch (filterIndex) {
            case 0:
                return "";
            case 1:
                return "curves=r='1/0.5':g='1/0.5':b='1/0.5'";
            case 2:
                return "hue=s=0";
            case 3:
                return "curves=blue='1/0'";
            case 4:
                return "curves=red='1/0'";
            case 5:
                return "curves=green='1/0'";
            default:
                return "";
        }
    }

    /**
     * Runs the command, then on success decides by request code: 1004 and 1005 share, 1001
     * finishes a video save, 1002 finishes a still-to-video conversion, 1003 exports again with
     * the watermark. When hasSound is set it first runs the mixing pass, which calls back in here
     * with hasSound false, so this handling runs once, after the mix.
     */
    private void runFFmpegCommand(String[] command, String thumbPath, int resultSharing,
                                  boolean isFromGallery, boolean hasSound, ClipFFMpegParams soundValues) {

        executeCommand(command, new ProcessCallback() {
            @Override
            public void onSuccess() {
                if (hasSound) {
                    // mix in the music as a second pass
                    runSoundCommand(soundValues, thumbPath, resultSharing, isFromGallery);
                    return;
                }
                hideProgress();
                if (resultSharing != 1004 && resultSharing != 1005) {
                    if (resultSharing == 1001) {
                        // The source file is deleted only when it lives under the app's root
                        // directory and the editor was not opened by the film creator.
                        String path = CapturedData.getInstance().getCapturedDataPath();
                        if (!TextUtils.isEmpty(path) && path.contains(MediaPaths.rootDir)) {
                            File video = new File(path);
                            if (video.exists() && !fromFilmCreator) {
                                video.delete();
                            }
                        }

                        CapturedData.getInstance().setCapturedDataPath(outputPath);
                        if (isFromGallery) {
                            // A film-creator gallery export returns the new file with its
                            // position, clip id, thumbnail, duration, type flag and mute flag to
                            // the caller; a device save only shows a toast and clears
                            // savingToDevice.
                            if (fromFilmCreator && !savingToDevice) {
                                EventTracker.logEvent("vq_clip_editor_save");
                                String thumb = MediaUtils.saveVideoThumbnail(outputPath);
                                Intent intent = new Intent();
                                intent.putExtra("url", outputPath);
                                intent.putExtra("position", mediaPosition);
                                intent.putExtra("clip_id", clipId);
                                intent.putExtra("thumb_path", thumb);
                                intent.putExtra("duration", AppUtils.getVideoDuration(outputPath));
                                intent.putExtra("type", true);
                                intent.putExtra("is_mute", isMuted);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                UiHelper.showToast(ClipEditorActivity.this, getString(R.string.text_saved_in_gallery));
                                savingToDevice = false;
                            }

                            CapturedData.getInstance().setBackCameraRotation("");
                            CapturedData.getInstance().setFrontCameraRotation("");
                            return;
                        }
                        try {
                            // The thumbnail is written to the thumbPath given to the export;
                            // ThumbnailUtils may return null, in which case the file stays empty.
                            OutputStream out = new FileOutputStream(thumbPath);
                            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(CapturedData.getInstance().getCapturedDataPath(),
                                    MediaStore.Video.Thumbnails.MINI_KIND);
                            if (thumb != null) {
                                thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (!fromChat) {
                            saveClipToDatabase(thumbPath);
                            return;
                        }
                        EventTracker.logEvent("vq_clip_editor_save");
                        Intent intent = new Intent();
                        intent.putExtra("media.path", outputPath);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    if (resultSharing == 1002) {
                        String path = CapturedData.getInstance().getCapturedDataPath();
                        CapturedData.getInstance().setCapturedDataPath(outputPath);
                        CapturedData.getInstance().setVideo(true);
                        if (fromChat) {
                            EventTracker.logEvent("vq_clip_editor_save");
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                        // path is still the image the video was made from, so it becomes the
                        // stored thumbnail.
                        saveClipToDatabase(path);
                        return;
                    }
                    if (resultSharing == 1003) {
                        CapturedData.getInstance().setCapturedDataPath(outputPath);
                        CapturedData.getInstance().setVideo(true);
                        exportWithFilter(null, true);
                    }
                    return;
                }
                String path = CapturedData.getInstance().getCapturedDataPath();
                if (!TextUtils.isEmpty(path) && path.contains(MediaPaths.rootDir)) {
                    File video = new File(path);
                    if (video.exists() && !fromFilmCreator) {
                        video.delete();
                    }
                }

                CapturedData.getInstance().setCapturedDataPath(outputPath);
                shareVideo(CapturedData.getInstance().getCapturedDataPath(), resultSharing);
            }

            @Override
            public void onError() {
                UiHelper.showToastRes(ClipEditorActivity.this, R.string.error_something_went_wrong);
            }
        });
    }

    /**
     * Falls back to the video path stored in preferences when the capture path is null; looping is
     * turned off while trimming, and the trim screen answers under request code 1001.
     */
    private void openTrim() {
        String path = CapturedData.getInstance().getCapturedDataPath() == null
                ? PreferenceStore.getInstance().loadString("video_path", "")
                : CapturedData.getInstance().getCapturedDataPath();

        if (CapturedData.getInstance().isVideo()) {
            mediaPlayer.setLooping(false);
        }
        effectsOpen = false;
        paintMode = false;

        highlightToolButton(R.id.imgTrim);

        Intent intent = new Intent(this, CapturedData.getInstance().isVideo() ? TrimActivityVideo.class : TrimActivityImage.class);
        intent.putExtra("is_from_chat", fromChat);
        intent.putExtra("trim.video.path", path);
        intent.putExtra("attached.from.gallery", getIntent().getBooleanExtra("attached.from.gallery", false));
        intent.putExtra("trim.video.duration", getPlaybackDuration());
        intent.putExtra("video_start", videoStart);
        intent.putExtra("video_end", videoEnd);

        startActivityForResult(intent, 1001);
    }

    /**
     * Loads 7 video or 22 image filter thumbnails, named by the prefix plus index through
     * getIdentifier; each thumbnail applies the filter with the same index.
     */
    private void loadFilterThumbnails() {
        String prefix;
        int filterCount;
        if (CapturedData.getInstance().isVideo()) {
            prefix = "video_filter";
            filterCount = 7;
        } else {
            prefix = "filter";
            filterCount = 22;
        }

        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.filter_image_width),
                getResources().getDimensionPixelSize(R.dimen.filter_image_height));

        ((LinearLayout) findViewById(R.id.filter_layout)).removeAllViews();

        for (int i = 0; i < filterCount; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(layout);
            int resId = getResources().getIdentifier(prefix + i, "drawable", getPackageName());
            ((ImageRequestManager) Glide.with(getApplicationContext())).fromResource(Integer.valueOf(resId))
                    .withDiskCacheStrategy(DiskCacheStrategy.RESOURCE).into(iv);
            ((LinearLayout) findViewById(R.id.filter_layout)).addView(iv);

            int finalI = i;
            iv.setOnClickListener(v -> applyFilter(finalI, v));
        }
    }

    /**
     * Releases both players and resets the stored filter to 0 so the next session starts without
     * one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        CapturedData.getInstance().setCapturedDataFilter(0);
    }

    /**
     * On OutOfMemoryError the file is decoded again with inSampleSize 2, halving each side:
     * 4000x3000 decodes to 2000x1500.
     */
    private static Bitmap decodeSafely(String url) {
        try {
            return BitmapFactory.decodeFile(url);
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            return BitmapFactory.decodeFile(url, options);
        }
    }

    /**
     * Milliseconds: the player's duration for videos, otherwise recordDuration * 1000, so
     * recordDuration 5 gives 5000.
     */
    private int getPlaybackDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }

        return CameraFragment.recordDuration * 1000;
    }

    /**
     * Saves a PNG in the temp film directory of the playback MediaPaths, not the chat storage
     * MediaPaths imported above. An empty name writes the fixed tempCanvas file, overwritten on
     * each call; the method returns null on failure.
     */
    private static String saveTempPng(Bitmap render, String dateTakenStr) {
        File tempFileRepository = new File(com.velralio.media.playback.MediaPaths.tempFilmDir);
        if (!tempFileRepository.exists()) {
            tempFileRepository.mkdirs();
        }
        try {
            String imageFileName = dateTakenStr.equals("") ? "tempCanvas" : dateTakenStr;
            String path = com.velralio.media.playback.MediaPaths.tempFilmDir + imageFileName + ".png";
            OutputStream tempOut = new FileOutputStream(path);
            render.compress(Bitmap.CompressFormat.PNG, 100, tempOut);
            tempOut.close();

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clearing first keeps a single polling subscription; ticks arrive every 100 ms on the main
     * thread.
     */
    private void startVideoProgressPolling() {
        disposables.clear();
        disposables.add(Flowable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {

                    // shows a text only inside its display interval
                    private void updateTextAlpha(int position, EditorResult textView) throws Exception {
                        // Full alpha inside the first interval and 0.2 outside; the visible flag
                        // keeps setAlpha from running on every tick. For 1000..3000 the text shows
                        // at 1000 and, once shown, hides at 3000.
                        int start = textView.timeIntervals.get(0).start;
                        int end = textView.timeIntervals.get(0).end;
                        if (position >= start && position <= end && !textView.visible) {
                            ((TextView) smileLayout.findViewById(textView.id)).setAlpha(1.0f);
                            textView.visible = true;
                            return;
                        }
                        if ((position <= start || position >= end) && textView.visible) {
                            ((TextView) smileLayout.findViewById(textView.id)).setAlpha(0.2f);
                            textView.visible = false;
                        }
                    }

                    // The seek bar shows position minus videoStart, and the label the time left
                    // until videoEnd.
                    @Override
                    public void onNext(Object o) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        seekBar.setProgress(currentPosition - videoStart);
                        durationText.setText(AppUtils.formatDuration(videoEnd - currentPosition));
                        Flowable.fromIterable(textResults).forEach(textView -> updateTextAlpha(currentPosition, textView));

                        // Music stops once the video has played longer than the chosen section:
                        // with musicStart 10000 and musicEnd 25000 it pauses 15000 ms after
                        // videoStart. With no track picked both are 0, so the idle player is
                        // paused on each tick.
                        if (currentPosition - videoStart > musicEnd - musicStart) {
                            PlayerHelper.pause(player);
                        }

                        // Playback and music restart from their starts once the position comes
                        // within 200 ms of videoEnd.
                        if (currentPosition >= videoEnd - 200) {
                            mediaPlayer.seekTo(videoStart);
                            mediaPlayer.start();
                            player.seekTo(musicStart);
                            PlayerHelper.play(player);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                }));
    }

    /**
     * For images, or when there is no video player, the seek bar itself is the clock: every tick
     * adds 100 ms, so a 5000 ms still wraps to 0 and restarts the music after 50 ticks.
     */
    private void startMusicProgressPolling() {
        disposables.clear();
        disposables.add(Flowable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {

                    // shows a text only inside its display interval
                    private void updateTextAlpha(int position, EditorResult textView) throws Exception {
                        int start = textView.timeIntervals.get(0).start;
                        int end = textView.timeIntervals.get(0).end;
                        if (position >= start && position <= end && !textView.visible) {
                            ((TextView) smileLayout.findViewById(textView.id)).setAlpha(1.0f);
                            textView.visible = true;
                            return;
                        }
                        if ((position <= start || position >= end) && textView.visible) {
                            ((TextView) smileLayout.findViewById(textView.id)).setAlpha(0.2f);
                            textView.visible = false;
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        int progress = seekBar.getProgress();
                        seekBar.setProgress(progress + 100);
                        durationText.setText(AppUtils.formatDuration(videoEnd - videoStart - progress));
                        Flowable.fromIterable(textResults).forEach(textView -> updateTextAlpha(progress, textView));

                        if (progress > musicEnd - musicStart) {
                            PlayerHelper.pause(player);
                        }

                        if (progress >= videoEnd - videoStart) {
                            seekBar.setProgress(0);
                            player.seekTo(musicStart);
                            PlayerHelper.play(player);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                }));
    }

    /**
     * The panel fades out over one second and turns GONE at the end. Child i slides by i * 100 -
     * 3000 px in i * 50 + 300 ms, so the first moves -3000 px in 300 ms and the third -2800 px in
     * 400 ms; fill-after keeps them there.
     */
    private void fadeOutToolbar(final View anim, final LinearLayout animInner) {
        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                anim.setClickable(false);
                animInner.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                anim.setVisibility(View.GONE);
                animInner.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setInterpolator(new DecelerateInterpolator());
        fadeOutAnim.setDuration(1000L);
        fadeOutAnim.setAnimationListener(animListener);

        anim.startAnimation(fadeOutAnim);
        for (int i = 0; i < animInner.getChildCount(); i++) {
            View v2 = animInner.getChildAt(i);

            AnimationSet animSet = new AnimationSet(true);
            animSet.setFillAfter(true);
            animSet.setDuration(i * 50 + 300);
            animSet.addAnimation(new TranslateAnimation(0.0f, 0.0f, 0.0f, i * 100 - 3000));

            v2.startAnimation(animSet);
        }
    }

    /**
     * Bottom margin in proportion to progress: progress 30 of 100 on a 400 px bar gives 120 px,
     * the same point that the picker's row 280 marks from the top.
     */
    private static void setBottomMargin(View view, int maxProgress, int progress, int imgHeight) {
        int yPosition = progress * imgHeight / maxProgress;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, yPosition);
        view.setLayoutParams(marginLayoutParams);
        view.requestLayout();
    }

    /**
     * Gives the mixing pass a new UUID-named file; soundParams must already exist, which the
     * export paths ensure by calling buildAudioParams first.
     */
    private void updateMusicOutputPath() {
        if (hasMusic) {
            String musicOutput = fromFilmCreator ? MediaPaths.editorDir : MediaPaths.clipDir;
            String name = UUID.randomUUID().toString() + ".mp4";
            musicOutput += name;
            soundParams.setOutputPath(musicOutput);
        }
    }

    /**
     * Videos mix the track with the first pass's output at outputPath, using the clip-sound flag
     * and both volumes; stills only lay the track under the output with the music volume.
     */
    private String buildAudioCommand(ClipFFMpegParams values) {
        if (CapturedData.getInstance().isVideo()) {
            return FfmpegCommands.buildMixCommand(
                    outputPath,
                    values.getClip().getMediaPath(),
                    values.isClipHasSound(),
                    values.getMusicPath(),
                    values.getTrimMusic(),
                    String.valueOf(values.getAudioVolume()),
                    String.valueOf(values.getVideoVolume()),
                    values.getMusicDuration(),
                    values.getVideoDuration(),
                    values.getOutputPath()
            );
        }

        return FfmpegCommands.buildImageVideoCommand(
                outputPath,
                values.getMusicPath(),
                values.getTrimMusic(),
                String.valueOf(values.getAudioVolume()),
                values.getMusicDuration(),
                values.getVideoDuration(),
                values.getOutputPath()
        );
    }

    /**
     * Selects the filter for a video or image.
     *
     * @param view The view that was touched
     */
    private void applyFilter(int filter, View view) {
        // The index is also stored in CapturedData, which onDestroy resets.
        filterIndex = filter;
        CapturedData.getInstance().setCapturedDataFilter(filterIndex);

        if (CapturedData.getInstance().isVideo()) {
            VideoGLView glView = videoView;
            VideoGLView.filter = filterIndex;
            glView.requestRender();
            return;
        }
        // For images index 0 is sent as R.id.none instead of 0.
        filterImageView.filter = filterIndex == 0 ? R.id.none : filterIndex;
        filterImageView.requestRender();
    }

    /**
     * Sticker ids come from the clock cut to int; the view is 80 px larger than the bitmap and
     * CENTER leaves the bitmap unscaled. The toolbar comes back even when bitmap is null.
     */
    private void addSticker(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView imageView = new ImageView(this);
            imageView.setId((int) System.currentTimeMillis());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setOnTouchListener(new DragTouchListener(this, false));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bitmap.getWidth() + 80,
                    bitmap.getHeight() + 80);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            smileLayout.addView(imageView, layoutParams);
            imageView.setImageBitmap(bitmap);
        }
        toolbar.setVisibility(View.VISIBLE);
        emojiconsField.setVisibility(View.GONE);
        smileLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens or closes the filter strip; opening selects the effects tool, hides paint controls and
     * reloads the thumbnails.
     */
    private void toggleEffects() {
        if (effectsOpen) {
            effectsOpen = false;
            filterScroll.setVisibility(View.GONE);
            filterScroll.setClickable(false);
            undoRedoLayout.setVisibility(View.VISIBLE);
            return;
        }
        effectsOpen = true;
        paintMode = false;
        highlightToolButton(R.id.imgEffects);
        filterScroll.setVisibility(View.VISIBLE);
        filterScroll.setClickable(true);
        undoRedoLayout.setVisibility(View.GONE);
        colorPickerLayout.setVisibility(View.GONE);
        loadFilterThumbnails();
    }

    /**
     * Videos pass the trimmed length, stills the full playback, as the length the music may cover,
     * together with the trim bounds.
     */
    private void openMusicPicker() {
        Navigator.openAttachMedia(this, 4, music,
                CapturedData.getInstance().isVideo() ? videoEnd - videoStart : getPlaybackDuration(),
                CapturedData.getInstance().getCapturedDataPath(), videoStart, videoEnd);
    }

    /**
     * The folder name ("Stickers" or "Emoji") chooses the assets; "Emoji" is the word
     * loadStickerBitmap checks in a path before enlarging small images. replace keeps a single
     * panel fragment in the container.
     */
    private void openEmoticonsFragment(String folderName) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        EmoticonsFragment fragment = new EmoticonsFragment();
        fragment.listener = stickerListener;
        Bundle bundle = new Bundle();
        bundle.putString("emoticons.stickers.folder.name", folderName);
        fragment.setArguments(bundle);
        transaction.replace(R.id.emoticons_stickers_container, fragment, fragment.getClass().getName());
        transaction.commit();
        toolbar.setVisibility(View.GONE);
    }

    /**
     * The tag holds 1 while the submenu is open and 0 or null while it is closed. Opening fades in
     * over one second while child i slides up from 2000 - i * 200 px in 900 - i * 50 ms, so the
     * first starts 2000 px down and takes 900 ms.
     */
    private void toggleSendMenu() {
        View viewAll = findViewById(R.id.send_menu);
        View submenu = findViewById(R.id.send_submenu_anim_container);
        LinearLayout viewInner = (LinearLayout) findViewById(R.id.send_submenu_container);

        if (viewAll.getTag() != null && ((Integer) viewAll.getTag()).intValue() != 0) {
            fadeOutToolbar(submenu, viewInner);
            viewAll.setTag(Integer.valueOf(0));
            return;
        }

        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                submenu.setVisibility(View.VISIBLE);
                viewInner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                submenu.setClickable(true);
                viewInner.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        Animation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setInterpolator(new DecelerateInterpolator());
        fadeInAnim.setDuration(1000L);
        fadeInAnim.setAnimationListener(animListener);

        submenu.startAnimation(fadeInAnim);

        for (int i = 0; i < viewInner.getChildCount(); i++) {
            View v2 = viewInner.getChildAt(i);

            AnimationSet animSet = new AnimationSet(true);
            animSet.setFillAfter(true);
            animSet.setDuration(900 - i * 50);
            animSet.setInterpolator(new ParabolicInterpolator());
            animSet.addAnimation(new TranslateAnimation(0.0f, 0.0f, 2000 - i * 200, 0.0f));

            v2.startAnimation(animSet);
        }

        viewAll.setTag(Integer.valueOf(1));
    }

    /**
     * Chat callers export through exportPhoto; everyone else goes through exportAndSend with
     * saveOnly set.
     */
    private void saveEdited() {
        filterScroll.setVisibility(View.GONE);
        if (fromChat) {
            showProgress();
            Executors.newSingleThreadExecutor().execute(() -> exportPhoto());
        } else {
            exportAndSend(false, true);
        }
        EventTracker.logEventWithProperties("vq_edit_clip_send", null);
    }

    /**
     * savingToDevice is set before the work starts so exportWithOverlays skips the film-creator
     * output.
     */
    private void saveToDevice() {
        showProgress();
        savingToDevice = true;
        Executors.newSingleThreadExecutor().execute(() -> saveClip());
    }

    private void shareTo(int requestCode) {
        showProgress();
        Executors.newSingleThreadExecutor().execute(() -> shareClip(requestCode));
    }

    /**
     * The picked color goes to the brush, the live path, the edit field and three tints; the seek
     * bar progress is saved so initEditor can restore it.
     */
    private void applyColor(int pickedColor, int progress) {
        color = pickedColor;
        DrawingView drawing = drawingView;
        drawing.strokeColor = color;
        drawing.strokePaint.setColor(color);
        // The last path is the live one, so the new color applies to the next stroke while
        // finished strokes keep theirs. Requires at least one entry in paths.
        drawing.paths.get(drawing.paths.size() - 1).color = color;
        editText.setTextColor(pickedColor);
        PrefsHelper.getPrefs(this).edit().putInt("com.vquick.color", progress).apply();
        colorSeekBar.getThumb().setColorFilter(pickedColor, PorterDuff.Mode.SRC_ATOP);
        paintButton.setColorFilter(pickedColor, PorterDuff.Mode.SRC_ATOP);
        colorPickerImage.setColorFilter(pickedColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * outputPath moves to the mix output before the second run, so the success handling and the
     * database entry refer to the mixed file.
     */
    private void runSoundCommand(ClipFFMpegParams params, String thumbPath, int resultSharing, boolean isFromGallery) {
        if (hasMusic) {
            String[] commands = buildAudioCommand(params).split(" ");
            outputPath = params.getOutputPath();
            runFFmpegCommand(commands, thumbPath, resultSharing, isFromGallery, false, null);
        }
    }

    private void shareVideo(String path, int requestCode) {
        ShareUtil.share(this, path, requestCode == 1004 ? ShareUtil.Mode.FACEBOOK : ShareUtil.Mode.YOUTUBE);
    }

    /**
     * Stores the finished media as a clip row: type 4 with the file's own duration for videos,
     * type 3 with recordDuration * 1000 ms for stills. Stills without a thumbnail use the media
     * itself. The editor closes either way, with RESULT_OK or RESULT_CANCELED.
     */
    private void saveClipToDatabase(String thumbUrl) {
        String videoPath = CapturedData.getInstance().getCapturedDataPath();

        int videoDuration;
        int type;
        if (CapturedData.getInstance().isVideo()) {
            videoDuration = AppUtils.getVideoDuration(videoPath);
            type = 4;
        } else {
            videoDuration = CameraFragment.recordDuration * 1000;
            type = 3;
        }

        ContentValues clip = new ContentValues();
        clip.put("user_id", Long.valueOf(UserPreferences.getInstance().getUserId()));
        clip.put("username", UserPreferences.getInstance().getDisplayName());
        clip.put("size", Long.valueOf(new File(videoPath).length()));
        clip.put("auto_delete", Boolean.FALSE);
        clip.put("created_date", Long.valueOf(System.currentTimeMillis()));
        clip.put("duration", Integer.valueOf(videoDuration));
        clip.put("clip_type", CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
        clip.put("clip_dependence", Integer.valueOf(FlagUtils.withClipFlag(ClipsEnum.LIVE.flag)));
        clip.put("media_path", videoPath);

        if (!TextUtils.isEmpty(thumbUrl)) {
            clip.put("media_thumb", thumbUrl);
        } else if (!CapturedData.getInstance().isVideo()) {
            clip.put("media_thumb", videoPath);
        }

        EventTracker.logEvent("vq_clip_editor_save");
        if (LocalContentStore.getInstance(this).saveClipWithDependence(clip, type)) {
            UiHelper.showToastRes(this, R.string.clip_successfully_add);
            setResult(RESULT_OK);
        } else {
            UiHelper.showToastRes(this, R.string.error_something_went_wrong);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // true when the overlay matches the video size rotated by 90 degrees
    private static boolean matchesRotatedSize(int videoHeight, int videoWidth,
                                              int imgHeight, int imgWidth, int rotation) {
        // A 1920-wide, 1080-tall video at rotation 0 matches a 1080-wide, 1920-tall overlay; at
        // rotation 90 or 270 it never matches.
        return videoHeight == imgWidth &&
                videoWidth == imgHeight &&
                (rotation == 0 || rotation == 180);
    }

    /**
     * EMPTY shows the trash during a drag, FILL marks the touch over it, NONE means no drag.
     */
    public enum RECYCLE_STATE {EMPTY, FILL, NONE}

    /**
     * Takes 20 frames at even steps over the video, then loads the filter thumbnails on the main
     * thread even if extraction failed.
     */
    final class FrameExtractTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            int count = 20;
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(CapturedData.getInstance().getCapturedDataPath());
                // getFrameAtTime takes microseconds, so a 10000 ms video gives steps of 500000 and
                // frames at 0, 0.5 s and so on up to 9.5 s; the int product stays in range for
                // durations up to 2147483 ms.
                int interval = mediaPlayer.getDuration() * 1000 / count;
                for (int i = 0; i < count; i++) {
                    frames.add(mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadFilterThumbnails();
        }
    }
}
