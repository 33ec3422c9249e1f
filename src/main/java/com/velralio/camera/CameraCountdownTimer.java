/*
 * Drives a CameraFragment's recording countdown. It ticks every 50 ms to update the fragment's
 * progress bar and seconds label, and when time runs out it stops the recording and picks the next
 * screen state. It reads and writes the fragment's views and flags directly, so all state lives in
 * the fragment.
 */
package com.velralio.camera;

import android.os.CountDownTimer;
import android.view.View;

import com.velralio.R;
import com.velralio.movies.media.FileDeleter;

final class CameraCountdownTimer extends CountDownTimer {
    private int durationSeconds;
    final CameraFragment fragment;

    CameraCountdownTimer(final CameraFragment fragment, final long totalDuration, final int durationSeconds) {
        super(totalDuration, 50);
        this.fragment = fragment;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public final void onTick(final long millisUntilFinished) {
        // Progress is the elapsed milliseconds. With durationSeconds 10 and 3,200 ms left, it is
        // 10,000 - 3,200 = 6,800.
        fragment.progressBar.setProgress((int) (durationSeconds * 1000 - millisUntilFinished));
        // Integer division plus one: 3,200 ms left shows 4, and 999 ms shows 1.
        fragment.progressTimerText.setText(String.format("%s", millisUntilFinished / 1000 + 1));
    }

    @Override
    public final void onFinish() {
        fragment.closeButton.setVisibility(View.VISIBLE);
        // Without an active recording, only the close button is restored.
        if (fragment.recording) {
            fragment.stopRecording();
            // If countdownRunning is still true, the else branch discards the take: it returns to
            // standard mode and deletes the output file asynchronously.
            if (!fragment.countdownRunning) {
                // Recordings started from chat or externally need no further handling here
                if (!fragment.fromChat && !fragment.fromExternal) {
                    // In reporter mode, manual mode ends the session. Otherwise the controls are
                    // reset for a second clip showing "10" and the reporter video is rotated.
                    if (fragment.reporterMode) {
                        if (fragment.manualMode) {
                            fragment.showIdleState();
                            fragment.finishRecordingSession();
                        } else {
                            fragment.recordButton.setVisibility(View.VISIBLE);
                            fragment.rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                            fragment.timeText.setVisibility(View.VISIBLE);
                            fragment.recordButton.setImageResource(R.drawable.ic_second_camera);
                            fragment.closeButton.setVisibility(View.VISIBLE);
                            fragment.flashButton.setVisibility(View.GONE);
                            fragment.rotateCameraLayout.setVisibility(View.GONE);
                            fragment.timeText.setText("10");
                            fragment.hidePicker();
                            fragment.rotateReporterVideo();
                        }
                        fragment.rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        // This return skips the generic path below, so onRecordingFinished never
                        // runs for reporter mode.
                        return;
                    }
                    fragment.recordButton.setVisibility(View.VISIBLE);
                    fragment.onRecordingFinished();
                }
            } else {
                fragment.switchToStandardMode();
                FileDeleter.deleteFileAsync(fragment.outputPath);
                fragment.rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        }

    }
}
