/*
 * Runs a camera screen on the legacy android.hardware.Camera API: it opens the front or back
 * camera onto a SurfaceView, takes stills through takePicture and records clips with MediaRecorder
 * under countdown timers. Two flags, reporterMode and manualMode, select the mode. Standard mode
 * records one timed take. Reporter mode records a front-camera take and then a back-camera take,
 * and an FFmpeg chain that starts at rotateReporterVideo can join the two. Manual mode collects
 * takes into a clip list for FilmCreatorActivity. Results go into the CapturedData singleton, and
 * then ClipEditorActivity, EditPhotoVideoService or an activity result takes over.
 */
package com.velralio.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.App;
import com.velralio.app.common.SuggestPrefs;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.db.PreferenceStore;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.media.playback.MediaUtils;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.media.FileDeleter;
import com.velralio.tabs.tab.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main Camera Fragment
 */
public final class CameraFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult reruns initCamera
     * only when this code comes back with every permission granted.
     */
    private static final int REQUEST_PERMISSIONS = 3;
    /**
     * Request code for ClipEditorActivity started from the normal flows; onActivityResult takes no
     * action for this code whatever the result, so the camera simply stays open when the editor
     * returns.
     */
    private static final int REQUEST_VIDEO_EDITOR = 11;
    /**
     * Request code for the editor opened from chat; an OK result from it makes the whole activity
     * finish with RESULT_OK through finishWithResult.
     */
    private static final int REQUEST_VIDEO_EDITOR_CHAT = 600;
    /**
     * Values -1 and -2 equal DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, so
     * showRatingDialog can switch on the button index handed to its click listener.
     */
    private static final int DIALOG_OK = -1;
    private static final int DIALOG_CANCEL = -2;
    /**
     * Take length in seconds, shared statically. bindViews, the number picker, setManualModeUi and
     * onResume write it, and buildImageCommand reads it as the -t length of the video made from a
     * still.
     */
    public static int recordDuration = 10;
    /**
     * Preview size chosen by configurePreviewSize; it stays static so that getRecordingProfile can
     * pick a camcorder quality and onPictureTaken can size its decode from it.
     */
    public static Camera.Size previewSize;
    //UI
    View rootView;
    private SurfaceView surfaceView;
    ProgressBar progressBar;
    TextView progressTimerText;
    TextView timeText;
    ImageView bigCircleImage;
    ImageView middleCircleImage;
    ImageView smallCircleImage;
    private ImageView standardModeButton;
    private ImageView reporterModeButton;
    ImageView recordButton;
    FrameLayout rotateCameraLayout;
    RelativeLayout mainLayout;
    /**
     * Two faces of the camera-switch button; the in and out animators flip between them, and
     * setCameraDistance in onCreateView sets their perspective.
     */
    private View cardBack;
    private View cardFront;
    /**
     * Card-flip animators, reloaded by initAnimators on every switch tap; the end listener on
     * inAnimator is what actually switches the camera.
     */
    private AnimatorSet outAnimator;
    private AnimatorSet inAnimator;
    ImageView flashButton;
    RelativeLayout rotateImagesLayout;
    ImageView redCaptureImage;
    private RelativeLayout progressLayout;
    ImageView closeButton;
    private ImageView manualModeButton;
    ImageView captureButton;
    /**
     * Holds the reporter countdown bar and label; shown for front-camera reporter takes and hidden
     * for back-camera takes.
     */
    private View reporterProgressLayout;
    private ProgressBar reporterProgressBar;
    private TextView reporterProgressText;
    private TextView cameraModeText;
    /**
     * Cover above the preview; it is hidden each time a camera is opened onto the surface.
     */
    private View blackScreenView;
    /**
     * Inline container for the duration NumberPicker, rotated with the controls by the orientation
     * listener; overlayView below it blocks taps on the preview while it is open.
     */
    private View dialogLayout;
    private View overlayView;
    /**
     * Loaded in initAnimators for fading effects; no other shown code starts them.
     */
    private Animation fadeIn500;
    private Animation fadeOut500;
    //Video Recording
    private MediaRecorder mediaRecorder;
    /**
     * Holder of surfaceView. The preview and MediaRecorder both draw into its surface, and
     * surfaceCallback is added to it on each camera (re)open.
     */
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Destination file of the current take or still. prepareOutputPath or the capture click sets
     * it, startMediaRecorder writes to it, and onRecordingFinished publishes it, after runFFmpeg
     * step 2 has replaced it with the joined file.
     */
    String outputPath;
    /**
     * Directory that concatVideos strips from paths and writes its list file into; with an
     * "output" intent extra it holds that extra's value unchanged.
     */
    private String outputDir;
    /**
     * Joined reporter file produced by FFmpeg step 2; it becomes outputPath when the join
     * succeeds.
     */
    private String reporterOutputPath;
    /**
     * Re-encoded copy of the front-camera take, named by swapping ".mp4" for "_rotate.mp4"; it is
     * the first entry in the concat list.
     */
    String rotatedReporterPath;
    private String rotatedCapturePath;
    /**
     * Takes finished in manual mode, in the order recorded; stopRecording appends to it and
     * finishRecordingSession hands it on and then clears it.
     */
    private ArrayList<Clip> clips;
    /**
     * Timer of the running take, or null between takes. stopRecording cancels it and sets it to
     * null, and the record button and capture release only act while it is set.
     */
    private CountDownTimer countDownTimer;
    private CameraFragmentListener listener;
    /**
     * Library wrapper loaded by initFfmpeg; runFFmpeg executes commands on it and stays null if
     * loading threw.
     */
    private FFmpeg ffmpeg;
    /**
     * Picture sizes supported by the open camera, cached by configurePreviewSize;
     * findClosestPictureSize reads only this list, so it is valid only after a preview has been
     * configured.
     */
    private List<Camera.Size> pictureSizes;
    /**
     * Created once in setupCamera and re-added whenever a camera is reopened; it starts the
     * preview when the surface exists and releases the camera when the surface goes.
     */
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Destination of the scaled video that EditPhotoVideoService produces through
     * buildVideoConfig.
     */
    private String ffmpegOutputPath;
    //Camera Switching
    private int frontCameraId;
    /**
     * Index of the first camera facing each way, or -1 when the device has none facing that way.
     */
    private int backCameraId;
    private int currentCameraId;
    /**
     * Degrees handed to setDisplayOrientation; onPictureTaken reuses it to turn back-camera
     * portrait stills upright.
     */
    private int previewOrientation;
    /**
     * Mounting angle of the current camera sensor; getRotationFilter maps it to an FFmpeg
     * transpose filter for the take.
     */
    private int sensorOrientation;
    /**
     * Y of the last ACTION_DOWN; handleTouch measures swipes and drag zoom from it.
     */
    private float touchStartY;
    private float touchEndY;
    /**
     * Pointer distance at the previous pinch event. zoomByDrag reuses it to hold the previous Y,
     * so a value left by one gesture seeds the next.
     */
    private float pinchStartDistance;
    //Flags
    private boolean cardFlipped = false;
    /**
     * Mode flags read across the class. The manual-mode click sets both, the reporter click sets
     * only reporterMode, and switchToStandardMode clears both.
     */
    boolean reporterMode;
    boolean manualMode;
    /**
     * True while a back-facing camera is open. It decides flash handling, mirroring of stills,
     * which rotation field is filled and which camera a flip goes to.
     */
    private boolean backCamera;
    private boolean flashOn;
    private boolean zooming;
    /**
     * Set once initCamera finds the permissions granted; stopRecording does nothing and onResume
     * reopens nothing until then.
     */
    private boolean cameraReady;
    /**
     * When true, initCamera restores the full control set with restoreUi and then clears it.
     */
    private boolean pendingReset = false;
    /**
     * Set for chat or external launches in initCamera; onResume clears it again unless the launch
     * came from chat.
     */
    private boolean cameraStopped;
    boolean recording;
    /**
     * True during the first second after a take's timer starts; stopRecording does not open the
     * chat editor while it is set.
     */
    boolean countdownRunning;
    /**
     * Launch-context flags; when set, a finished capture returns a result or opens the chat editor
     * instead of the normal editor flow.
     */
    boolean fromChat;
    boolean fromExternal;
    //Calendar
    private Calendar calendar;
    //Orientation fields
    private int rawOrientation = 0;
    /**
     * Device orientation rounded to 0, 90, 180 or 270. Capture uses it to set the landscape flag
     * and the recorder hint, and stills use it to pick extra rotation.
     */
    private int orientationStep = 0;
    /**
     * Absolute rotation, in degrees (-90, 0 or 90), applied to the on-screen controls and the
     * picker so they stay upright.
     */
    private int rotationAngle = 0;
    /**
     * Vertical travel in pixels that a single-finger move must exceed before it counts as a swipe
     * or a drag zoom.
     */
    private float swipeThreshold = 15;
    /**
     * Shared click handler for every control; it dispatches on the view id, and each case changes
     * both the mode flags and the visible controls.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_close:
                    // listener is set only when the host activity implements
                    // CameraFragmentListener (see onAttach); otherwise the close button just
                    // finishes the host.
                    if (listener != null) {
                        listener.onCloseClicked();
                    } else {
                        getActivity().finish();
                    }
                    break;
                // Standard Mode button
                case R.id.standard_mode_button:
                    showModeToast(R.string.standart_mode);
                    // The singleton flag is cleared first so later steps read this as a standard
                    // capture; switchToStandardMode then resets the flags and returns to the back
                    // camera.
                    CapturedData.getInstance().setReporterModeOn(false);
                    switchToStandardMode();
                    timeText.setEnabled(true);
                    break;
                // Manual Mode button
                case R.id.manual_mode_button:
                    // Manual mode starts on the front camera, which has no torch, so the flash
                    // toggle is hidden.
                    flashButton.setVisibility(View.INVISIBLE);
                    showModeToast(R.string.manual_mode);
                    // A new manual session starts with an empty clip list so
                    // finishRecordingSession counts only takes from this session.
                    clips.clear();
                    CapturedData.getInstance().setReporterModeOn(true);
                    // manualMode stays false while setReporterModeUi and switchToCamera run, so
                    // the reporter layout and labels apply first; setting manual afterwards lets
                    // setManualModeUi override them.
                    reporterMode = true;
                    manualMode = false;
                    setReporterModeUi();
                    switchToCamera(frontCameraId);
                    manualMode = true;
                    setManualModeUi();
                    break;
                case R.id.reporter_mode_button:
                    showModeToast(R.string.reporter_mode);
                    CapturedData.getInstance().setReporterModeOn(true);
                    reporterMode = true;
                    manualMode = false;
                    setReporterModeUi();
                    switchToCamera(frontCameraId);
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setEnabled(true);
                    break;

                case R.id.rotateCamera_fl:
                    // Fresh animator instances are loaded on each tap; the in-animator's end
                    // listener, added in initAnimators, performs the real camera switch once the
                    // flip completes.
                    initAnimators();

                    // The face now in front animates out and the other animates in, so two taps
                    // return the card to its first face.
                    if (cardFlipped) {
                        outAnimator.setTarget(cardBack);
                        inAnimator.setTarget(cardFront);

                        outAnimator.start();
                        inAnimator.start();

                        cardFlipped = false;

                    } else {

                        outAnimator.setTarget(cardFront);
                        inAnimator.setTarget(cardBack);

                        outAnimator.start();
                        inAnimator.start();

                        cardFlipped = true;
                    }
                    break;

                case R.id.record_red_button:
                    // A tap while recording ends the take; it does nothing until a timer exists,
                    // so taps during recorder setup are ignored.
                    if (recording) {
                        if (countDownTimer != null) {
                            if (!reporterMode) {
                                recordButton.setImageResource(R.drawable.ic_second_camera);
                                closeButton.setVisibility(View.VISIBLE);
                                mainLayout.setVisibility(View.VISIBLE);
                                showControls();
                            }

                            // Manual mode: the take is stopped, stopRecording adds it to clips,
                            // and the session then finishes, opening either the editor for one
                            // clip or FilmCreatorActivity for several.
                            if (manualMode) {
                                flashButton.setVisibility(View.INVISIBLE);
                                stopRecording();

                                showIdleState();
                                finishRecordingSession();
                            } else {
                                hideControls();
                                // Calls the timer's end handler directly, so the take finishes now
                                // through the same path it would take if the time had run out.
                                countDownTimer.onFinish();
                            }
                        }
                    } else {

                        // Start branch: the record icon becomes a stop icon and the mode strip and
                        // close button are hidden for the length of the take.
                        recordButton.setImageResource(R.drawable.ic_second_camera_stop);
                        mainLayout.setVisibility(View.GONE);
                        closeButton.setVisibility(View.INVISIBLE);
                        // Marks the capture as video, so startEditService later builds a video job
                        // and not an image job.
                        CapturedData.getInstance().setVideo(true);
                        if (manualMode) {
                            rotateCameraLayout.setVisibility(View.VISIBLE);
                            recordButton.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.INVISIBLE);
                        } else {
                            hideControls();
                        }
                        // Reporter mode begins with the front-camera countdown take; every other
                        // mode starts a standard take.
                        if (reporterMode) {
                            reporterProgressLayout.setVisibility(View.VISIBLE);
                            startReporterRecording();
                        } else {
                            startRecording();
                        }
                    }

                    break;
                case R.id.captureImage:
                    // Stills are only taken outside reporter mode; in reporter mode the tap does
                    // nothing.
                    if (!reporterMode) {
                        try {

                            // The torch is reapplied from flashOn right before the shot, so the
                            // photo uses the state the user last chose.
                            if (cameraHasFlash()) {
                                Camera.Parameters parameters = camera.getParameters();
                                if (flashOn) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                } else {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                }
                                camera.setParameters(parameters);
                            }

                            // An "output" intent extra sets the exact file path; otherwise
                            // ImageUtils supplies a new image path.
                            if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("output")) {
                                outputPath = getActivity().getIntent().getStringExtra("output");
                            } else {
                                outputPath = ImageUtils.newImagePath();
                            }

                            // The activated state works as a ready flag. It is cleared before
                            // takePicture, and onPictureTaken or onRecordingFinished sets it
                            // again, so a second tap before the photo arrives is ignored.
                            if (captureButton.isActivated()) {

                                // Stills taken at 90 or 270 degrees are marked landscape;
                                // onPictureTaken uses this to choose a rotation.
                                if (orientationStep == 90 || orientationStep == 270) {
                                    CapturedData.getInstance().setVideoLandscape(true);
                                } else {
                                    CapturedData.getInstance().setVideoLandscape(false);
                                }

                                captureButton.setActivated(false);
                                // Only the JPEG callback is supplied; the shutter and raw
                                // callbacks are null.
                                camera.takePicture(null, null, (bytes, cam) -> onPictureTaken(bytes, cam));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
                        }
                    }
                    break;
                case R.id.flash:
                    if (camera != null) {
                        // The flash toggle needs an open camera and a device that reports
                        // FEATURE_CAMERA_FLASH; otherwise the tap is ignored.
                        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            if (!flashOn) {
                                setFlash(true);
                            } else {
                                setFlash(false);
                            }
                        }
                    }
                    break;
                case R.id.txtViewTime:
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_number_picker, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogView);
                    // Tapping the duration label toggles the inline picker: a second tap closes it
                    // without changing the value.
                    if (dialogLayout.getVisibility() == View.VISIBLE) {
                        hidePicker();
                    } else {
                        final NumberPicker np = (NumberPicker) rootView.findViewById(R.id.np);
                        // Clearing the labels and shrinking the range first lets either mode set
                        // its own range and labels without the old label array being shorter than
                        // the new range.
                        np.setDisplayedValues(null);
                        np.setMaxValue(0);
                        // Sized to pageSize so it matches the standard-mode range 1..pageSize one
                        // label per value.
                        String[] displayed = new String[UserPreferences.getInstance().pageSize];
                        String[] decimals = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
                        np.setSaveFromParentEnabled(false);
                        np.setSaveEnabled(false);
                        overlayView.setFocusable(true);
                        overlayView.setClickable(true);
                        overlayView.setVisibility(View.VISIBLE);
                        dialogLayout.setVisibility(View.VISIBLE);
                        // Reporter range is index 0..9 labelled "1".."10", so the index is seconds
                        // minus one; for example, a label showing "10" starts the wheel at index
                        // 9.
                        if (reporterMode) {
                            np.setMinValue(0);
                            np.setMaxValue(9);
                            np.setValue(Integer.parseInt(timeText.getText().toString()) - 1);
                            np.setDisplayedValues(decimals);
                            np.setWrapSelectorWheel(true);

                        } else {

                            // Standard range is 1..pageSize seconds. With pageSize 20 the labels
                            // read "1".."20" and the current label's number becomes the starting
                            // value.
                            np.setMinValue(1);
                            np.setMaxValue(UserPreferences.getInstance().pageSize);
                            np.setValue(Integer.parseInt(timeText.getText().toString()));
                            np.dispatchSetSelected(false);
                            np.dispatchSetActivated(false);
                            np.setWrapSelectorWheel(true);
                            np.setGravity(Gravity.CENTER);

                            // j runs one ahead of i, so label i reads i+1; for example,
                            // displayed[0] is "1".
                            for (int i = 0, j = 1; i < displayed.length; i++, j++) {
                                displayed[i] = String.valueOf(j);
                            }

                            np.setDisplayedValues(displayed);
                        }
                        // The OK and cancel handlers are rebound on every opening so they capture
                        // this opening's picker.
                        rootView.findViewById(R.id.btn_number_picker_ok).setOnClickListener(v1 -> onNumberPicked(np, v1));
                        rootView.findViewById(R.id.btn_number_picker_cancel).setOnClickListener(v1 -> onPickerCancel(v1));
                    }

                    break;
            }
        }
    };
    /**
     * Press and hold on the capture button starts recording; touchListener ends the take when the
     * finger lifts.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            recordButton.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            // The red capture ring is dimmed and the three circles start rotating as a recording
            // indicator.
            redCaptureImage.setAlpha(.3f);
            captureButton.setVisibility(View.INVISIBLE);
            rotateImagesLayout.setVisibility(View.VISIBLE);

            Animation rotate_big_circle = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_big_circle);
            Animation rotate_middle_circle = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_middle_circle);
            Animation rotate_small_circle = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_small_circle);

            bigCircleImage.startAnimation(rotate_big_circle);
            middleCircleImage.startAnimation(rotate_middle_circle);
            smallCircleImage.startAnimation(rotate_small_circle);

            // Flags the capture as video for later steps, the same as the record button does.
            CapturedData.getInstance().setVideo(true);
            recordButton.setVisibility(View.INVISIBLE);
            rotateCameraLayout.setVisibility(View.INVISIBLE);
            flashButton.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            // Reporter mode starts with the front-camera countdown; other modes start a standard
            // take.
            if (reporterMode) {
                reporterProgressLayout.setVisibility(View.VISIBLE);
                startReporterRecording();
            } else {
                startRecording();
            }
            return true;
        }
    };
    /**
     * Handles finger release on the capture button; this ends a press-and-hold take and restores
     * the idle controls.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A cancelled gesture is handled like a release, so the indicators always stop
            // spinning.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                redCaptureImage.setAlpha(1f);
                captureButton.setVisibility(View.VISIBLE);

                Animation offAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_off);
                offAnimation.setFillAfter(true);
                bigCircleImage.startAnimation(offAnimation);
                middleCircleImage.startAnimation(offAnimation);
                smallCircleImage.startAnimation(offAnimation);
                closeButton.setVisibility(View.VISIBLE);
                // Chat and external launches keep the mode and progress controls hidden after
                // release.
                if (fromChat || fromExternal) {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressTimerText.setVisibility(View.INVISIBLE);
                    flashButton.setVisibility(View.INVISIBLE);
                    reporterModeButton.setVisibility(View.INVISIBLE);
                    standardModeButton.setVisibility(View.INVISIBLE);
                    manualModeButton.setVisibility(View.INVISIBLE);
                }

                // Acts only on a take whose timer has started; a plain tap reaches this branch
                // with recording false and only resets the visuals.
                if (recording && countDownTimer != null) {
                    // Releasing a front-camera reporter take throws it away. The timer and
                    // recorder are stopped, the partial file is deleted, and the 10-second
                    // reporter state is restored.
                    if (reporterMode && !backCamera) {
                        countDownTimer.cancel();
                        stopRecording();

                        FileDeleter.deleteFileAsync(outputPath);

                        timeText.setVisibility(View.VISIBLE);
                        reporterProgressBar.setProgress(0);
                        reporterProgressText.setText("10");

                        setReporterModeUi();

                    } else {
                        showControls();
                        ((ImageView) rootView.findViewById(R.id.reporter_mode_button)).setImageResource(R.drawable.ic_reporter_mode);
                        rootView.findViewById(R.id.reporter_mode_button).setVisibility(View.VISIBLE);
                        // Any other held take finishes as if its time ran out, with the mode strip
                        // shown again.
                        countDownTimer.onFinish();
                    }

                }
            }

            // Returning false leaves the event unconsumed, so click and long-click detection still
            // see it.
            return false;
        }
    };
    /**
     * Built on the application context, so it does not hold this fragment's activity; onResume
     * enables it and onPause disables it.
     */
    private OrientationEventListener orientationListener = new OrientationEventListener(App.getAppContext()) {

        @Override
        public void onOrientationChanged(int i) {
            if (i == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            // Store previous orientation
            int tempRawOrientation = CameraFragment.this.rawOrientation;

            // Ignore changes of less than 60 degrees from the previous orientation
            if (tempRawOrientation - (i) < 60 && tempRawOrientation + 360 - (i) > 300) {
                return;
            }

            // Store current orientation
            tempRawOrientation = i;
            CameraFragment.this.rawOrientation = tempRawOrientation;
            // Rounds to the nearest quarter turn. For example, 100 becomes 90, 200 becomes 180,
            // 300 becomes 270, and 320 becomes 0.
            if (tempRawOrientation >= 0 && tempRawOrientation <= 45 || tempRawOrientation > 315) {
                CameraFragment.this.orientationStep = 0;
            } else if (tempRawOrientation > 45 && tempRawOrientation <= 135) {
                CameraFragment.this.orientationStep = 90;
            } else if (tempRawOrientation > 135 && tempRawOrientation <= 225) {
                CameraFragment.this.orientationStep = 180;
            } else if (tempRawOrientation > 225 && tempRawOrientation <= 315) {
                CameraFragment.this.orientationStep = 270;
            } else {
                CameraFragment.this.orientationStep = 0;
            }
            int tmpStep = CameraFragment.this.orientationStep;
            float currentAngle = CameraFragment.this.flashButton.getRotation();
            // Since the step is always 0, 90, 180 or 270, these ranges pick exactly 270, 90 and 0,
            // while 180 leaves the controls as they are. rotationBy(target minus current) turns
            // each view to an absolute angle; for example, at -90 a step of 270 rotates by 180 to
            // reach 90.
            if (tmpStep > 260 && tmpStep < 280) {
                CameraFragment.this.flashButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.rotateCameraLayout.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.recordButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.reporterModeButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.standardModeButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.manualModeButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.closeButton.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.timeText.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.progressLayout.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.reporterProgressLayout.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                CameraFragment.this.cameraModeText.animate().rotationBy(90f - currentAngle).setDuration(300).start();
                // The device turned to 270 gets controls turned +90 so they read upright; a step
                // of 90 gets -90.
                CameraFragment.this.rotationAngle = 90;

            } else if (tmpStep > 80 && tmpStep < 100) {
                CameraFragment.this.flashButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.rotateCameraLayout.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.recordButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.reporterModeButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.standardModeButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.manualModeButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.closeButton.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.timeText.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.progressLayout.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.reporterProgressLayout.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.cameraModeText.animate().rotationBy(-90f - currentAngle).setDuration(300).start();
                CameraFragment.this.rotationAngle = -90;

            } else if (tmpStep > 350 || tmpStep < 10) {
                CameraFragment.this.flashButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.rotateCameraLayout.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.recordButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.reporterModeButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.standardModeButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.manualModeButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.closeButton.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.timeText.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.progressLayout.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.reporterProgressLayout.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.cameraModeText.animate().rotationBy(-currentAngle).setDuration(300).start();
                CameraFragment.this.rotationAngle = 0;
            }

            // The picker is set directly to the same angle without animation; at 180 it keeps the
            // last angle.
            CameraFragment.this.dialogLayout.setRotation(CameraFragment.this.rotationAngle);
        }
    };

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Opens camera 0 only to read its supported preview sizes and releases it again before
     * choosing, so no camera stays open; the result is null if no camera was returned.
     */
    public static Camera.Size getPreviewSize(int width, int height) {
        Camera mCamera = Camera.open(0);
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            mCamera.release();
            return chooseBestSize(parameters.getSupportedPreviewSizes(), width, height);
        } else {
            return null;
        }
    }

    /**
     * Screen sizes come in portrait and preview sizes in landscape, so the target ratio is
     * height/width while candidates use width/height, making both greater than 1. Of the sizes
     * within 0.1 of the target, the one whose height is nearest the target height wins; for
     * example, on a 1080x1920 screen 1920x1080 (diff 840) beats 1280x720 (diff 1200).
     */
    private static Camera.Size chooseBestSize(List<Camera.Size> supportedPreviewSizes, int targetWidth, int targetHeight) {
        Camera.Size bestSize = null;
        double targetRatio = (double) targetHeight / targetWidth;
        // A camera that reports no preview sizes yields null.
        if (supportedPreviewSizes == null) {
            return null;
        }
        double minDiff = Double.MAX_VALUE;
        int targetHeightSupport = targetHeight;
        for (Camera.Size size : supportedPreviewSizes) {
            // Square sizes never match a rectangular screen and are skipped in both passes.
            if (isSquare(size)) {
                continue;
            }
            double ratio = (double) size.width / size.height;
            // For example, on a 1.78 screen 1920x1080 (1.78) passes, while 1440x1080 (1.33) is
            // rejected.
            if (Math.abs(ratio - targetRatio) > 0.1) continue;
            if (Math.abs(size.height - targetHeightSupport) < minDiff) {
                bestSize = size;
                minDiff = Math.abs(size.height - targetHeightSupport);
            }
        }
        // When no size matches the ratio, the second pass ignores ratio and picks the nearest
        // height; it still returns null if every size is square.
        if (bestSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (isSquare(size)) {
                    continue;
                }
                if (Math.abs(size.height - targetHeightSupport) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - targetHeightSupport);
                }
            }
        }
        return bestSize;
    }

    private static boolean isSquare(Camera.Size size) {
        return size.height == size.width;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_VIDEO_EDITOR) {
            if (requestCode == REQUEST_VIDEO_EDITOR_CHAT) {
                if (resultCode == Activity.RESULT_OK) {
                    finishWithResult();
                }
            } else if (requestCode == 1005) {
                CapturedData.getInstance().setCapturedVideoThumbList(null);
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // An OK result for 1005 must carry extras holding both bounds; the values are
                    // copied into a new result intent.
                    bundle.putInt("video_start", data.getExtras().getInt("video_start"));
                    bundle.putInt("video_end", data.getExtras().getInt("video_end"));
                    intent.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
                getActivity().finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Every requested permission must be granted before initCamera runs again.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allPermissionsGranted = allPermissionsGranted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (allPermissionsGranted) {
                initCamera();
            } else {
                UiHelper.showToast(getActivity(), getResources().getString(R.string.permission_denied));
                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        handleTouch(event);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);

        initCamera();
        initAnimators();
        // A large camera distance flattens the 3D flip so the card does not appear to swing toward
        // the viewer; for example, at density 3 the distance is 24000.
        float distance = 8000 * getResources().getDisplayMetrics().density;
        cardFront.setCameraDistance(distance);
        cardBack.setCameraDistance(distance);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraFragmentListener) {
            listener = (CameraFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        orientationListener.enable();

        // recordDuration is reset to 20 on every resume; a "record.duration" extra only changes
        // the local value used for the progress bar.
        int duration = Integer.valueOf("20");
        recordDuration = duration;

        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("record.duration")) {
            duration = getActivity().getIntent().getIntExtra("record.duration", Integer.valueOf("20"));
        }

        try {

            // The camera is null after onPause, and cameraReady is false while permissions are
            // pending, so the camera is only reopened once the permissions exist.
            if (cameraReady && camera == null) {
                progressBar.setProgress(0);
                progressBar.setMax(duration);
                progressTimerText.setText(String.valueOf(duration));

                surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_camera);
                blackScreenView = rootView.findViewById(R.id.black_screen_view);
                blackScreenView.setVisibility(View.GONE);
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(surfaceCallback);
                camera = Camera.open(currentCameraId);
                configurePreviewSize();
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                setCameraDisplayOrientation(currentCameraId);
            }

            CapturedData.getInstance().setVideoFromBackCamera(backCamera);
            CapturedData.getInstance().setReporterModeOn(false);

        } catch (Exception e) {
            e.printStackTrace();

            // A camera that cannot be reopened shows an alert whose OK button finishes the host.
            UiHelper.showAlertDialog(null, getString(R.string.camera_problem), getActivity(), (dialog, which) -> CameraFragment.this.finishOnDialogOk(dialog, which));
        }

        // Only the back camera shows the flash toggle.
        if (!pendingReset && cameraStopped) {
            flashButton.setVisibility(currentCameraId == backCameraId ? View.VISIBLE : View.GONE);
        }

        // Manual mode always resumes on the front camera.
        if (manualMode) {
            showModeToast(R.string.manual_mode);
            switchToCamera(frontCameraId);
            setManualModeUi();
        } else if (reporterMode) {
            showModeToast(R.string.reporter_mode);
            // Reporter mode resumes at 10 seconds with capture and record both offered.
            timeText.setText("10");
            captureButton.setVisibility(View.VISIBLE);
            redCaptureImage.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);

        }

        calendar = Calendar.getInstance();

        // On the first run, or after the counters are reset, a minimum day is set 7 to 13 days
        // ahead; floor(random*7)+7 gives 7..13. For example, day 100 plus 9 stores minDate 109,
        // while day 360 plus 9 wraps to 4 because only the day of year is kept.
        if (SuggestPrefs.getInstance().getLaunchCount() == 0 || SuggestPrefs.getInstance().getMinDate() == 0) {

            resetRatingCounters();
            int randVal = (int) Math.floor((Math.random() * (14 - 7)) + 7);
            long currentDate = calendar.get(Calendar.DAY_OF_YEAR);

            SuggestPrefs.getInstance().setDate(currentDate);

            calendar.add(Calendar.DATE, randVal);

            long minDate = calendar.get(Calendar.DAY_OF_YEAR);

            SuggestPrefs.getInstance().setMinDate(minDate);

            SuggestPrefs.getInstance().setLaunchCount(1);

        } else {
            long currentDate;
            // A later day than the stored one counts as one more launch day; an earlier day, as
            // after a new year, gets an extra rating check.
            if (calendar.get(Calendar.DAY_OF_YEAR) > SuggestPrefs.getInstance().getDate()) {
                SuggestPrefs.getInstance().setLaunchCount(SuggestPrefs.getInstance().getPrefs().getInt("launchCount", 0) + 1);
                currentDate = calendar.get(Calendar.DAY_OF_YEAR);
                SuggestPrefs.getInstance().setDate(currentDate);

            } else if (calendar.get(Calendar.DAY_OF_YEAR) < SuggestPrefs.getInstance().getDate()) {
                maybeShowRating();
            }

            // Every resume after the first run checks whether the prompt is due.
            maybeShowRating();
        }
        boolean tempStopped = cameraStopped;

        // Non-chat launches clear cameraStopped on resume, so the swipe handling in handleTouch
        // works again.
        if (!fromChat & tempStopped) {
            cameraStopped = !tempStopped;
        }
        refreshFlash();
    }

    /**
     * Alert handler used by onResume: any button finishes the host.
     */
    private void finishOnDialogOk(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        orientationListener.disable();
        if (!(getActivity() instanceof CameraActivity)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A take in progress ends before its camera goes, so neither the recorder nor the timer
        // outlives it.
        if (recording)
            stopRecording();
        releaseCamera();

    }

    @Override
    public void onStop() {
        super.onStop();
        releaseCamera();
    }


    /**
     * The preview is stopped before release, and the field is cleared so onResume knows to reopen.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fromChat = false;
        fromExternal = false;
        stopRecording();
        AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (cameraModeText != null) {
                if (manualMode) {
                    showModeToast(R.string.manual_mode);
                } else if (reporterMode) {
                    showModeToast(R.string.reporter_mode);
                } else {
                    showModeToast(R.string.standart_mode);
                }
            }
            setFlash(flashOn);
        } else {
            turnFlashOff();
        }
    }

    /**
     * Until all three permissions are granted this only asks for them and returns;
     * onRequestPermissionsResult calls it again. After that it creates the recorder, binds views,
     * loads FFmpeg, opens a camera, binds listeners and adjusts the UI for the launch context.
     */
    private void initCamera() {

        if (hasPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

            mediaRecorder = new MediaRecorder();
            cameraReady = true;
            bindViews();

            clips = new ArrayList<>();
            // With the "sample.camera.tack.camera" extra true the screen offers stills only:
            // record and duration are hidden and FFmpeg is not loaded.
            if (getActivity().getIntent().hasExtra("sample.camera.tack.camera") && getActivity().getIntent().getBooleanExtra("sample.camera.tack.camera", false)) {
                recordButton.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.INVISIBLE);

            } else {
                initFfmpeg();
            }

            if (setupCamera()) {
                bindListeners();

                // Chat and external launches get a reduced control set and are marked as stopped.
                if (fromChat || fromExternal) {
                    prepareRecordingUi();
                    cameraStopped = true;
                }

                if (pendingReset) {
                    restoreUi();
                    pendingReset = false;
                } else if (!cameraStopped) {
                    if (!fromChat) {
                        turnFlashOff();
                    } else {
                        // A chat launch that is not stopped returns here, before the preview touch
                        // handler is attached.
                        return;
                    }
                }

                // Preview touches drive zoom, tap-to-focus and the downward swipe in handleTouch.
                surfaceView.setOnTouchListener((v, event) -> onPreviewTouch(v, event));

            } else {
                UiHelper.showAlertDialog(null, getString(R.string.camera_problem), getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
            }
        }
    }

    /**
     * Preview touch handler: forwards to handleTouch and consumes the event.
     */
    private boolean onPreviewTouch(View v, MotionEvent event) {
        handleTouch(event);
        return true;
    }

    /**
     * Finds every view once and derives the take length from the duration label. External launches
     * use 10 and chat launches 20, a "record.duration" extra overrides both, and recordDuration
     * then copies the label; for example, an extra of 15 gives recordDuration 15.
     */
    private void bindViews() {
        reporterProgressBar = (ProgressBar) rootView.findViewById(R.id.reporter_progress_bar);
        reporterProgressText = (TextView) rootView.findViewById(R.id.reporter_progress_text);
        captureButton = (ImageView) rootView.findViewById(R.id.captureImage);
        // Starts activated, so the first capture or take is accepted.
        captureButton.setActivated(true);
        bigCircleImage = (ImageView) rootView.findViewById(R.id.imBigTakePic);
        middleCircleImage = (ImageView) rootView.findViewById(R.id.imMiddleTakePic);
        smallCircleImage = (ImageView) rootView.findViewById(R.id.imSmallTakePic);
        recordButton = (ImageView) rootView.findViewById(R.id.record_red_button);
        reporterProgressLayout = rootView.findViewById(R.id.reporter_progress_layout);
        flashButton = (ImageView) rootView.findViewById(R.id.flash);
        timeText = (TextView) rootView.findViewById(R.id.txtViewTime);
        rotateCameraLayout = (FrameLayout) rootView.findViewById(R.id.rotateCamera_fl);
        cardBack = (FrameLayout) rootView.findViewById(R.id.card_back);
        cardFront = (FrameLayout) rootView.findViewById(R.id.card_front);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressTimerText = (TextView) rootView.findViewById(R.id.txtProgressTimer);
        reporterModeButton = (ImageView) rootView.findViewById(R.id.reporter_mode_button);
        standardModeButton = (ImageView) rootView.findViewById(R.id.standard_mode_button);
        closeButton = (ImageView) rootView.findViewById(R.id.btn_close);
        manualModeButton = (ImageView) rootView.findViewById(R.id.manual_mode_button);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressLayout);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.relMain);
        cameraModeText = (TextView) rootView.findViewById(R.id.txtCameraMode);
        rotateImagesLayout = (RelativeLayout) rootView.findViewById(R.id.relRotateImages);
        redCaptureImage = (ImageView) rootView.findViewById(R.id.captureImageRed);
        dialogLayout = rootView.findViewById(R.id.dialog_layout);
        overlayView = rootView.findViewById(R.id.view);

        standardModeButton.setImageResource(R.drawable.ic_standart_mode_on);

        if (fromExternal) {
            if (manualMode) {
                recordDuration = Integer.valueOf("10");
            }
            timeText.setText("10");
        } else if (fromChat) {
            timeText.setText("20");
        }

        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("record.duration")) {
            timeText.setText(String.valueOf(getActivity().getIntent().getIntExtra("record.duration", 20)));
        }

        // The label must hold digits at this point, because parsing it sets the shared take
        // length.
        recordDuration = Integer.valueOf(timeText.getText().toString());

    }

    /**
     * With the "sample.camera.tack.camera" extra, a true value allows tapping for stills only and
     * a false value allows holding for video only; without the extra both gestures work. The
     * release handler is attached in every case.
     */
    private void bindListeners() {
        recordButton.setOnClickListener(clickListener);
        rotateCameraLayout.setOnClickListener(clickListener);
        rootView.findViewById(R.id.reporter_mode_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.standard_mode_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.manual_mode_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_close).setOnClickListener(clickListener);
        flashButton.setOnClickListener(clickListener);
        timeText.setOnClickListener(clickListener);
        if (getActivity().getIntent().hasExtra("sample.camera.tack.camera")) {

            if (getActivity().getIntent().getBooleanExtra("sample.camera.tack.camera", false)) {
                captureButton.setOnClickListener(clickListener);
            } else {
                captureButton.setOnLongClickListener(longClickListener);
            }

        } else {
            captureButton.setOnClickListener(clickListener);
            captureButton.setOnLongClickListener(longClickListener);
        }

        captureButton.setOnTouchListener(touchListener);

    }

    /**
     * A CAMERA_FACING extra of 0, or no extra, opens the back camera; any other value opens the
     * front. It returns false when no camera could be opened, and initCamera then shows an alert.
     */
    private boolean setupCamera() {
        if (!hasCamera(getActivity())) {
            UiHelper.showToast(getActivity(), getString(R.string.camera_problem));
            getActivity().finish();
        }

        frontCameraId = findFrontCameraId();
        backCameraId = findBackCameraId();

        if (getActivity().getIntent().getIntExtra("android.intent.extras.CAMERA_FACING", 0) == 0) {
            currentCameraId = backCameraId;
            camera = openBackCamera();
        } else {
            currentCameraId = frontCameraId;
            camera = openFrontCamera();
        }
        if (camera != null) {

            surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_camera);
            blackScreenView = rootView.findViewById(R.id.black_screen_view);
            blackScreenView.setVisibility(View.GONE);
            surfaceHolder = surfaceView.getHolder();
            surfaceCallback = createSurfaceCallback();
            surfaceHolder.addCallback(surfaceCallback);
            // This setting is ignored from API 11 on but was needed on older releases for camera
            // preview surfaces.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            setCameraDisplayOrientation(currentCameraId);

            return true;
        }

        return false;
    }

    /**
     * FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a front
     * camera fails this check.
     */
    private static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Starts a standard or back-camera take. recording is set before the gate so the touch
     * handlers see a take in progress; the body runs only while capture is ready or in manual
     * mode.
     */
    private void startRecording() {
        recording = true;
        closeButton.setVisibility(View.INVISIBLE);
        // Marks the first second after the start so stopRecording holds off the chat editor.
        startDelay();

        if (captureButton.isActivated() || manualMode) {

            if (reporterMode) {
                if (!manualMode) {
                    rotateCameraLayout.setVisibility(View.GONE);
                } else {
                    rotateCameraLayout.setVisibility(View.VISIBLE);
                }

            } else {
                rotateCameraLayout.setVisibility(View.VISIBLE);
            }

            // Deactivated so a second start cannot begin until onRecordingFinished reactivates it.
            captureButton.setActivated(false);
            // The output path must exist before startMediaRecorder, which passes it to
            // setOutputFile; orientation is captured now for the FFmpeg rotation filters.
            prepareOutputPath();
            CapturedData.getInstance().setCapturedDataPath(outputPath);
            updateCaptureOrientation();

            try {
                hideControls();
                // startMediaRecorder throws if prepare fails; the catch below then releases the
                // recorder and no timer starts.
                startMediaRecorder();

                reporterProgressLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                setFlash(flashOn);

                flashButton.setVisibility(View.VISIBLE);

                setFlash(flashOn);

                // Length in seconds: the intro-video extra forces 10, manual mode forces 20, and
                // otherwise the duration label is used. For example, a label of 15 sets the bar
                // maximum to 14999 and runs a 15000 ms timer.
                int mins;

                if (manualMode) {
                    progressBar.setMax(Integer.valueOf("20"));
                    rotateCameraLayout.setVisibility(View.VISIBLE);

                } else {
                    progressBar.setMax(Integer.parseInt(timeText.getText().toString()));
                }


                if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("sample.camera.tack.intro.video")) {
                    if (getActivity().getIntent().getBooleanExtra("sample.camera.tack.intro.video", false)) {
                        mins = Integer.valueOf("10");
                    } else if (manualMode) {
                        mins = Integer.valueOf("20");
                    } else {
                        mins = Integer.parseInt(timeText.getText().toString());
                    }

                } else if (manualMode) {
                    mins = Integer.valueOf("20");

                } else {
                    mins = Integer.parseInt(timeText.getText().toString());
                }

                // The maximum is set in milliseconds minus one and overrides the earlier
                // seconds-based value.
                progressBar.setMax((mins * 1000) - 1);

                rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                progressTimerText.setVisibility(View.VISIBLE);
                setModeButtonsVisible(false);
                countDownTimer = new CameraCountdownTimer(this, mins * 1000, mins).start();

            } catch (Exception e) {
                e.printStackTrace();
                // On failure the recorder is released, but recording and the hidden controls stay
                // as they were.
                mediaRecorder.release();
            }
        }
    }

    /**
     * Starts the front-camera leg of reporter mode. The path is stored as the reporter file;
     * FFmpeg step 0 later reads it, and the rotation filter goes to the front-camera slot. Manual
     * mode forces 10 s on the front and 20 s on the back, and otherwise the label sets the length.
     */
    private void startReporterRecording() {
        closeButton.setVisibility(View.INVISIBLE);
        recording = true;
        prepareOutputPath();
        CapturedData.getInstance().setCapturedReporterDataPath(outputPath);
        updateCaptureOrientation();

        try {
            startMediaRecorder();
            if (manualMode) {

                if (frontCameraId == currentCameraId) {
                    startCountdown(Integer.valueOf("10"));

                } else {
                    startCountdown(Integer.valueOf("20"));
                }
            } else {
                startCountdown(Integer.parseInt(timeText.getText().toString()));
                rotateCameraLayout.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {

            e.printStackTrace();

            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        }
    }

    /**
     * With an "output" extra both the file and the directory take the extra's value; otherwise a
     * new video path under MediaPaths.rootDir is used.
     */
    private void prepareOutputPath(){
        if(getActivity().getIntent() != null && getActivity().getIntent().hasExtra("output")){
            outputPath = getActivity().getIntent().getStringExtra("output");
            outputDir = getActivity().getIntent().getStringExtra("output");
        }else {
            outputPath = ImageUtils.newVideoPath();
            outputDir = MediaPaths.rootDir;
        }
        CapturedData.getInstance().setCapturedDataDirectory(outputDir);
    }

    /**
     * Ends a take. It resets the progress display, cancels the timer and stops and releases the
     * recorder, and a manual take is added to clips. Chat and external launches then complete.
     */
    final void stopRecording() {

        if (cameraReady) {
            progressBar.setProgress(0);

            if (manualMode) {
                progressTimerText.setText("20");
            } else {
                progressTimerText.setText(timeText.getText().toString());
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            try {
                if (mediaRecorder != null) {
                    // The recorder is nulled so the next take builds a fresh one; stop throws when
                    // the take holds no data, for example when stopped right after start.
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                if (manualMode) {
                    // Only manual takes are collected; other modes go through onRecordingFinished
                    // or the FFmpeg join.
                    saveClipToList(outputPath);
                }
            } catch (Exception e) {
                // A failed stop still releases the recorder and resets the current mode's
                // controls.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                if (reporterMode) {
                    setReporterModeUi();
                } else {
                    setStandardModeUi();
                }

            }

            // External launches return at once; chat launches open the editor unless a timer
            // started less than a second ago.
            if (fromExternal) {

                hideAndFinish();
            } else if (fromChat && !countdownRunning) {
                openClipEditorForChat();
            }

            // Cleared last, so the handlers above still see a take in progress.
            recording = false;

        }
    }

    /**
     * Used when the camera is flipped during a manual take. The current take ends and becomes a
     * clip, the camera changes, and a new take starts: 10 s reporter-style on the front, 20 s
     * standard on the back.
     */
    private void switchCameraWhileRecording(int cameraId) {
        stopRecording();
        switchToCamera(cameraId);
        if (cameraId == frontCameraId) {
            reporterProgressLayout.setVisibility(View.VISIBLE);
            reporterProgressText.setVisibility(View.VISIBLE);
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");
            progressTimerText.setVisibility(View.INVISIBLE);
            reporterProgressBar.setMax(Integer.valueOf("10"));
            reporterProgressText.setText("10");
            startReporterRecording();
        } else if (cameraId == backCameraId) {
            progressBar.setVisibility(View.VISIBLE);
            progressTimerText.setVisibility(View.VISIBLE);
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");
            reporterProgressBar.setMax(Integer.valueOf("20"));
            reporterProgressText.setText("20");
            startRecording();
        }
    }

    /**
     * Used when the camera is flipped in manual mode with no take running: sets the 20 s main and
     * 10 or 20 s reporter labels and hides both progress displays.
     */
    private void switchCameraWhileIdle(int cameraId) {
        switchToCamera(cameraId);
        if (cameraId == frontCameraId) {
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");
            rootView.findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.reporter_progress_layout).setVisibility(View.INVISIBLE);
            reporterProgressBar.setMax(Integer.valueOf("10"));
            reporterProgressText.setText("10");
        } else if (cameraId == backCameraId) {
            progressBar.setVisibility(View.VISIBLE);
            progressTimerText.setVisibility(View.VISIBLE);
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");
            reporterProgressBar.setMax(Integer.valueOf("20"));
            rootView.findViewById(R.id.reporter_progress_layout).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
            reporterProgressText.setText("20");
        }
    }

    /**
     * The call order follows MediaRecorder's rules: unlock the camera before setCamera, set
     * sources before setProfile, set the output file before prepare, and prepare before start. An
     * IOException from prepare is rethrown unchecked, so callers skip their timers.
     */
    private void startMediaRecorder() {
        // The flash toggle is hidden while the recorder owns the camera.
        flashButton.setVisibility(View.GONE);

        // A recorder left from initCamera or an earlier take is released before the new one is
        // built.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setProfile(CamcorderProfile.get(getRecordingProfile()));
        mediaRecorder.setOutputFile(outputPath);
        // The orientation hint has to be set before prepare, so it comes after the output file.
        setRecorderOrientation();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The base angle comes from the display rotation, and a landscape step replaces it with 360
     * minus the step; for example, step 90 gives 270 and step 270 gives 90. AppUtils.rotateDegrees
     * combines that with the sensor angle and facing into the recorder hint.
     */
    private void setRecorderOrientation() {
        if (camera == null) {
            return;
        }

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (orientationStep == 90 || orientationStep == 270) {
            degrees = 360 - orientationStep;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);

        int result = AppUtils.rotateDegrees(degrees, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        mediaRecorder.setOrientationHint(result);
    }

    /**
     * Maps the preview width to a camcorder quality. For example, 720 gives 480P, 1920 gives 720P,
     * an unlisted 1440 falls to the default and gives 720P, and 800 gives 480P; with no preview
     * size chosen it uses 480P.
     */
    private static int getRecordingProfile() {

        if(previewSize != null) {
            switch (previewSize.width) {
                case 176:
                    return CamcorderProfile.QUALITY_QCIF;
                case 352:
                    return CamcorderProfile.QUALITY_CIF;
                case 640:
                case 704:
                case 720:
                    return CamcorderProfile.QUALITY_480P;
                case 320:
                    return CamcorderProfile.QUALITY_QVGA;
                case 1280:
                case 1920:
                case 3840:
                    return CamcorderProfile.QUALITY_720P;
                default:
                    if (previewSize.width > 1280) {
                        return CamcorderProfile.QUALITY_720P;
                    } else {
                        return CamcorderProfile.QUALITY_480P;
                    }
            }
        }else{
            return CamcorderProfile.QUALITY_480P;
        }

    }

    /**
     * Returns the lowest camera index facing front, or -1 when there is none; findBackCameraId
     * does the same for the back.
     */
    private static int findFrontCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return camIdx;
            }
        }

        return -1;
    }

    private static int findBackCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camIdx;
            }
        }

        return -1;
    }

    /**
     * Opens the first back camera that opens without error and sets backCamera; a failed open is
     * logged and the loop moves on; null means none opened.
     */
    private Camera openBackCamera() {
        Camera c = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    c = Camera.open(i);
                    backCamera = true;
                    break;
                } catch (RuntimeException e) {
                    Log.e("CAMERA", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return c;
    }

    /**
     * The loop has no break, so each front camera is opened in turn and the last one that opened
     * is returned.
     */
    private Camera openFrontCamera() {
        Camera c = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    c = Camera.open(i);
                    backCamera = false;
                } catch (RuntimeException e) {
                    Log.e("CAMERA", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }

        }
        return c;
    }


    /**
     * Runs the reporter take's countdown. The timer ticks every 50 ms, the bar shows elapsed
     * milliseconds and the label the seconds left, rounded up. When the timer ends, the take is
     * stopped and the next step is chosen from the mode and the label.
     */
    private void startCountdown(final int seconds) {

        setModeButtonsVisible(false);
        reporterProgressBar.setMax((seconds * 1000) - 1);
        reporterProgressBar.setVisibility(View.VISIBLE);
        reporterProgressText.setVisibility(View.VISIBLE);
        startDelay();

        countDownTimer = new CountDownTimer(seconds * 1000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {

                // For example, with seconds 10 and 9450 ms left, the bar is at 550 and the label
                // reads 1 + 9 = 10.
                reporterProgressBar.setProgress((seconds * 1000) - (int) millisUntilFinished);
                reporterProgressText.setText(String.format("%s", 1 + millisUntilFinished / 1000));

            }

            @Override
            public void onFinish() {
                stopRecording();
                // A label above 1 means the take ended early, as when the record button calls
                // onFinish directly, so reporter mode resets on the front camera; a take that ran
                // to its last second reads 1 and continues.
                if (reporterMode && Integer.valueOf(reporterProgressText.getText().toString()) > 1) {
                    reporterMode = true;
                    manualMode = false;
                    setReporterModeUi();
                    switchToCamera(frontCameraId);
                } else {

                    // A manual take that ends here finishes the session; otherwise reporter mode
                    // moves to the back camera for a 20 s second take.
                    if (manualMode) {
                        recordButton.setImageResource(R.drawable.ic_second_camera);
                        closeButton.setVisibility(View.VISIBLE);
                        showIdleState();
                        finishRecordingSession();
                    } else {
                        switchToCamera(backCameraId);
                        reporterProgressBar.setProgress(0);
                        reporterProgressText.setText("10");
                        timeText.setText("20");
                        startRecording();
                    }
                }
            }
        }.start();
    }

    // Marks the countdown as running and clears the flag after one second
    private void startDelay() {
        countdownRunning = true;
        // A background thread waits and then posts the reset to the UI thread; the flag is only
        // ever changed on the UI thread.
        new Thread(() -> waitAndClearFlag(1000)).start();
    }

    private void waitAndClearFlag(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the fragment has been detached meanwhile there is no activity, and the flag stays
        // set.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> CameraFragment.this.clearCountdownFlag());
        }
    }

    private void clearCountdownFlag() {
        countdownRunning = false;
    }

    /**
     * Hides the capture, switch, flash and duration controls while a take runs; showControls
     * brings them back.
     */
    private void hideControls() {
        captureButton.setVisibility(View.GONE);
        rotateCameraLayout.setVisibility(View.INVISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
    }

    private void showControls() {
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        rotateCameraLayout.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
    }

    /**
     * Idle look after a manual session: record ready and switch shown, while flash, duration and
     * both progress displays are hidden.
     */
    final void showIdleState() {
        recordButton.setImageResource(R.drawable.ic_second_camera);
        closeButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        rotateCameraLayout.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressTimerText.setVisibility(View.INVISIBLE);
        reporterProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the progress labels for the mode and target camera, then replaces the open camera with
     * the target. Releasing first frees the hardware so the open can succeed. It needs an open
     * camera on entry and reapplies preview size, display, flash and orientation for the new one.
     */
    private void switchToCamera(int newCameraId) {

        progressBar.setProgress(0);
        if (reporterMode) {
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");

            if (manualMode) {
                if (newCameraId == frontCameraId) {
                    progressBar.setMax(Integer.valueOf("20"));
                    progressTimerText.setText("20");
                    reporterProgressBar.setMax(Integer.valueOf("10"));
                    reporterProgressText.setText("10");

                } else if (newCameraId == backCameraId) {
                    progressBar.setMax(Integer.valueOf("20"));
                    progressTimerText.setText("20");
                    reporterProgressBar.setMax(Integer.valueOf("20"));
                    reporterProgressText.setText("20");
                }
            }
        } else {
            progressBar.setMax(Integer.valueOf("20"));
            progressTimerText.setText("20");
            reporterProgressBar.setMax(Integer.valueOf("20"));
            reporterProgressText.setText("20");
        }

        currentCameraId = newCameraId;
        camera.stopPreview();
        camera.release();
        camera = Camera.open(currentCameraId);
        // The callback is added again so surface lifecycle events reach the new camera.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // A preview that fails to attach is only logged; the new camera stays open without a
        // preview.
        try {
            configurePreviewSize();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // backCamera follows the ids found at setup, not the facing of the opened camera.
        if (newCameraId == frontCameraId) {
            backCamera = false;
        } else if (newCameraId == backCameraId) {
            backCamera = true;
        }

        refreshFlash();
        setCameraDisplayOrientation(currentCameraId);
    }

    /**
     * Turns the preview upright for the display rotation. For example, a back sensor at 90 with
     * ROTATION_0 gives (90 - 0 + 360) % 360 = 90. A front sensor at 270 gives (270 + 0) % 360 =
     * 270, then (360 - 270) % 360 = 90, which makes up for the front preview being mirrored.
     */
    private void setCameraDisplayOrientation(int cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The flash toggle is hidden for the front camera and shown for the back.
            flashButton.setVisibility(View.GONE);
            previewOrientation = (info.orientation + degrees) % 360;
            previewOrientation = (360 - previewOrientation) % 360;
        } else {
            flashButton.setVisibility(View.VISIBLE);
            previewOrientation = (info.orientation - degrees + 360) % 360;
        }
        sensorOrientation = info.orientation;
        camera.setDisplayOrientation(previewOrientation);
    }

    /**
     * Chooses FFmpeg transpose filters from the sensor angle and the landscape flag; transpose=1
     * turns 90 degrees clockwise, transpose=2 counter-clockwise, and two transpose=2 make 180. For
     * example, sensor 90 in portrait gives "transpose=1". Unlisted angles give "".
     */
    private String getRotationFilter(int rotation) {
        switch (rotation) {
            case 0:
                return CapturedData.getInstance().isVideoLandscape() ? "transpose=1" : "";
            case 90:
                return CapturedData.getInstance().isVideoLandscape() ? "" : "transpose=1";
            case 180:
                return CapturedData.getInstance().isVideoLandscape() ? "transpose=2" : "transpose=2,transpose=2";
            case 270:
                return CapturedData.getInstance().isVideoLandscape() ? (backCamera ? "transpose=2,transpose=2" : "") : "transpose=2";
            default:
                return "";
        }
    }

    /**
     * Leaves any mode: both flags cleared, capture reactivated, and the back camera reopened if
     * the front one is open.
     */
    final void switchToStandardMode() {
        closeButton.setVisibility(View.VISIBLE);
        reporterMode = false;
        manualMode = false;

        captureButton.setActivated(true);

        setStandardModeUi();

        if (currentCameraId == frontCameraId) {
            switchToCamera(backCameraId);
        }
    }

    /**
     * Standard layout: all mode buttons shown with standard highlighted, the reporter bar hidden,
     * the switch and flash shown, and the duration reset to 20 in white.
     */
    private void setStandardModeUi() {
        setModeButtonsVisible(true);
        ((ImageView) rootView.findViewById(R.id.standard_mode_button)).setImageResource(R.drawable.ic_standart_mode_on);

        ((ImageView) rootView.findViewById(R.id.reporter_mode_button)).setImageResource(R.drawable.ic_reporter_mode);

        ((ImageView) rootView.findViewById(R.id.manual_mode_button)).setImageResource(R.drawable.ic_manual_mode);

        reporterProgressLayout.setVisibility(View.GONE);
        rotateCameraLayout.setVisibility(View.VISIBLE);

        flashButton.setVisibility(View.VISIBLE);

        timeText.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        timeText.setText("20");
        timeText.setTextColor(getResources().getColor(R.color.white));
        timeText.setTextSize(17);

    }

    /**
     * Reporter layout with a 10 s duration, the flash hidden, and the camera switch hidden because
     * reporter mode chooses cameras itself; when manualMode is already true, the manual block
     * overrides this with manual highlighted and only record offered.
     */
    private void setReporterModeUi() {
        setModeButtonsVisible(true);
        closeButton.setVisibility(View.VISIBLE);
        reporterProgressLayout.setVisibility(View.GONE);
        reporterProgressText.setText("10");
        reporterProgressText.setTextColor(getResources().getColor(R.color.white));

        flashButton.setVisibility(View.INVISIBLE);

        timeText.setVisibility(View.VISIBLE);
        timeText.setText("10");
        timeText.setTextSize(17);
        timeText.setTextColor(getResources().getColor(R.color.white));
        rotateCameraLayout.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);

        ((ImageView) rootView.findViewById(R.id.manual_mode_button)).setImageResource(R.drawable.ic_manual_mode);

        ((ImageView) rootView.findViewById(R.id.reporter_mode_button)).setImageResource(R.drawable.ic_reporter_mode_on);

        ((ImageView) rootView.findViewById(R.id.standard_mode_button)).setImageResource(R.drawable.ic_standart_mode);

        if (manualMode) {
            captureButton.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            timeText.setTextColor(getResources().getColor(R.color.pagination_selected));
            timeText.setTextSize(getResources().getDimension(R.dimen.message_date_size));
            timeText.setTextSize(10);
            ((ImageView) rootView.findViewById(R.id.manual_mode_button)).setImageResource(R.drawable.ic_manual_mode_on);

            ((ImageView) rootView.findViewById(R.id.reporter_mode_button)).setImageResource(R.drawable.ic_reporter_mode);

            ((ImageView) rootView.findViewById(R.id.standard_mode_button)).setImageResource(R.drawable.ic_standart_mode);

        }
    }

    /**
     * Manual layout: only record and the camera switch are offered, the duration label is hidden,
     * and the shared take length is set to 10.
     */
    private void setManualModeUi() {
        timeText.setTextSize(10);
        timeText.setTextColor(getResources().getColor(R.color.pagination_selected));
        ((ImageView) rootView.findViewById(R.id.manual_mode_button)).setImageResource(R.drawable.ic_manual_mode_on);
        ((ImageView) rootView.findViewById(R.id.reporter_mode_button)).setImageResource(R.drawable.ic_reporter_mode);
        ((ImageView) rootView.findViewById(R.id.standard_mode_button)).setImageResource(R.drawable.ic_standart_mode);
        timeText.setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        rotateCameraLayout.setVisibility(View.VISIBLE);
        CameraFragment.recordDuration = Integer.valueOf("10");
    }

    /**
     * Reduced control set for chat and external launches: the mode strip is hidden, capture,
     * switch and flash are shown, and the duration label is shown only for chat.
     */
    private void prepareRecordingUi() {
        rootView.findViewById(R.id.reporter_mode_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.manual_mode_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.standard_mode_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txtReporterModes).setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        rotateCameraLayout.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        if (!fromExternal) {
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds control visibility from the mode flags after a reset or a cancelled rating prompt;
     * the flash toggle follows the current camera.
     */
    private void restoreUi() {
        rootView.findViewById(R.id.txtReporterModes).setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        rotateCameraLayout.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        setModeButtonsVisible(true);

        if (reporterMode) {
            reporterProgressLayout.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            rotateCameraLayout.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.VISIBLE);
            if (manualMode) {
                timeText.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                rotateCameraLayout.setVisibility(View.VISIBLE);

            }

        }
        flashButton.setVisibility(currentCameraId == backCameraId ? View.VISIBLE : View.GONE);
    }

    /**
     * Chains the reporter join. Step 0 follows rotateReporterVideo and starts rotateCapturedVideo,
     * step 1 starts concatVideos, and step 2 cleans up and publishes the joined file. Any error
     * drops back to standard mode, also when another FFmpeg command is still running.
     */
    private void runFFmpeg(String[] command, final int step) {
        VideoProcessor.ProcessCallback callback = new VideoProcessor.ProcessCallback() {
            @Override
            public void onSuccess() {

                // The step number says which stage just finished, so each success starts the next
                // command.
                switch (step) {
                    case 0:
                        rotateCapturedVideo();
                        break;

                    case 1:
                        concatVideos();
                        break;

                    case 2:
                        hideProgress();
                        final String capturedPath = CapturedData.getInstance().getCapturedDataPath();

                        // The captured file is deleted only when it lies under MediaPaths.rootDir,
                        // so a path supplied through the "output" extra is kept.
                        if (!TextUtils.isEmpty(capturedPath) && capturedPath.contains(MediaPaths.rootDir)) {
                            File fileCaptured = new File(capturedPath);
                            if (fileCaptured.exists()) {
                                fileCaptured.delete();
                            }
                        }


                        File fileReporter = new File(CapturedData.getInstance().getCapturedReporterDataPath());

                        if (fileReporter.exists()) {
                            fileReporter.delete();
                        }

                        File filePreviousRotated = new File(rotatedCapturePath);

                        if (filePreviousRotated.exists()) {
                            filePreviousRotated.delete();
                        }

                        // The joined file becomes the take that onRecordingFinished publishes.
                        outputPath = reporterOutputPath;

                        // Reporter mode on the front camera is restored before publishing, so the
                        // screen is ready for the next reporter take.
                        reporterMode = true;
                        manualMode = false;
                        setReporterModeUi();
                        switchToCamera(frontCameraId);

                        onRecordingFinished();
                        break;
                }


            }

            @Override
            public void onError() {
                UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
                hideProgress();
                switchToStandardMode();
                rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        };

        try {
            ffmpeg.execute(command, new FfmpegResponseHandler(this, callback));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            callback.onError();
        }
    }

    /**
     * Re-encodes the front-camera take at 30 fps into a "_rotate.mp4" sibling; for example, a.mp4
     * becomes a_rotate.mp4. The command is split on single spaces, so the path must contain none.
     * -y overwrites any existing file.
     */
    void rotateReporterVideo() {
        rotatedReporterPath = CapturedData.getInstance().getCapturedReporterDataPath().replace(".mp4", "_rotate.mp4");
        String[] command = ("-i " + CapturedData.getInstance().getCapturedReporterDataPath() + " -filter_complex fps=30 -threads 3 -preset ultrafast -strict -2 -y " + rotatedReporterPath).split(" ");
        if (command.length != 0) {
            runFFmpeg(command, 0);
        }
    }

    /**
     * Step 1: re-encodes the back-camera take at 30 fps with libx264 into its own "_rotate.mp4"
     * sibling, under the same no-spaces rule.
     */
    private void rotateCapturedVideo() {
        rotatedCapturePath = CapturedData.getInstance().getCapturedDataPath().replace(".mp4", "_rotate.mp4");
        String cmd = "-i " + CapturedData.getInstance().getCapturedDataPath() + " -filter_complex fps=30 -c:v libx264 -preset ultrafast -strict -2 -y " + rotatedCapturePath;
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        String[] command = cmd.split(" ");

        if (command.length != 0) {
            runFFmpeg(command, 1);
        }
    }

    // Joins the rotated reporter and captured videos into one file
    private void concatVideos() {
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        String reporterPath = rotatedReporterPath;
        if (reporterPath != null && rotatedCapturePath != null) {
            // Builds a concat-demuxer list whose entries are relative to outputDir, where the list
            // file is written; for example, with outputDir /m, /m/a_rotate.mp4 becomes "file
            // 'a_rotate.mp4'", with the reporter take first.
            String fileList = "file '" + reporterPath.replace(outputDir + "/", "") + "' \nfile '" + rotatedCapturePath.replace(outputDir + "/", "") + "'";
            String listPath = outputDir + "/reporter.txt";
            FileWriter writer = null;
            try {
                writer = new FileWriter(listPath);
                writer.append(fileList);
                writer.flush();
                writer.close();
                // The joined file is named from the reporter file, for example
                // a_rotate_reporter.mp4; -codec copy joins the streams without re-encoding them.
                reporterOutputPath = rotatedReporterPath.replace(".mp4", "_reporter.mp4");
                runFFmpeg(("-f concat -i " + listPath + " -codec copy " + reporterOutputPath).split(" "), 2);
            } catch (IOException e) {
                e.printStackTrace();
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
                hideProgress();
                switchToStandardMode();
                rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes outputPath as the finished capture and routes it. Chat opens the chat editor and
     * external launches return a result. Otherwise rapid shooting starts the edit service, or
     * ClipEditorActivity opens, and the screen returns to standard mode. A detached fragment
     * returns early.
     */
    final void onRecordingFinished() {
        if (getActivity() == null) {
            return;
        }

        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        recordButton.setImageResource(R.drawable.ic_second_camera);
        captureButton.setActivated(true);
        CapturedData.getInstance().setCapturedDataPath(outputPath);
        CapturedData.getInstance().setCapturedDataPathForTrim(outputPath);
        PreferenceStore.getInstance().saveString("video_path", outputPath);
        // A blank 150x150 bitmap is stored as the captured data for this video.
        CapturedData.getInstance().setCapturedData(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));

        if (fromChat) {
            openClipEditorForChat();
        } else if (fromExternal) {

            hideAndFinish();
        } else {

            if (UserPreferences.getInstance().isRapidShooting()) {
                startEditService();
            } else {
                startActivityForResult(new Intent(getActivity(), ClipEditorActivity.class), REQUEST_VIDEO_EDITOR);
            }

            // Manual is tested before reporter because a manual take also has reporterMode set.
            EventTracker.logEvent(manualMode ? "vq_camera_record_manual" : reporterMode ? "vq_camera_record_report" : "vq_camera_record_default");
            switchToStandardMode();
        }

    }

    /**
     * Sets torch or off and records the choice in flashOn; without flash support neither the
     * camera nor flashOn changes.
     */
    private void setFlash(boolean on) {

        if (cameraHasFlash()) {
            Camera.Parameters params = camera.getParameters();
            if (on) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashButton.setImageResource(R.drawable.ic_flash_on);
                flashOn = true;
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageResource(R.drawable.ic_flash_off);
                flashOn = false;
            }
            camera.setParameters(params);
        }
    }

    /**
     * The front camera hides the toggle and turns the torch off without touching flashOn, so the
     * back camera gets the saved choice back.
     */
    private void refreshFlash() {
        if (cameraHasFlash()) {
            if (!backCamera) {
                flashButton.setVisibility(View.INVISIBLE);
                turnFlashOff();
            } else {
                setFlash(flashOn);
            }
        }
    }

    private void turnFlashOff() {

        if (cameraHasFlash()) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    /**
     * Checks the device-wide flash feature, not the current camera; a released camera throws in
     * getParameters, and that counts as no flash.
     */
    private boolean cameraHasFlash() {
        if (camera == null)
            return false;

        try {
            Camera.Parameters params = camera.getParameters();
            return params != null && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the JPEG at a reduced sample size, mirrors and rotates it by facing, orientation and
     * a Build.MODEL check, stores it in CapturedData and routes it to chat, an external result,
     * the editor or the edit service.
     */
    private void onPictureTaken(byte[] bytes, final Camera cam) {

        final Camera.Size pictureSize = findClosestPictureSize(previewSize);

        int reqWidth = pictureSize.width;
        int reqHeight = pictureSize.height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the image bounds, so calculateInSampleSize can choose a
        // power-of-two reduction before the full decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // An undecodable picture ends the handler silently, with capture still deactivated.
        if (bitmap == null)
            return;

        Matrix matrix = new Matrix();

        // The matrix scales x by -1, so front-camera stills are mirrored like the preview.
        if (!backCamera) {
            float[] arr = new float[]{
                    -1.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 1.0f
            };
            Matrix mirror = new Matrix();
            mirror.setValues(arr);
            matrix.postConcat(mirror);

            if (!CapturedData.getInstance().isVideoLandscape()) {
                // preRotate applies the 270 turn before the mirror, which stands a portrait
                // front-camera still upright.
                matrix.preRotate(270);
            } else {
                boolean isNexus5X = Build.MODEL.toLowerCase().equals("nexus 5x");
            }
        } else {
            if (!CapturedData.getInstance().isVideoLandscape()) {
                // Back-camera portrait stills turn by the same angle as the preview, for example
                // 90.
                matrix.postRotate(previewOrientation);
            }
        }

        if (orientationStep == 90 && !Build.MODEL.toLowerCase().contains("nexus 5x")) {
            matrix.postRotate(180);
        }
        if (orientationStep == 270 && Build.MODEL.toLowerCase().contains("nexus 5x") && backCamera) {
            matrix.postRotate(-180);
        }
        // Filtering is off, so the pixels are moved without smoothing.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        if (rotatedBitmap == null) {
            CapturedData.getInstance().setCapturedData(bitmap);
        } else {
            CapturedData.getInstance().setCapturedData(rotatedBitmap);
        }

        if (CapturedData.getInstance().getCapturedData() != null) {
            CapturedData.getInstance().setVideo(false);
            CapturedData.getInstance().setCapturedDataPath(outputPath);

            PreferenceStore.getInstance().saveString("video_path", outputPath);

            setStandardModeUi();

            if (fromChat || fromExternal) {
                try {
                    // Chat and external launches need the JPEG on disk at outputPath before the
                    // editor opens or the result returns.
                    ImageUtils.saveBitmap(outputPath, rotatedBitmap);
                    if (fromChat) {
                        openClipEditorForChat();
                    } else if (fromExternal) {

                        hideAndFinish();
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } else {
                // The camera is ready again before the editor or service takes over.
                captureButton.setActivated(true);
                if (!UserPreferences.getInstance().isRapidShooting()) {
                    startActivityForResult(new Intent(getActivity(), ClipEditorActivity.class), REQUEST_VIDEO_EDITOR);
                } else {
                    startEditService();
                    switchToStandardMode();
                    if (currentCameraId == backCameraId) {
                        // Reopening the back camera restarts the preview, which stops after
                        // takePicture.
                        switchToCamera(backCameraId);
                    }
                }
            }
        } else {
            UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
        }
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request. For example,
     * a 4000x3000 picture against 1920x1080 checks 1500 > 1080 and 2000 > 1920 and becomes 2, then
     * stops at 750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns OK to the caller and closes the host; a missing activity is only logged.
     */
    private void finishWithResult() {
        try {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the mode controls for chat or external launches and then returns an OK result.
     */
    private void hideAndFinish() {

        if (fromChat || fromExternal) {
            flashButton.setVisibility(View.INVISIBLE);
            reporterModeButton.setVisibility(View.INVISIBLE);
            standardModeButton.setVisibility(View.INVISIBLE);
            manualModeButton.setVisibility(View.INVISIBLE);

        }

        finishWithResult();
    }

    /**
     * Resets the progress display from the duration label, readies the camera for the return, and
     * opens ClipEditorActivity with the chat flag under the chat request code.
     */
    private void openClipEditorForChat() {
        progressBar.setProgress(0);
        progressBar.setMax(Integer.parseInt(timeText.getText().toString()));
        progressTimerText.setText(timeText.getText().toString());
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        prepareRecordingUi();
        recordButton.setImageResource(R.drawable.ic_second_camera);
        captureButton.setActivated(true);
        Intent intent = new Intent(getActivity(), ClipEditorActivity.class);
        intent.putExtra("from.chat", fromChat);
        startActivityForResult(intent, REQUEST_VIDEO_EDITOR_CHAT);
    }

    /**
     * Records the start Y on ACTION_DOWN. With two pointers it sets the pinch baseline and then
     * steps zoom on each move. With one pointer it focuses on release and turns the torch off on a
     * downward swipe when idle, or drag-zooms while recording.
     */
    private void handleTouch(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            try {
                touchStartY = event.getY();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // A second finger resets the pinch baseline before any zoom step, so zoom never jumps on
        // the first move.
        if (event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchStartDistance = pointerDistance(event);
                return;
            } else if (action == MotionEvent.ACTION_MOVE && camera.getParameters().isZoomSupported()) {
                camera.cancelAutoFocus();
                zoomByFingers(event);
                zooming = true;
                return;
            }
        } else {
            if (action == MotionEvent.ACTION_UP) {
                touchEndY = event.getY();

                if (camera != null && camera.getParameters() != null) {
                    focusAt(event, camera.getParameters());
                }
                if (!recording) {
                    // The release that ends a pinch only clears the zooming flag, so it is not
                    // taken for a swipe.
                    if (zooming) {
                        zooming = false;
                        return;
                    }

                    // A downward swipe longer than swipeThreshold turns off the torch, except when
                    // stopped or launched externally.
                    if (touchEndY > touchStartY + swipeThreshold && !cameraStopped) {
                        if (fromExternal)
                            return;
                        turnFlashOff();

                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE && recording) {
                // While recording, a move past the threshold either way changes zoom through
                // zoomByDrag.
                if (event.getY() > (touchStartY + swipeThreshold)) {
                    zoomByDrag(event);
                } else if (event.getY() < touchStartY - swipeThreshold) {
                    zoomByDrag(event);
                }
            }

        }
    }

    /**
     * Moves zoom one step per move event, in by spreading and out by pinching, within 0..maxZoom;
     * the baseline is updated each event, so a continued pinch keeps stepping. For example, at 10
     * of 30, spreading gives 11.
     */
    private void zoomByFingers(MotionEvent event) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            int maxZoom = parameters.getMaxZoom();
            int currentZoom = parameters.getZoom();
            float newDistance = pointerDistance(event);
            if (newDistance > pinchStartDistance) {
                if (currentZoom < maxZoom) {
                    currentZoom++;
                }
            } else if (newDistance < pinchStartDistance) {
                if (currentZoom > 0) {
                    currentZoom--;
                }
            }
            pinchStartDistance = newDistance;
            parameters.setZoom(currentZoom);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drag zoom: moving up (smaller Y) zooms in and moving down zooms out, one step per event
     * within 0..maxZoom, and the new Y becomes the next baseline.
     */
    private void zoomByDrag(MotionEvent event) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            int maxZoom = parameters.getMaxZoom();
            int currentZoom = parameters.getZoom();

            float newDistance = event.getY();
            if (newDistance < pinchStartDistance) {
                if (currentZoom < maxZoom) {
                    currentZoom++;
                }
            } else if (newDistance > pinchStartDistance) {
                if (currentZoom > 0) {
                    currentZoom--;

                }
            }
            pinchStartDistance = newDistance;
            parameters.setZoom(currentZoom);
            camera.setParameters(parameters);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one autofocus pass over the whole frame when auto focus is supported; no focus area
     * is set and the callback does nothing.
     */
    private void focusAt(MotionEvent event, Camera.Parameters params) {
        int pointerId = event.getPointerId(0);
        int pointerIndex = event.findPointerIndex(pointerId);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Straight-line distance between the first two pointers; the event must have at least two.
     */
    private static float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Reporter mode stores index plus one as the label, so index 9 shows 10. Standard mode uses
     * the value directly and also sets the shared take length, so 15 sets recordDuration to 15.
     */
    private void onNumberPicked(final NumberPicker numberPicker, View view1) {
        if (reporterMode) {
            timeText.setText(String.valueOf(numberPicker.getValue() + 1));
        } else {
            timeText.setText(String.valueOf(numberPicker.getValue()));
            timeText.setTextSize(17);
            timeText.setTextColor(getResources().getColor(R.color.white));
            CameraFragment.recordDuration = numberPicker.getValue();
            captureButton.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        hidePicker();
    }

    private void onPickerCancel(View view) {
        hidePicker();
    }

    /**
     * Closes the inline picker and the overlay that blocked the preview.
     */
    void hidePicker() {
        dialogLayout.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Caches the picture sizes, chooses the preview size for the screen dimensions, and sets a
     * picture size of matching shape; the shared previewSize is replaced on every open.
     */
    private void configurePreviewSize() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();

            pictureSizes = parameters.getSupportedPictureSizes();
            previewSize = chooseBestSize(parameters.getSupportedPreviewSizes(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

            parameters.setPreviewSize(previewSize.width, previewSize.height);

            Camera.Size pictureSize = findClosestPictureSize(previewSize);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            camera.setParameters(parameters);
        }
    }

    /**
     * An exact size match is returned first; otherwise the size with the nearest aspect ratio
     * wins, the first on ties. For example, against a 1920x1080 preview, 4000x2250 beats
     * 4000x3000.
     */
    private Camera.Size findClosestPictureSize(Camera.Size previewSize) {
        for (Camera.Size size : pictureSizes) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        float previewAspectRatio = (float) previewSize.width / previewSize.height;
        float delta = Float.MAX_VALUE;
        Camera.Size closestMatch = null;

        for (Camera.Size size : pictureSizes) {
            float aspectRatio = (float) size.width / size.height;
            float currentDelta = Math.abs(previewAspectRatio - aspectRatio);

            if (currentDelta < delta) {
                delta = currentDelta;
                closestMatch = size;
            }
        }
        return closestMatch;
    }

    /**
     * The surface callback owns the camera's link to the surface: destroy releases the camera and
     * create reattaches and starts the preview. It shows a toast when there is no camera or the
     * preview fails.
     */
    private SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (camera != null) {
                    try {
                        configurePreviewSize();
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Toast.makeText(getActivity(), R.string.camera_problem, Toast.LENGTH_LONG).show();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        };
    }

    /**
     * Stores the landscape flag and the transpose filter for this take in the slot for the current
     * facing, so the editing steps can rotate each leg correctly.
     */
    private void updateCaptureOrientation() {
        if (orientationStep == 90 || orientationStep == 270) {
            CapturedData.getInstance().setVideoLandscape(true);
        } else {
            CapturedData.getInstance().setVideoLandscape(false);
        }
        if (backCamera) {
            CapturedData.getInstance().setBackCameraRotation(getRotationFilter(sensorOrientation));
        } else {
            CapturedData.getInstance().setFrontCameraRotation(getRotationFilter(sensorOrientation));
        }
    }

    /**
     * The prompt is due when today's day of year has reached minDate, more than four launch days
     * have been counted, the user has a name and token, the app is unrated and the prompt has been
     * shown fewer than ten times.
     */
    private void maybeShowRating() {
        if (calendar.get(Calendar.DAY_OF_YEAR) >= SuggestPrefs.getInstance().getMinDate()
                && SuggestPrefs.getInstance().getLaunchCount() > 4
                && !TextUtils.isEmpty(UserPreferences.getInstance().getUserName())
                && !TextUtils.isEmpty(UserPreferences.getInstance().getToken())
                && !UserPreferences.getInstance().isAppRated()
                && SuggestPrefs.getInstance().getRatingShownCount() < 10) {
            showRatingDialog();
        }
    }

    /**
     * Shows the rating dialog, where cancel also restores the controls, and resets the counters at
     * once, so the next resume starts a new 7 to 13 day wait.
     */
    private void showRatingDialog() {
        UiHelper.showRateDialog(getActivity(), Boolean.FALSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DIALOG_CANCEL:
                        dialog.dismiss();
                        restoreUi();
                        break;
                    case DIALOG_OK:
                        dialog.dismiss();
                        break;
                }
            }
        });
        resetRatingCounters();
    }

    /**
     * All three zeros make the next onResume take its first-run branch.
     */
    private static void resetRatingCounters() {
        SuggestPrefs.getInstance().setLaunchCount(0);
        SuggestPrefs.getInstance().setDate(0L);
        SuggestPrefs.getInstance().setMinDate(0L);
    }

    /**
     * Registers a finished manual take and stores the id returned by MediaUtils.insertClip.
     */
    private void saveClipToList(String path) {
        Clip clip = new Clip();
        clip.setType("VIDEO");
        clip.setUserId(UserPreferences.getInstance().getUserId());
        clip.setUsername(UserPreferences.getInstance().getUserName());
        clip.setMediaPath(path);
        // Duration and size are read from the finished file, so the take must be stopped and
        // written before this runs.
        clip.setDuration(AppUtils.getVideoDuration(path));
        clip.setMediaThumb(MediaUtils.saveVideoThumbnail(path));
        clip.setSize((int) new File(path).length());
        clip.setManualMode(true);
        clip.setId(0L);
        clip.setDbID(0L);
        // The local id comes from inserting the clip's thumbnail, path and duration into
        // MediaUtils' clip store.
        clip.setLocalId(MediaUtils.insertClip(getActivity(), clip.getMediaThumb(), clip.getMediaPath(), clip.getDuration().intValue(), true, 0));
        clips.add(clip);
    }

    /**
     * Hands the capture to EditPhotoVideoService as a job built for a video or an image, after a
     * processing toast.
     */
    private void startEditService() {

        UiHelper.showToast(getContext(), getString(R.string.save_to_clips_processing));

        Intent intent = new Intent(getContext(), EditPhotoVideoService.class);

        intent.putExtra("ffmpegCommandConf", CapturedData.getInstance().isVideo() ? buildVideoConfig() : buildImageConfig());

        getContext().startService(intent);

    }

    /**
     * Reads the bounds of the file at the captured path and then writes the captured bitmap there
     * as a JPEG, and builds a job that turns the still into a short video at a new path.
     */
    private static FFMpegExecuteConf buildImageConfig() {
        int picOriginHeight = 0;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(new File(CapturedData.getInstance().getCapturedDataPath()).getAbsolutePath(), opt);

        picOriginHeight = opt.outHeight;
        int picOriginWidth = opt.outWidth;

        String imagePath = ImageUtils.newVideoPath();
        saveBitmap(CapturedData.getInstance().getCapturedData());

        return new FFMpegExecuteConf(buildImageCommand(imagePath, picOriginHeight, picOriginWidth), 4, CapturedData.getInstance().getCapturedDataPath(), imagePath, null, null, true, null, false, -1, true, false, "", "");

    }

    /**
     * Replaces any file at the captured path with the bitmap as a quality-100 JPEG; failures are
     * only logged.
     */
    private static void saveBitmap(Bitmap bmp) {
        File file = new File(CapturedData.getInstance().getCapturedDataPath());

        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the still at 10 fps for recordDuration seconds, scaled to 270x480 when taller than
     * wide and 480x270 otherwise. For example, a portrait still with recordDuration 20 gives "-t
     * 20 ... scale=270:480".
     */
    private static String buildImageCommand(String outputPath, int picOriginHeight, int picOriginWidth) {

        String command = "";
        int seconds = recordDuration;

        String dimensions;

        if (picOriginHeight > picOriginWidth) {
            dimensions = "270:480";
        } else {
            dimensions = "480:270";
        }

        command = "-loop 1 -i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) + " -c:v libx264 -r 10 -t " + seconds + " -strict experimental -preset ultrafast -pix_fmt yuv420p -vf scale=" + dimensions + " -crf 23 -preset ultrafast -y " + outputPath;

        return command;
    }

    /**
     * Builds the video job on a new output path, which it also keeps in ffmpegOutputPath.
     */
    private FFMpegExecuteConf buildVideoConfig() {

        ffmpegOutputPath = ImageUtils.newVideoPath();

        String command = buildVideoCommand(ffmpegOutputPath);

        return new FFMpegExecuteConf(command, 4, CapturedData.getInstance().getCapturedDataPath(), ffmpegOutputPath, null, null, true, null, false, -1, true, false, "", "");
    }

    /**
     * Reads rotation and size from the recording's metadata, and MediaUtils decides whether they
     * swap. -1:480 fixes the height at 480 and 480:-1 the width, with the other side keeping the
     * aspect ratio. "0:a?" maps audio only if present.
     */
    private static String buildVideoCommand(String ffmpegOutputPath) {
        String command = "";
        String dimensions;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(CapturedData.getInstance().getCapturedDataPath());
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean shouldSwap = MediaUtils.needsDimensionSwap(Integer.parseInt(rotation), Integer.parseInt(videoHeight), Integer.parseInt(videoWidth));

        if (shouldSwap) {
            dimensions = "-1:480";
        } else {
            dimensions = "480:-1";
        }
        command = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) + " -strict experimental -filter_complex [0:v]scale=" + dimensions + "[out] -map 0:a? -map [out] -crf 23 -preset ultrafast -y " + ffmpegOutputPath;

        return command;
    }

    /**
     * Loads the flip and fade animations. The in-animator's end listener switches to the other
     * camera, using the recording-aware variants in manual mode, and records the new facing in
     * CapturedData.
     */
    private void initAnimators() {
        outAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.out_animation);
        inAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.in_animation);
        fadeIn500 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_500);
        fadeOut500 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_500);

        inAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (backCamera) {
                    // switch to the front camera
                    if (manualMode & recording) {
                        switchCameraWhileRecording(frontCameraId);
                    } else if (manualMode & !recording) {
                        switchCameraWhileIdle(frontCameraId);
                    } else {
                        switchToCamera(frontCameraId);
                    }

                    CapturedData.getInstance().setVideoFromBackCamera(false);

                } else {
                    // switch to the back camera
                    if (manualMode & recording) {
                        switchCameraWhileRecording(backCameraId);
                    } else if (manualMode & !recording) {
                        switchCameraWhileIdle(backCameraId);
                    } else {
                        switchToCamera(backCameraId);
                    }

                    CapturedData.getInstance().setVideoFromBackCamera(true);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * One clip goes straight to onRecordingFinished; any other count returns to standard mode and
     * opens FilmCreatorActivity with the list. The list is cleared afterwards either way.
     */
    public void finishRecordingSession() {
        if (clips.size() == 1) {
            onRecordingFinished();
        } else {
            ArrayList<Clip> clipList = clips;
            CapturedData.getInstance().setReporterModeOn(false);
            switchToStandardMode();
            timeText.setEnabled(true);
            switchToStandardMode();


            Intent intent = new Intent(getActivity(), FilmCreatorActivity.class);
            intent.putExtra("clips", clipList);
            intent.putExtra("fromReporterManualMode", true);
            startActivityForResult(intent, 29);
        }

        clips.clear();
    }

    /**
     * Shows or removes the three mode buttons and their caption together.
     */
    private void setModeButtonsVisible(boolean visible) {
        if (visible) {
            rootView.findViewById(R.id.manual_mode_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.standard_mode_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.reporter_mode_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txtReporterModes).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.manual_mode_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.standard_mode_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.reporter_mode_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.txtReporterModes).setVisibility(View.GONE);

        }
    }

    /**
     * Shows the mode name with a 500 ms scale and fade-in, then hides the label and runs a scale
     * and fade-out on it.
     */
    private void showModeToast(int modeStringId) {
        cameraModeText.setText(modeStringId);
        cameraModeText.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);
        Animation scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(500);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(scaleAnimation);
        animation.addAnimation(fadeIn);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                cameraModeText.setVisibility(View.GONE);
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setDuration(1000);
                Animation scaleAnimation1 = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setFillAfter(false);
                scaleAnimation1.setDuration(500);
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(scaleAnimation1);
                animation.addAnimation(fadeOut);
                cameraModeText.startAnimation(animation);
            }
        });
        cameraModeText.startAnimation(animation);
    }

    /**
     * Loads the FFmpeg binary asynchronously and ignores load failure; an unsupported device
     * throws here and ffmpeg stays null.
     */
    private void initFfmpeg() {
        try {
            ffmpeg = new FFmpeg(getActivity());

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {

                }
            });
        } catch (FFmpegNotSupportedException e) {

            e.printStackTrace();
        }
    }


    /**
     * Returns true only when every permission is granted; otherwise it asks for all of them and
     * returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean hasPermissions(String[] permissions) {

        if (assertAllPermissionsAccepted(permissions)) {
            return true;
        } else {
            checkPermissions(permissions);
            return false;
        }
    }

    private boolean assertAllPermissionsAccepted(String[] permissions) {
        boolean allAccepted = true;
        for (String s : permissions) {
            // Any status other than PERMISSION_DENIED counts as granted.
            allAccepted = allAccepted && ContextCompat.checkSelfPermission(getActivity(), s) != PackageManager.PERMISSION_DENIED;
        }
        return allAccepted;
    }

    /**
     * Both branches ask for the whole set under REQUEST_PERMISSIONS.
     */
    private void checkPermissions(String[] permissions) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

            requestPermissions(permissions, REQUEST_PERMISSIONS);
        } else {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Camera fragment listener
     */

    public interface CameraFragmentListener {
        /**
         * Called by the close button in place of finishing the host, when the host activity
         * implements this interface.
         */
        void onCloseClicked();
    }

}
