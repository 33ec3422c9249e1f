/*
 * Base activity that gives subclasses a blocking progress dialog, a styled action-bar toolbar with
 * a centered title, and helpers for running FFmpeg commands. onCreate builds the non-cancelable
 * transparent dialog and, when a support action bar exists, styles the toolbar, reads its private
 * title view by reflection and centers it with a one-time pre-draw pass. initFFmpeg must run
 * before executeCommand, which uses the same FFmpeg instance and drives showProgress and
 * hideProgress from its callbacks. The static helpers for the watermark file and permission
 * results need no instance.
 */
package com.velralio.app.base;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.velralio.R;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.utils.AppUtils;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;

import java.io.File;
import java.lang.reflect.Field;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Created in onCreate; showProgress and hideProgress throw NullPointerException if called
	 * before it.
	 */
	private Dialog progressDialog;
	/**
	 * Assigned in setupToolbar and stays null when the reflective lookup fails, which setTitle
	 * checks for.
	 */
	TextView titleView;
	private FFmpeg ffmpeg;
	private View.OnClickListener navigationClickListener = this::onNavigationClicked;

	private void onNavigationClicked(View v) {
		AppUtils.hideKeyboard(this, getCurrentFocus());
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.layout_progress);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (super.getSupportActionBar() != null) {
			//noinspection ConstantConditions
			TextView titleView = setupToolbar();
			// Without the title view the centering below is skipped; the dialog is already built
			// by this point.
			if (titleView == null) {
				return;
			}
			Toolbar.LayoutParams params = (Toolbar.LayoutParams)titleView.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.width = AppUtils.getScreenSize(this).x;
			titleView.setLayoutParams(params);
			titleView.setGravity(Gravity.CENTER);
			titleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The right padding is twice the view's left offset: a title placed at left 56
					// px, full screen width W wide, gets 112 px of right padding, so its text
					// centers in W minus 112 starting at 56, which lands on W/2, the screen's
					// middle.
					BaseActivity.this.titleView.setPadding(0, 0, BaseActivity.this.titleView.getLeft() * 2, 0);
					BaseActivity.this.titleView.getViewTreeObserver().removeOnPreDrawListener(this);
					// The listener removes itself so this runs once; returning false cancels the
					// current draw so the next one uses the new padding.
					return false;
				}
			});
		}
	}

	public final void showProgress() {
		try {
			// Skipped while the activity is finishing or the dialog is already visible; any
			// exception from show is printed instead of thrown.
			if (!isFinishing() && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void hideProgress() {
		if (!isDestroyed() && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void setTitle(int resourceId) {
		// The text goes to both the activity title and the reflected toolbar title view, when that
		// view exists.
		String text = getString(resourceId);
		super.setTitle(text);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private TextView setupToolbar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.app_color));
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(navigationClickListener);

		// The toolbar's title view is only reachable through reflection
		TextView titleView = null;
		try {
			// Relies on the support Toolbar keeping a private field named mTitleTextView; if the
			// field is absent, the exception is printed and null is returned.
			Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
			titleField.setAccessible(true);
			titleView = (TextView) titleField.get(toolbar);
			titleView.setTextColor(getResources().getColor(android.R.color.white));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Stored in the field as well, because the pre-draw listener and setTitle read the field,
		// not the local variable in onCreate.
		BaseActivity.this.titleView = titleView;
		return titleView;
	}

	public static void ensureWatermarkExists() {
		File watermark = new File(MediaPaths.externalDir+"/watermark.png");
		if(!watermark.exists()) {
			ImageUtils.copyWatermark(MediaPaths.externalDir, "watermark.png");
		}
	}

	//Check if runtime permission has given or not
	public static boolean isPermissionGranted(int[] grantResults) {
		// Only the first result is checked; an empty array, as delivered when a permission request
		// is interrupted, yields false.
		return grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
	}

	//Initialize FFmpeg and load binary file to user's device
	public final void initFFmpeg() {
		try {
			// Load failures are not reported to callers, since onFailure is empty.
			ffmpeg = new FFmpeg(getApplicationContext());
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onFailure() {
				}
			});
		} catch (FFmpegNotSupportedException e) {
			e.printStackTrace();
		}
	}

	//executes an FFmpeg command
	public final void executeCommand(String[] command, final VideoProcessor.ProcessCallback callback) {
		try {
			// The progress dialog opens on start but is hidden only on failure; after success the
			// caller has to hide it. If a command is already running, onError is called.
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
				@Override
				public void onFailure(String message) {
					callback.onError();
					hideProgress();
				}

				@Override
				public void onSuccess(String message) {
					callback.onSuccess();
				}

				@Override
				public void onProgress(String message) {
				}

				@Override
				public void onStart() {
					showProgress();
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			e.printStackTrace();
			// In this case onStart never ran, so this call did not show the progress dialog.
			callback.onError();
		}
	}
}
