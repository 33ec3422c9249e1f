/*
 * Renders queued films in the background. onStartCommand queues each film from an intent, and
 * processFilm then takes one of two paths: a plain path that moves edited clips into the clip
 * folder, or a soundtrack path that plans one FFmpeg job per clip. Jobs run one at a time; each
 * success callback records the output clip and starts the next job that still needs processing.
 * Once none remain, saveFilm writes the film and its clip ids to the local store. pendingFilms and
 * the processing flag are shared by these steps: the head of the list is the film in progress, and
 * saveFilm or onError removes it, then starts the next film or stops the service.
 */
package com.velralio.filmcreator.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.db.LocalContentStore;
import com.velralio.media.playback.FfmpegCommands;
import com.velralio.media.playback.FfmpegRunner;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.data.models.FFMpegParams;
import com.velralio.media.data.models.Film;
import com.velralio.movies.data.models.Clip;

import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Renders films: mixes soundtracks into clips with FFmpeg and saves the result to the database.
 * Queued films are processed one after another.
 */

public class FilmCreatorService extends Service {
    //Khai báo processing: dang xu li
    boolean processing;
    /**
     * Films waiting to render, in arrival order; the first entry is the one in progress and stays
     * here until saveFilm or onError removes it. The processing flag above is true while such a
     * film is being handled.
     */
    List<Film> pendingFilms;
    /**
     * Runs each built FFmpeg command and reports the outcome through a ProcessCallback.
     */
    private FfmpegRunner ffmpegExecutor;

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started through intents; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The runner and queue are created here, so onStartCommand can rely on them.
        ffmpegExecutor = new FfmpegRunner(this);
        pendingFilms = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void processFilm(final Film film) {
        MediaUtils.getEditorDir();
        final boolean needsProcessing;
        int i = 0;
        // Scans the clips until one is muted or the film has background music. Because the music
        // check sits inside the loop, a film with music still needs at least one clip to take the
        // soundtrack path. For example, three unmuted clips and no music fall through to
        // processEditorClips.
        while (true) {
            //Cac clip muon xuat ra thanh phim. Xet xem co neu bang video kh co am thanh hoac co soundtrack (bgmusic) thi dk la true
            if (i < film.getClips().size()) {
                if (film.getClips().get(i).isMuted() || film.isBackgroundMusicAvailable()) {
                    needsProcessing = true;
                    break;
                }
                i++;
            } else {
                needsProcessing = false;
                break;
            }
        }
        //Nếu needsProcessing là true tức là cân xử lí FFMPeg ghép âm thanh cho các clip kh có âm thanh
        if (!needsProcessing) {
            processEditorClips(film);
        } else {
            processWithSoundtrack(film);
        }
    }

    private void processEditorClips(final Film film) {
        for (int i = 0; i < film.getClips().size(); i++) {
            final Clip clip = film.getClips().get(i);
            // Only clips whose path contains "Editor" are moved; all other clips are kept as they
            // are.
            if (clip.getMediaPath().contains("Editor")) {
                //move file tu editorDir -> clipDir
                String newPath = MediaUtils.moveFile(MediaPaths.editorDir, MediaPaths.clipDir, MediaUtils.getFileName(clip.getMediaPath()));
                clip.setMediaPath(newPath);

                // Videos have their duration re-read from the moved file, while images keep their
                // stored duration.
                final int duration = clip.getType().equals("VIDEO") ?
                        AppUtils.getVideoDuration(newPath) : clip.getDuration();

                // The new store row id becomes the clip's local id, which saveFilm uses when the
                // clip has no positive id.
                long id = MediaUtils.insertClip(this, clip.getMediaThumb(),
                        clip.getMediaPath(), duration,
                        clip.getType().equals("VIDEO"), 1);

                clip.setLocalId(id);

                // Writes back the same object at the same index, keeping the list order.
                film.getClips().set(i, clip);
            }
        }
        saveFilm(film);
    }

