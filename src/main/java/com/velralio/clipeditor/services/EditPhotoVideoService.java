/*
 * Runs queued FFmpeg jobs one at a time in a started service and then records or announces the
 * results. Each job arrives as an FFMpegExecuteConf in a start intent and is appended to
 * pendingConfigs; it starts at once only when busy is false. The head of the queue is the running
 * job, and the callbacks read pendingConfigs.get(0). When a job finishes or fails it is removed
 * and the next head starts. A job with sound takes two FFmpeg passes. After the last pass the
 * service deletes temp files, stores or announces the clip by command type, and shows a
 * notification.
 */
package com.velralio.clipeditor.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.db.ClipsEnum;
import com.velralio.db.FlagUtils;
import com.velralio.db.LocalContentStore;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.media.playback.FfmpegRunner;
import com.velralio.media.playback.MediaUtils;
import com.velralio.movies.data.models.CapturedData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EditPhotoVideoService extends Service {

    /**
     * Created in onCreate. It executes argument arrays and reports back through
     * VideoProcessor.ProcessCallback.
     */
    private FfmpegRunner processor;
    /**
     * True while a job is in flight. onStartCommand checks it so a second job never starts
     * alongside a running one.
     */
    private boolean busy;
    /**
     * FIFO of jobs. Index 0 is the job being processed, and it is removed only when that job
     * succeeds or fails.
     */
    private List<FFMpegExecuteConf> pendingConfigs;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        processor = new FfmpegRunner(this);
        pendingConfigs = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Splits the command on single spaces into FFmpeg arguments, then turns the marker string
     * inside each argument back into a space. A path with spaces, sent with that marker, therefore
     * stays one argument: "-i my<marker>clip.mp4" yields "-i" and "my clip.mp4".
     */
    private void executeCommand(String ffmpegCommand, final boolean hasSound, final String ffmpegSoundCommand, final String outputPath) {
        String[] command = ffmpegCommand.split(" ");
        for (int i = 0; i < command.length; i++) {
            String temp = command[i];
            command[i] = temp.replace("%20%^&!@##$%$%^", " ");
        }
        runFfmpegArgs(command, hasSound, ffmpegSoundCommand, outputPath);
    }

    /**
     * Runs one FFmpeg pass and decides in the callback what follows. hasSound marks the first of
     * two passes: on success the sound command runs with hasSound false, so the finishing work
     * runs only once, after the last pass.
     */
    private void runFfmpegArgs(String[] command, final boolean hasSound, final String ffmpegSoundCommand, final String outputPath) {
        processor.execute2(command, new VideoProcessor.ProcessCallback() {
            @Override
            public void onSuccess() {
                if (hasSound) {
                    // The sound command gets the same split and marker replacement as
                    // executeCommand.
                    String[] cmd = ffmpegSoundCommand.split(" ");
                    for (int i = 0; i < cmd.length; i++) {
                        String temp = cmd[i];
                        cmd[i] = temp.replace("%20%^&!@##$%$%^", " ");
                    }

                    // Points the job's output at the added-sound output path. The finishing branch
                    // reads getOutputPath, so it then handles the file the sound pass produces.
                    pendingConfigs.get(0).setOutputPath(outputPath);
                    runFfmpegArgs(cmd, false, "", outputPath);
                } else {

                    //remove image to video temp path
                    if (pendingConfigs.get(0).getTempCanvasPathList() != null) {
                        // Each entry's label holds a temporary file path from an image-to-video
                        // step. Empty labels are skipped, and files that no longer exist are
                        // ignored.
                        for (int i = 0; i < pendingConfigs.get(0).getTempCanvasPathList().size(); i++) {
                            String filePath = pendingConfigs.get(0).getTempCanvasPathList().get(i).label;
                            if (!filePath.equals("")) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }

                    // The source file is deleted only when the path is non-empty, contains
                    // MediaPaths.rootDir, and the job asks for source deletion. Inputs elsewhere
                    // are never removed.
                    String inputPath = pendingConfigs.get(0).getInputPath();
                    //remove input path
                    if (!TextUtils.isEmpty(inputPath) && inputPath.contains(MediaPaths.rootDir)) {
                        if (pendingConfigs.get(0).isDeleteSource()) {
                            if (!inputPath.equals("")) {
                                File file = new File(inputPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }

                    // This local shadows the outputPath parameter and reads the job's own output.
                    // For a two-pass job, that output was set to the added-sound path before the
                    // second pass.
                    String outputPath = pendingConfigs.get(0).getOutputPath();
                    int commandType = pendingConfigs.get(0).getCommandType();
                    // Type 1 clears the saved camera rotations and notifies that the clip is in
                    // the gallery. Nothing is written to the local store.
                    if (commandType == 1) {
                        CapturedData.getInstance().setBackCameraRotation("");
                        CapturedData.getInstance().setFrontCameraRotation("");
                        UiHelper.showNotification(EditPhotoVideoService.this, getString(R.string.clip_ready_gallery), "save_gallery");
                    } else if (commandType == 2) {
                        // Type 2 stores the result as a local video clip for the current user,
                        // with the LIVE flag set, auto_delete off, and the file's thumbnail, size
                        // and duration.
                        String thumb = MediaUtils.saveVideoThumbnail(outputPath);
                        int imageToVideoDuration = pendingConfigs.get(0).getImageToVideoDuration();
                        int duration = AppUtils.getVideoDuration(outputPath);
                        ContentValues values = new ContentValues();
                        values.put("user_id", UserPreferences.getInstance().getUserId());
                        values.put("username", UserPreferences.getInstance().getDisplayName());
                        values.put("size", new File(outputPath).length());
                        values.put("auto_delete", false);
                        values.put("created_date", System.currentTimeMillis());
                        values.put("duration", duration);
                        values.put("clip_type", "VIDEO");

                        values.put("clip_dependence", FlagUtils.withClipFlag(ClipsEnum.LIVE.flag));

                        values.put("media_path", outputPath);
                        // Without a thumbnail, a non-video capture uses the output file itself as
                        // media_thumb. For a video capture the column is left unset.
                        // TextUtils.isEmpty treats null and "" alike.
                        if (!TextUtils.isEmpty(thumb)) {
                            values.put("media_thumb", thumb);
                        } else {
                            if (!CapturedData.getInstance().isVideo()) {
                                values.put("media_thumb", outputPath);
                            }
                        }
                        LocalContentStore.getInstance(EditPhotoVideoService.this)
                                .saveClipWithDependence(values, 4);
                        UiHelper.showNotification(EditPhotoVideoService.this, getString(R.string.clip_ready_clips), "my_film");
                    } else if (commandType == 3) {
                        // Types 3 and 4 store the clip with its recipient ids. When the send-to
                        // checkbox is set, the current user's id is appended and clip_dependence
                        // carries the CLIP flag; otherwise it is 0.
                        List<Long> ids = pendingConfigs.get(0).getIdList();
                        int imageToVideoDuration = pendingConfigs.get(0).getImageToVideoDuration();

                        if (pendingConfigs.get(0).isChboxSendTo()) {
                            ids.add(UserPreferences.getInstance().getUserId());
                        }
                        // Any exception while reading the file or saving is printed and swallowed.
                        // The notification below still shows and the queue still advances.
                        try {
                            //insert data to local db here
                            String filePath = pendingConfigs.get(0).getOutputPath();
                            String thumb = MediaUtils.saveVideoThumbnail(filePath);
                            int duration = AppUtils.getVideoDuration(filePath);
                            ContentValues values = new ContentValues();
                            values.put("user_id", UserPreferences.getInstance().getUserId());
                            values.put("username", UserPreferences.getInstance().getDisplayName());
                            values.put("size", new File(filePath).length());
                            values.put("auto_delete", pendingConfigs.get(0).isAutoDeleteEnabled());
                            values.put("created_date", System.currentTimeMillis());
                            values.put("duration", duration);
                            values.put("clip_type", "VIDEO");

                            values.put("clip_dependence", pendingConfigs.get(0).isChboxSendTo() ? ClipsEnum.CLIP.flag : 0);

                            values.put("media_path", filePath);
                            // Unlike type 2, only a null thumbnail triggers the fallback, so an
                            // empty string is stored as it is.
                            if (thumb != null) {
                                values.put("media_thumb", thumb);
                            } else {
                                if (!CapturedData.getInstance().isVideo()) {
                                    values.put("media_thumb", filePath);
                                }
                            }

                            // Recipients are saved as JSON array text: ids 7 and 12 become
                            // "[7,12]".
                            JSONArray sendToJsonArray = new JSONArray();
                            for (Long id : ids) {
                                sendToJsonArray.put(id.longValue());
                            }
                            values.put("send_to_ids", sendToJsonArray.toString());
                            LocalContentStore.getInstance(EditPhotoVideoService.this)
                                    .saveClipWithDependence(values, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        UiHelper.showNotification(EditPhotoVideoService.this, getString(R.string.sent_successfully), "sm_clip");
                    } else if (commandType == 4) {
                        // Same storage as type 3; only the notification text differs.
                        List<Long> ids = pendingConfigs.get(0).getIdList();
                        int imageToVideoDuration = pendingConfigs.get(0).getImageToVideoDuration();

                        if (pendingConfigs.get(0).isChboxSendTo()) {
                            ids.add(UserPreferences.getInstance().getUserId());
                        }
                        try {
                            //insert data to local db here
                            String filePath = pendingConfigs.get(0).getOutputPath();
                            String thumb = MediaUtils.saveVideoThumbnail(filePath);
                            int duration = AppUtils.getVideoDuration(filePath);
                            ContentValues values = new ContentValues();
                            values.put("user_id", UserPreferences.getInstance().getUserId());
                            values.put("username", UserPreferences.getInstance().getDisplayName());
                            values.put("size", new File(filePath).length());
                            values.put("auto_delete", pendingConfigs.get(0).isAutoDeleteEnabled());
                            values.put("created_date", System.currentTimeMillis());
                            values.put("duration", duration);
                            values.put("clip_type", "VIDEO");

                            values.put("clip_dependence", pendingConfigs.get(0).isChboxSendTo() ? ClipsEnum.CLIP.flag : 0);

                            values.put("media_path", filePath);
                            if (thumb != null) {
                                values.put("media_thumb", thumb);
                            } else {
                                if (!CapturedData.getInstance().isVideo()) {
                                    values.put("media_thumb", filePath);
                                }
                            }

                            JSONArray sendToJsonArray = new JSONArray();
                            for (Long id : ids) {
                                sendToJsonArray.put(id.longValue());
                            }
                            values.put("send_to_ids", sendToJsonArray.toString());
                            LocalContentStore.getInstance(EditPhotoVideoService.this)
                                    .saveClipWithDependence(values, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With rapid shooting on, the message says saved rather than sent.
                        UiHelper.showNotification(EditPhotoVideoService.this, UserPreferences.getInstance().isRapidShooting() ? EditPhotoVideoService.this.getString(R.string.saved_successfully) : EditPhotoVideoService.this.getString(R.string.sent_successfully), "sm_clip");
                    }

                    // Drops the finished job and starts the next one at once if there is one. busy
                    // stays true across the hand-off, so onStartCommand cannot start a parallel
                    // job.
                    busy = false;
                    pendingConfigs.remove(0);
                    if (pendingConfigs.size() > 0) {
                        busy = true;
                        executeCommand(pendingConfigs.get(0).getCommand(), pendingConfigs.get(0).isClipHasSound()
                                , pendingConfigs.get(0).getFfmpegSoundCommand(), pendingConfigs.get(0).getAddedSoundOutputPath());
                    }
                }
            }

            @Override
            public void onError() {
                // A failed pass, first or second, drops the whole job with no cleanup or storage.
                // A failed first pass also means the sound pass never runs.
                busy = false;
                pendingConfigs.remove(0);
                if (pendingConfigs.size() > 0) {
                    busy = true;
                    executeCommand(pendingConfigs.get(0).getCommand(), pendingConfigs.get(0).isClipHasSound()
                            , pendingConfigs.get(0).getFfmpegSoundCommand(), pendingConfigs.get(0).getAddedSoundOutputPath());
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, and then there is nothing to enqueue.
        if (intent != null) {
            if (intent.hasExtra("ffmpegCommandConf")) {
                FFMpegExecuteConf conf = intent.getParcelableExtra("ffmpegCommandConf");
                pendingConfigs.add(conf);
                // Only an idle service starts the new job. Otherwise the job waits in the queue
                // and runs when the current one finishes.
                if (!busy) {
                    busy = true;
                    executeCommand(pendingConfigs.get(0).getCommand(), pendingConfigs.get(0).isClipHasSound()
                            , pendingConfigs.get(0).getFfmpegSoundCommand(), pendingConfigs.get(0).getAddedSoundOutputPath());
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The queue then
        // starts empty, because onCreate rebuilds pendingConfigs.
        return START_STICKY;
    }
}
