/*
 * Shares a local video file in the way Mode picks: the system chooser, the Facebook share dialog,
 * or a chooser limited to the YouTube app. The native and Facebook paths build a content URI from
 * FileProvider under the package name plus ".fileprovider", and the YouTube path gets it through
 * the share intent, so the file must sit in a directory that provider declares.
 */
package com.velralio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.velralio.R;

import java.io.File;

public final class ShareUtil {

    /**
     * Uses the system chooser.
     */
    public static void share(@NonNull Activity activity, @NonNull final String filePath) {
        share(activity, filePath, Mode.NATIVE);
    }

    public static void share(@NonNull Activity activity, @NonNull final String filePath, Mode mode) {
        // A null mode matches no branch, and nothing is shared.
        if (mode == Mode.NATIVE) {
            activity.startActivity(Intent.createChooser(createShareIntent(activity, filePath), activity.getString(R.string.share_to)));
        } else if (mode == Mode.FACEBOOK) {
            shareToFacebook(activity, filePath);
        } else if (mode == Mode.YOUTUBE) {
            shareToYoutube(activity, filePath);
        }
    }

    @NonNull
    private static Intent createShareIntent(@NonNull Activity activity, @NonNull String filePath) {
        return ShareCompat.IntentBuilder.from(activity)
                .setType("video/*")
                .setStream(getFileUri(activity, filePath))
                .getIntent();
    }

    @NonNull
    private static Uri getFileUri(@NonNull Context context, @NonNull String filePath) {
        // Throws IllegalArgumentException when the file lies outside the paths configured for that
        // provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
    }

    private static void shareToFacebook(@NonNull Activity activity, @NonNull String filePath) {
        Uri uri = getFileUri(activity, filePath);
        // canShow checks whether the Facebook SDK can present video content on this device; when
        // it cannot, a toast reports the failure instead.
        if (ShareDialog.canShow(ShareVideoContent.class)) {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(uri)
                    .build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(video)
                    .build();

            ShareDialog.show(activity, content);
        } else {
            UiHelper.showToastRes(activity, R.string.error_share_video_via_facebook);
        }
    }

    private static void shareToYoutube(@NonNull Activity activity, @NonNull String filePath) {
        Intent intent = createShareIntent(activity, filePath);
        // setPackage limits the chooser to the YouTube app, so without that app it offers no
        // target.
        intent.setPackage("com.google.android.youtube");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }

    public enum Mode {
        NATIVE,
        FACEBOOK,
        YOUTUBE
    }
}