    private void processWithSoundtrack(final Film film) {
        // currentTime is where in the soundtrack the next clip's piece starts; musicEndLength is
        // how much soundtrack is left.
        long currentTime = film.getSoundtrackStartMillis();
        long musicEndLength = film.getSoundtrackEndMillis() - film.getSoundtrackStartMillis();
        final List<Clip> clips = film.getClips();
        for (int i = 0; i < clips.size(); i++) {
            // Each clip gets a unique output name in the editor folder, prefixed by its index,
            // even if it turns out to need no processing.
            String output = MediaPaths.editorDir + i + "_" + UUID.randomUUID().toString() + ".mp4";

            // no soundtrack range: only muted clips need processing
            if (musicEndLength == 0) {
                if (clips.get(i).isMuted()) {
                    film.getParams().add(new FFMpegParams(clips.get(i), "",
                            !film.isOriginalAudioAvailable(),
                            0, 0, output, i, true));
                } else {
                    // Unmuted clips are moved and registered as in processEditorClips, and get a
                    // params entry marked as not needing processing, so the job chain skips them.
                    final Clip clip = film.getClips().get(i);
                    if (clip.getMediaPath().contains("Editor")) {
                        String newPath = MediaUtils.moveFile(MediaPaths.editorDir, MediaPaths.clipDir, MediaUtils.getFileName(clip.getMediaPath()));
                        clip.setMediaPath(newPath);

                        final int duration = clip.getType().equals("VIDEO") ?
                                AppUtils.getVideoDuration(newPath) : clip.getDuration();

                        long id = MediaUtils.insertClip(this, clip.getMediaThumb(),
                                clip.getMediaPath(), duration,
                                clip.getType().equals("VIDEO"), 1);

                        clip.setLocalId(id);

                        film.getClips().set(i, clip);
                    }
                    film.getParams().add(new FFMpegParams(clips.get(i), "",
                            !film.isOriginalAudioAvailable(),
                            0, 0, "", i, false));
                }
                continue;
            }
            final int currentClipDuration = clips.get(i).getDuration();
            // Example: a soundtrack from 10000 to 40000 ms gives musicEndLength 30000. With three
            // 12000 ms clips, clip 0 starts at 10000 and leaves 18000, clip 1 starts at 22000 and
            // leaves 6000, and clip 2 falls through to take the last 6000 ms from 34000. A fourth
            // clip would then see musicEndLength 0 and take the branch above.
            if (musicEndLength > currentClipDuration) {
                // On the last clip the remainder is not reduced, since nothing reads it after the
                // loop.
                if (i + 1 < film.getClips().size()) {
                    musicEndLength -= currentClipDuration;
                }

                film.getParams().add(new FFMpegParams(clips.get(i), film.getSoundtrackPath(),
                        !film.isOriginalAudioAvailable(),
                        currentTime, currentClipDuration, output, i, true));
                currentTime += currentClipDuration;
                continue;
            }

            // The clip is at least as long as the remaining music, so it takes all that is left
            // and later clips get no soundtrack.
            film.getParams().add(new FFMpegParams(clips.get(i), film.getSoundtrackPath(),
                    !film.isOriginalAudioAvailable(),
                    currentTime, musicEndLength, output, i, true));
            musicEndLength = 0;
        }
        // Starts the chain with the first job needing work; if there is none, the film is saved
        // directly.
        final FFMpegParams firstParams = findFirstNeedingProcessing(film);
        if (firstParams != null) {
            runFfmpeg(film, firstParams.getClip(), firstParams.getMusicPath(),
                    firstParams.isClipHasSound(), firstParams.getMusicStart(),
                    firstParams.getMusicEndLenght(), firstParams.getOutputPath());
        } else {
            saveFilm(film);
        }
    }

