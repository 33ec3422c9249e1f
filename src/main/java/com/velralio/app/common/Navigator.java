/*
 * Starts the app's screens with the extras each one reads: the profile and conversation screens by
 * contact id or User, the media viewer with a clip list, the clip editor, the system app-settings
 * page and the media attach screen. Screens opened for a result use fixed request codes (1, 1001,
 * 558) that the caller must match in onActivityResult.
 */
package com.velralio.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.velralio.chat.activity.ConversationActivity;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.data.models.Music;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.data.models.User;

import java.util.ArrayList;

public final class Navigator {

    public static void openProfileById(Context context, long contactId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("contact.id", contactId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Sends the whole User as a Parcelable under contact, whereas openProfileById sends only the
     * contact.id long.
     */
    public static void openProfile(Context context, User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("contact", user);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void openConversation(Context context, long contactId, String contactName) {
        Intent intent = new Intent(context, ConversationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("contact.id", contactId);
        bundle.putString("contact.name", contactName);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void openMediaViewer(Context context, ArrayList<Clip> clips) {
        Intent intent = new Intent(context, MediaViewerActivity.class);
        // An ArrayList matches the Serializable overload of putExtra, so the list travels
        // serialized.
        intent.putExtra("clips", clips);
        context.startActivity(intent);
    }

    public static void openClipEditor(Fragment fragment, Clip clip) {
        Intent intent = new Intent(fragment.getContext(), ClipEditorActivity.class);
        intent.putExtra("attached.from.gallery", true);
        intent.putExtra("from.film.creator", true);
        intent.putExtra("edit.clip", true);
        intent.putExtra("media.id", clip.getDbID());
        // media.is.video is true only for a type equal to VIDEO in exact case; any other type
        // yields false.
        intent.putExtra("media.is.video", clip.getType().equals("VIDEO"));
        intent.putExtra("media.path", clip.getMediaPath());
        intent.putExtra("media.duration", clip.getDuration());
        fragment.startActivityForResult(intent, 1);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with a null fragment opens this app's details page; the result returns
        // with request code 1001.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), (String) null));
        activity.startActivityForResult(intent, 1001);
    }

    public static void openAttachMedia(Activity activity, int type, @Nullable Music music, int maxVideoDurationMs, String existingMediaPath, int rangeStartMs, int rangeEndMs) {
        Intent intent = new Intent(activity, AttachMediaActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("video.duration", maxVideoDurationMs);
        // The trim range is sent only when an existing path is given and the shared CapturedData
        // instance says the capture is a video; otherwise only the path, or nothing, is added.
        if (existingMediaPath != null) {
            intent.putExtra("media.path", existingMediaPath);
            if (CapturedData.getInstance().isVideo()) {
                intent.putExtra("video.start", rangeStartMs);
                intent.putExtra("video.end", rangeEndMs);
            }
        }
        // Music extras are attached only for types 3 and 4; for any other type a given music
        // object is ignored.
        if (music != null && (type == 3 || type == 4)) {
            intent.putExtra("musics", music);
            intent.putExtra("music.path", music.getUrl());
            intent.putExtra("music.duration", music.getDuration());
        }
        activity.startActivityForResult(intent, 558);
    }

    public static void openAttachMediaWithMusic(Activity activity, int type, @Nullable Music music) {
        // Passes -1 as the duration and a null path, so the attach screen gets no existing media
        // and no trim range, only the type, the music and that -1.
        openAttachMedia(activity, type, music, -1, null, 0, 0);
    }

    public static void openAttachVideo(Fragment fragment, int maxVideoDurationMs) {
        Intent intent = new Intent(fragment.getContext(), AttachMediaActivity.class);
        // Type 2 with no music; it shares request code 558 with openAttachMedia, so results from
        // both arrive under the same code.
        intent.putExtra("type", 2);
        intent.putExtra("video.duration", maxVideoDurationMs);
        fragment.startActivityForResult(intent, 558);
    }
}
