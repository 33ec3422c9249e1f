/*
 * Takes a picked gallery item, resolves its file path asynchronously and opens it in the clip
 * editor under request code 3 when it is a non-empty video. The resolved path goes into the shared
 * CapturedData instance before the checks. It is therefore recorded even when the editor is not
 * started.
 */
package com.velralio.movies.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velralio.R;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.UiHelper;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.movies.data.models.CapturedData;

import java.io.File;

public final class GalleryLauncher {

    public static void openPickedVideo(Uri data, Fragment fragment) {
        Activity activity = fragment.getActivity();
        FilePathResolver.resolvePath(activity, data, (imagePath, uri) -> {
            handlePickedVideo(activity, fragment, 3, imagePath, uri);
        });
    }

    private static void handlePickedVideo(Activity activity, Fragment fragment, int requestCode, String imagePath, Uri data) {
        Intent intent = new Intent(activity, ClipEditorActivity.class);
        intent.putExtra("attached.from.gallery", true);
        // An unresolved path only shows an error toast; nothing is stored and no activity is
        // started.
        if (TextUtils.isEmpty(imagePath)) {
            UiHelper.showToastRes(activity, R.string.error_something_went_wrong);
        } else {
            CapturedData.getInstance().setCapturedDataPath(imagePath);
            CapturedData.getInstance().setCapturedDataPathForTrim(imagePath);
            CapturedData.getInstance().setVideo(true);
            File file = new File(imagePath);
            // A zero length also covers a missing file, because File.length returns 0 then.
            if (file.length() <= 0) {
                UiHelper.showToast(activity, activity.getString(R.string.error_something_went_wrong));
                return;
            }
            // Only videos are opened in the clip editor
            if (!imagePath.endsWith("jpeg") && !imagePath.endsWith("jpg") && !imagePath.endsWith("png")) {
                CapturedData.getInstance().setVideo(true);
                intent.putExtra("media.path", imagePath);
                intent.putExtra("from.chat", true);
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }
}