    /**
     * @param film     is the film the clip belongs to
     * @param clip     is current clip need mategrate with soundtrack to make a output
     * @param input    is path of audio (soundtrack), empty if there is none
     * @param start    is start-time of music
     * @param musicEnd is length of music to use
     * @param output   is output after mx
     */
    final void runFfmpeg(final Film film, final Clip clip, final String input, final boolean clipHasSound,
                         final long start, final long musicEnd, final String output) {


        // Soundtrack volume comes from the film; clip audio volume is 0 for muted clips and 1.0
        // otherwise.
        final String volume = String.valueOf(film.getAudioVolume());
        final String clipVolume = String.valueOf(clip.isMuted() ? "0" : "1.0");

        String ffmpegCommand = "";
        // An empty input means this clip gets no soundtrack.
        if (input.equals("")) {
            // Image clips are recognised by file extension only.
            if (clip.getMediaPath().endsWith("jpeg") || clip.getMediaPath().endsWith("jpg") || clip.getMediaPath().endsWith("png")) {
                ffmpegCommand = FfmpegCommands.buildSilentVideoCommand(clip.getMediaPath(), output);

            } else if (clip.isManualMode()) {
                // The scale target is width 480 with height following the aspect ratio. It
                // switches to height 480 when the rotation means the stored width and height must
                // be swapped.
                String w90h160 = "480:-1";

                String inputVideoPath = clip.getMediaPath();

                // Rotation and size are read from the file's metadata before the retriever is
                // released.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoPath);

                String mRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String mHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String mWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                releaseRetriever(retriever);

                boolean needsDimensionsSwap = MediaUtils.needsDimensionSwap(Integer.parseInt(mRotation), Integer.parseInt(mHeight),
                        Integer.parseInt(mWidth));
                if (needsDimensionsSwap) {
                    w90h160 = "-1:480";
                }

                // Scales the video and writes it without audio (-an).
                ffmpegCommand = "-i " + MediaUtils.escapeSpaces(inputVideoPath) + " -strict experimental -filter_complex [0:v]scale=" + w90h160 + "[out] " +
                        "-an -map 0:a? " +
                        "-map [out] -crf 23 -preset ultrafast -y " + output;

            }
            //if no soundtrack is selected:
            else {
                ffmpegCommand = FfmpegCommands.buildSilentVideoCommand(clip.getMediaPath(), output);
            }
        } else {
            // Converts milliseconds into minute and second fields. For example, start 75500 gives
            // startM 1 and startS 15.5, so the option reads "-ss 00:1:15.5"; musicEnd 30000 gives
            // " -t 00:0:30.0".
            int startM = (int) (start / 60000 % 60);
            double startS = (double) start / 1000.0 % 60.0;

            final String startText = "-ss 00:" + startM + ":" + startS;
            final String durationText = " -t 00:" + (int) (musicEnd / 60000 % 60) + ":" + (double) musicEnd / 1000.0 % 60.0;
            // These options come before the soundtrack input, so they cut the soundtrack, not the
            // clip.
            String options = startText + durationText;

            if (clip.getMediaPath().endsWith("jpeg") || clip.getMediaPath().endsWith("jpg") || clip.getMediaPath().endsWith("png")) {

                // Images are turned into a video over the soundtrack piece by a shared command
                // builder.
                ffmpegCommand = FfmpegCommands.buildImageVideoCommand(clip.getMediaPath(), input, options, volume, musicEnd, clip.getDuration(),
                        output);


            } else if (clip.isManualMode()) {
                String mediaPath = clip.getMediaPath();
                final long videoDuration = clip.getDuration();

                String w90h160 = "480:-1";

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaPath);

                String mRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String mHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String mWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                releaseRetriever(retriever);

                boolean needsDimensionsSwap = MediaUtils.needsDimensionSwap(Integer.parseInt(mRotation), Integer.parseInt(mHeight),
                        Integer.parseInt(mWidth));
                if (needsDimensionsSwap) {
                    w90h160 = "-1:480";
                }

                // amix with duration=first ends with its first input, so the longer stream goes
                // first: music [a0] when the music piece is at least the clip duration, otherwise
                // clip audio [a1]. For example, 6000 ms of music on a 12000 ms clip puts [a1]
                // first, and the mix runs 12000 ms.
                String firstStream = musicEnd >= videoDuration ? "[a0][a1]" : "[a1][a0]";
                // Clip audio is silenced when the clip has no sound; otherwise it uses clipVolume.
                final String sClipHasSound = !clipHasSound ? "0" : clipVolume;
                // The pan filter sums channels 0 and 2 into the left channel and channels 1 and 3
                // into the right; the scaled video is mapped together with the mixed audio.
                ffmpegCommand = options + " -i " + MediaUtils.escapeSpaces(input) + " -i " + MediaUtils.escapeSpaces(mediaPath) + " -filter_complex [0:a]volume=" +
                        volume + "[a0];[1:a]volume=" + sClipHasSound + "[a1];" + firstStream + "amix=inputs=2:duration=first,pan=stereo|c0" +
                        "<c0+c2|c1<c1+c3[out];[1:v]scale=" + w90h160 + "[v1] -map [v1] -map [out] " + output;
            }
            //if clip is video
            else {
                //get clip path and branch
                String mediaPath = clip.getMediaPath();
                String firstStream = musicEnd >= clip.getDuration() ? "[a0][a1]" : "[a1][a0]";
                final String sClipHasSound = !clipHasSound ? "0" : clipVolume;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaPath);

                String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                releaseRetriever(retriever);
                // With no audio metadata in the clip there is no [1:a] to mix, so only the
                // soundtrack volume is applied.
                if (hasAudio == null) {
                    final String middleText = " -i " + MediaUtils.escapeSpaces(input) + " -i " + MediaUtils.escapeSpaces(mediaPath);

                    ffmpegCommand = options + middleText + " -af volume=" + volume + " " + output;
                } else {
                    final String middleText = " -i " + MediaUtils.escapeSpaces(input) + " -i " + MediaUtils.escapeSpaces(mediaPath);
                    // The video stream is copied without re-encoding, and only the mixed audio is
                    // mapped.
                    final String extraOptions = " -map 1:v -map [out] -c:v copy ";
                    ffmpegCommand = options + middleText + " -filter_complex [0:a]volume=" +
                            volume + "[a0];[1:a]volume=" + sClipHasSound + "[a1];" + firstStream + "amix=inputs=2:duration=first,pan=stereo" +
                            "|c0<c0+c2|c1<c1+c3[out]" + extraOptions + output;


                }
            }
        }
        // The command is split on spaces, then each token has a fixed marker sequence replaced by
        // a space, so one token can hold spaces that the split would otherwise break apart.
        String command[] = ffmpegCommand.split(" ");
        for (int i = 0; i < command.length; i++) {
            command[i] = command[i].replace("%20%^&!@##$%$%^", " ");

        }
        ffmpegExecutor.execute2(command, new VideoProcessor.ProcessCallback() {
            @Override
            public void onSuccess() {
                //khi ffmpeg ghep hoen thanh thi lay chinh ghep vao film moi
                final FFMpegParams params = findFirstNeedingProcessing(film);
                final int index = film.getParams().indexOf(params);

                String newPath = params.getOutputPath();
                // The thumbnail is taken from the output while it is still in the editor folder,
                // before the move.
                String thumbPath = MediaUtils.saveVideoThumbnail(newPath);

                //thay vao clip co du duong dan moi
                String parentDir = MediaPaths.clipDir;

                newPath = MediaUtils.moveFile(MediaPaths.editorDir, parentDir, MediaUtils.getFileName(newPath));

                // Clearing the flag makes the next lookup return the following job.
                params.setNeedProcessing(false);
                params.getClip().setType("VIDEO");

                final int duration = AppUtils.getVideoDuration(newPath);
                long id = MediaUtils.insertClip(FilmCreatorService.this, thumbPath,
                        newPath, duration, true, 1);

                params.getClip().setLocalId(id);
                params.getClip().setMediaPath(newPath);
                params.getClip().setMediaThumb(thumbPath);
                params.getClip().setDuration(duration);
                // Zeroing the id makes saveFilm fall back to the new local id for this clip; dbID
                // is zeroed as well.
                params.getClip().setId(0L);
                params.getClip().setDbID(0L);
                int size = (int) new File(newPath).length();
                params.getClip().setSize(size);

                film.getParams().set(index, params);

                // The clip is found in the film's clip list by indexOf and replaced with the
                // updated object.
                final int clipIndex = film.getClips().indexOf(params.getClip());
                film.getClips().set(clipIndex, params.getClip());

                // Any remaining job continues the chain with another FFmpeg run; otherwise the
                // film is saved, which also advances the queue.
                final FFMpegParams newParams = Flowable.fromIterable(film.getParams())
                        .filter(FFMpegParams::isNeedProcessing).blockingFirst(null);
                if (newParams != null) {
                    final FFMpegParams firstParams = findFirstNeedingProcessing(film);
                    runFfmpeg(film, firstParams.getClip(), firstParams.getMusicPath(),
                            firstParams.isClipHasSound(), firstParams.getMusicStart(),
                            firstParams.getMusicEndLenght(), firstParams.getOutputPath());
                } else {
                    saveFilm(film);
                }
            }

            @Override
            public void onError() {
                // The failed film leaves pendingFilms. The next queued film is started, if
                // there is one. Otherwise the flag drops and the service stops itself.
                processing = false;
                pendingFilms.remove(film);
                if (pendingFilms.size() > 0) {
                    processing = true;
                    processFilm(pendingFilms.get(0));
                } else {
                    stopSelf();
                }
            }
        });
    }

    final void saveFilm(final Film film) {
        // Each clip contributes its id if that is positive, otherwise its local id, and the clip
        // durations add up to the film's duration. For example, ids 5, 0 and null with local ids
        // 11, 12 and 13 give [5, 12, 13].
        List<Long> clipsIds = new ArrayList<>();
        int duration = 0;
        List<Clip> clips = film.getClips();
        for (int i = 0; i < clips.size(); i++) {
            clipsIds.add(clips.get(i).getId() != null && clips.get(i).getId() > 0 ?
                    clips.get(i).getId() : clips.get(i).getLocalId());
            duration += clips.get(i).getDuration();
        }

        // Needs at least one clip: the first clip's stored thumbnail is reused, or one is made
        // from its media file.
        String thumb = clips.get(0).getMediaThumb() == null ? MediaUtils.saveVideoThumbnail(clips.get(0).getMediaPath())
                : clips.get(0).getMediaThumb();

        ContentValues values = new ContentValues();
        values.put("film_id", film.getId());
        values.put("type", "OUR");
        values.put("name", film.getName());
        values.put("username", UserPreferences.getInstance().getDisplayName());
        values.put("user_id", UserPreferences.getInstance().getUserId());
        values.put("duration", duration);
        values.put("thumbnail", thumb);
        values.put("accessType", com.velralio.movies.data.models.Film.AccessTypes.AUTHOR.toString());

        // The film row and its clip ids are written in one call.
        LocalContentStore.getInstance(this).insertFilmWithClips(values, clipsIds);
        UiHelper.showNotification(this, getString(R.string.film_is_ready, film.getName()), "sm_film");

        // The film leaves the queue only after it is stored; the next film starts right away and
        // processing stays true.
        pendingFilms.remove(film);

        if (pendingFilms.size() > 0) {
            processFilm(pendingFilms.get(0));
        } else {
            processing = false;
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY restarts can deliver a null intent, so only intents carrying a film are
        // queued.
        if (intent != null && intent.hasExtra("film")) {
            final Film film = intent.getParcelableExtra("film");
            pendingFilms.add(film);
            // A film that arrives while another is rendering waits in the list; it starts when
            // saveFilm or onError finishes the current one.
            if (!processing) {
                processing = true;
                processFilm(film);
            }
        }
        return START_STICKY;
    }

    static FFMpegParams findFirstNeedingProcessing(final Film film) {
        // Returns null when no params entry still needs processing.
        return Flowable.fromIterable(film.getParams())
                .filter(FFMpegParams::isNeedProcessing).blockingFirst(null);

    }

    private static void releaseRetriever(final MediaMetadataRetriever retriever) {
        // Errors from release are ignored, so a failing release does not stop the command from
        // being built.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
