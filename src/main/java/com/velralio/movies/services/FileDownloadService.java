/*
 * Works off intents one at a time, keyed by the integer DOWNLOAD_TYPE extra. Depending on the type
 * it fetches a film's clip list from the movies API, downloads clip media into MediaPaths.clipDir,
 * or does both. It records each stored file's path in the clip table and reports results on the
 * event bus as ClipListEvent or ClipDownloadedEvent. onHandleIntent stores the type in the
 * downloadType field before dispatching, and the helper methods read that field when they post
 * events. Files are named by clip id, with .mp4 for VIDEO clips and .jpg otherwise, so a file
 * already at that path is reused rather than fetched again.
 */
package com.velralio.movies.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.app.BusProvider;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.db.ClipsEnum;
import com.velralio.db.CursorMapper;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.api.MoviesAPIService;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.payloads.ClipDownloadedEvent;
import com.velralio.movies.payloads.ClipListEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class FileDownloadService extends IntentService {
    /**
     * Results, including empty lists for failures, are posted here rather than returned to the
     * sender of the intent.
     */
    private BusProvider eventBus = BusProvider.getInstance();
    /**
     * Created once per service instance; the clip-list fetch and every file download below go
     * through this client with blocking execute calls, which run on the IntentService worker
     * thread.
     */
    private MoviesAPIService moviesApi = ApiServiceProvider.createMoviesApiService();

    public FileDownloadService() {
        super(FileDownloadService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without DOWNLOAD_TYPE are ignored, and types not listed in the switch reach the
        // default branch and do nothing.
        if (intent.hasExtra("DOWNLOAD_TYPE")) {
            downloadType = intent.getIntExtra("DOWNLOAD_TYPE", -1);
            switch (downloadType) {
                // clips of a film
                case 1:
                case 3:
                case 5:
                case 8:
                case 11: {
                    if (intent.hasExtra("filmId")) {
                        List<Clip> mFilmClips;
                        Long filmId = intent.getLongExtra("filmId", -1);
                        mFilmClips = fetchClips(filmId);
                        // Within this case group only types 1 and 11 persist the fetched list,
                        // tagged with the FILM flag and the userId extra (-1 when absent);
                        // fetchClips returns an empty list on failure, so the null check only
                        // covers a successful response with no body.
                        if (downloadType == 1
                                || downloadType == 7
                                || downloadType == 11) {
                            if (mFilmClips != null) {
                                LocalContentStore.getInstance(FileDownloadService.this)
                                        .saveFilmClips(filmId, mFilmClips,
                                                ClipsEnum.FILM.flag,
                                                intent.getLongExtra("userId", -1));
                            }
                        }

                        // Types 1, 3, 5 and 11 only publish the list, copied or empty when null,
                        // while type 8 downloads every clip fully and posts once afterwards.
                        if (downloadType == 1
                                || downloadType == 11
                                || downloadType == 5
                                || downloadType == 3) {
                            eventBus.post(new ClipListEvent(mFilmClips != null ? new ArrayList<Clip>(mFilmClips) : new ArrayList<Clip>(), downloadType));
                        } else if (downloadType == 8)
                            downloadClips(mFilmClips);
                        else
                            downloadClipsTimed(mFilmClips);
                    }
                    break;
                }

                // given clip list, timed download
                case 4:
                // The serialized extra is cast unchecked, so the sender must put a List of Clip
                // under clip_list.
                case 6: {
                    if (intent.hasExtra("clip_list")) {
                        downloadClipsTimed((List<Clip>) intent.getSerializableExtra("clip_list"));
                    }
                    break;
                }

                // given clip list, full download
                case 2:
                case 7: {
                    if (intent.hasExtra("clip_list")) {
                        downloadClips((List<Clip>) intent.getSerializableExtra("clip_list"));
                    }
                    break;
                }

                // single clip by id
                case 0:
                case 9:
                case 10: {
                    // Each path below ends in exactly one ClipDownloadedEvent, holding either the
                    // single clip with its media path set or an empty list.
                    if (intent.hasExtra("clip_id")) {
                        Long clipId = intent.getLongExtra("clip_id", -1);
                        String clipType = intent.getStringExtra("media_type");
                        // Ids below 1, including the -1 default, are answered with an empty event
                        // without touching the database or the network.
                        if (clipId < 1) {
                            eventBus.post(new ClipDownloadedEvent(new ArrayList<Clip>(), downloadType));
                        } else {
                            // The path follows the same naming as the batch methods, e.g. clip 42
                            // of type VIDEO maps to clipDir + "42.mp4"; media_type must be present
                            // because equals is called on it.
                            String mediaPath = ((clipType.equals("VIDEO")) ? MediaPaths.clipDir + clipId + ".mp4" : MediaPaths.clipDir + clipId + ".jpg");

                            LocalContentStore localContentStore = LocalContentStore.getInstance(this);
                            // The clip must already exist locally: it is found by its server
                            // clip_id, and only the first matching row is mapped.
                            Cursor cursor = localContentStore.context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                                    null,
                                    "clip_id = ?",
                                    new String[]{String.valueOf(clipId)},
                                    null);
                            Clip clip = null;
                            if (cursor != null && cursor.moveToFirst()) {
                                CursorMapper cursorMapper = CursorMapper.getInstance();
                                clip = cursorMapper.toClip(cursor);
                            }
                            // The cursor is closed whether or not a row was found, before any
                            // network work starts.
                            if (cursor != null) {
                                cursor.close();
                            }

                            if (clip == null) {
                                eventBus.post(new ClipDownloadedEvent(new ArrayList<Clip>(), downloadType));
                            } else {
                                // A file already on disk is reported without downloading; the
                                // event is posted before the path is written to the database.
                                if (new File(mediaPath).exists()) {
                                    ArrayList<Clip> files = new ArrayList<>();
                                    clip.setMediaPath(mediaPath);
                                    files.add(clip);
                                    eventBus.post(new ClipDownloadedEvent(files, downloadType));
                                    saveMediaPath(clipId, mediaPath);
                                } else {
                                    try {
                                        Response<ResponseBody> response = moviesApi.downloadFile(clipId).execute();
                                        if (response.isSuccessful()) {
                                            // Success is decided by the copy result, not just the
                                            // HTTP status, so a broken stream yields an empty
                                            // event.
                                            boolean copy = MediaUtils.copyStreamToFile(response.body().byteStream(), new File(mediaPath));
                                            if (copy) {
                                                ArrayList<Clip> files = new ArrayList<>();
                                                clip.setMediaPath(mediaPath);
                                                files.add(clip);
                                                eventBus.post(new ClipDownloadedEvent(files, downloadType));
                                                saveMediaPath(clipId, mediaPath);
                                            } else {
                                                eventBus.post(new ClipDownloadedEvent(new ArrayList<Clip>(), downloadType));
                                            }
                                            // Returning here means the empty-event fallback after
                                            // the try block only runs for a non-2xx response or an
                                            // IOException.
                                            return;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    eventBus.post(new ClipDownloadedEvent(new ArrayList<Clip>(), downloadType));
                                }
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Written at the start of each intent and read by the helper methods when they build events;
     * because an IntentService handles one intent at a time, it holds the current intent's type
     * throughout.
     */
    private int downloadType;

    /**
     * Yields the response body on a 2xx status and a new empty list on any other status or on an
     * IOException, so callers see empty rather than an exception.
     */
    private List<Clip> fetchClips(Long filmId) {
        try {
            Response<List<Clip>> response = moviesApi.getClipsOld(filmId).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Downloads clips in list order and posts exactly one ClipListEvent per call: as soon as the
     * first clip is available locally, or at the end if none became available, or immediately for
     * a null or empty list. The posted list is a new ArrayList holding the same Clip objects, so
     * media paths set after posting land on those objects.
     */
    private void downloadClipsTimed(List<Clip> clips) {
        if (clips == null || clips.size() == 0) {
            eventBus.post(new ClipListEvent(new ArrayList<Clip>(), downloadType));
            return;
        }

        String mediaPath;
        // The directory must exist before copyStreamToFile writes into it.
        File dir = new File(MediaPaths.clipDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // notifyed ensures the single event; canKeep, once true, stops further canFinishEarly
        // checks.
        boolean notifyed = false;
        boolean canKeep = false;

        // Running total of the durations of clips available locally so far, used as the playback
        // buffer in canFinishEarly.
        double duration = 0;

        for (int i = 0; i < clips.size(); i++) {
            mediaPath = MediaPaths.clipDir + clips.get(i).getId() +
                    ((clips.get(i).getType().equals("VIDEO")) ? ".mp4" : ".jpg");
            String mPath = clips.get(i).getMediaPath();
            // A stored media path that still exists wins; otherwise the conventional path is
            // checked and, if present, set on the clip, but it is not written to the database in
            // this branch.
            if (!TextUtils.isEmpty(mPath) && new File(mPath).exists()) {
                duration += clips.get(i).getDuration();
                if (!notifyed) {
                    eventBus.post(new ClipListEvent(new ArrayList<>(clips), downloadType));
                    notifyed = true;
                }
            } else if (new File(mediaPath).exists()) {
                duration += clips.get(i).getDuration();
                clips.get(i).setMediaPath(mediaPath);
                if (!notifyed) {
                    eventBus.post(new ClipListEvent(new ArrayList<>(clips), downloadType));
                    notifyed = true;
                }
            } else {
                try {
                    // Timing starts before the request, so the measured rate includes request
                    // latency as well as transfer time.
                    long start = System.nanoTime();
                    Response<ResponseBody> response = moviesApi.downloadFile(clips.get(i).getId()).execute();
                    if (response.isSuccessful()) {
                        boolean copy = MediaUtils.copyStreamToFile(response.body().byteStream(), new File(mediaPath));
                        if (copy) {
                            clips.get(i).setMediaPath(mediaPath);
                            saveMediaPath(clips.get(i).getId(), mediaPath);
                            long end = System.nanoTime();
                            // Nanoseconds are converted to milliseconds, so speed is size per
                            // millisecond, e.g. a 2,000,000-sized clip fetched in 500 ms gives
                            // 4000.
                            double miliDiff = (end - start) / 1E6;
                            double speed = clips.get(i).getSize()/miliDiff;
                            duration += clips.get(i).getDuration();
                            // The prediction is skipped for the last clip because no later clips
                            // remain to check.
                            if (!canKeep && i != clips.size() - 1) {
                                if (canFinishEarly(clips, i, speed, duration)) {
                                    canKeep = true;
                                }
                            }
                            if (!notifyed) {
                                notifyed = true;
                                eventBus.post(new ClipListEvent(new ArrayList<>(clips), downloadType));
                            }
                        } else {
                            // The file at the path is removed after a failed copy so that a later
                            // existence check never treats a partial file as complete.
                            new File(mediaPath).delete();
                        }
                    } else {
                        new File(mediaPath).delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers the case where no clip became available locally during the loop, so the caller
        // still receives one event.
        if (!notifyed) {
            eventBus.post(new ClipListEvent(new ArrayList<>(clips), downloadType));
        }
    }

    /**
     * Predicts whether the remaining clips can download before buffered playback runs out. Each
     * later clip's download time is size / downRate, and it must be strictly less than the running
     * duration; then that clip's duration is added. For example, with a rate of 4000, a buffer of
     * 10000 and a next clip of size 20,000,000, the download time is 5000 < 10000, so the check
     * passes. Earlier download times are not subtracted, and the method yields true when index is
     * the last position.
     */
    private static boolean canFinishEarly(List<Clip> clips, int index, Double downRate, Double duration) {
        for (int i = index + 1; i < clips.size(); i++) {
            double downSize = clips.get(i).getSize() / downRate;
            if (duration <= downSize) {
                return false;
            }
            duration += clips.get(i).getDuration();
        }
        return true;
    }

    /**
     * Downloads every clip that lacks a file, one after another, then posts one ClipListEvent with
     * the whole list; a failed clip keeps no media path, and the loop moves on without deleting
     * anything.
     */
    private void downloadClips(List<Clip> clips) {
        if (clips == null || clips.size() == 0) {
            eventBus.post(new ClipListEvent(new ArrayList<Clip>(), downloadType));
            return;
        }

        String mediaPath;

        for (Clip clip : clips) {
            Long clipId = clip.getId();
            mediaPath = MediaPaths.clipDir + clip.getId() +
                    ((clip.getType().equals("VIDEO")) ? ".mp4" : ".jpg");
            // For a clip that reports an existing file, only a missing media path is filled in
            // with the conventional path and saved.
            if (clip.isFileExist()) {
                if (clip.getMediaPath() == null) {
                    clip.setMediaPath(mediaPath);
                    saveMediaPath(clipId, mediaPath);
                }
            } else {
                try {
                    Response<ResponseBody> response = moviesApi.downloadFile(clipId).execute();
                    if (response.isSuccessful()) {
                        boolean copy = MediaUtils.copyStreamToFile(response.body().byteStream(), new File(mediaPath));
                        if (copy) {
                            clip.setMediaPath(mediaPath);
                            saveMediaPath(clipId, mediaPath);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        eventBus.post(new ClipListEvent(new ArrayList<>(clips), downloadType));
    }

    /**
     * Updates the media_path column of the clip row matched by its server clip id, so later
     * lookups can reuse the stored file.
     */
    private void saveMediaPath(Long clipId, String path) {
        ContentValues values = new ContentValues();
        values.put("media_path", path);
        LocalContentStore.getInstance(FileDownloadService.this)
                .updateClipByClipId(clipId, values);
    }
}
