/*
 * Glide request listener that, once the social profile picture has loaded, writes its bitmap to a
 * new photo path and points the owning fragment's avatarFile at that file, so a later sign-up can
 * upload it. Returning false from both callbacks leaves Glide to set the image on its target as
 * usual.
 */
package com.velralio.profile.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velralio.clipeditor.drawing.ImageUtils;

import java.io.File;

final class AvatarLoadListener implements RequestListener {

    final CreateFbProfileFragment fragment;

    AvatarLoadListener(CreateFbProfileFragment fbProfileFragment) {
        fragment = fbProfileFragment;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

        Drawable avatarBmp = (Drawable) resource;
        String newPhotoPath = ImageUtils.newPhotoPath();
        ImageUtils.saveBitmap(newPhotoPath, ((BitmapDrawable) avatarBmp).getBitmap());
        fragment.avatarFile = new File(newPhotoPath);

        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        // A failed load leaves avatarFile as it was, so no social picture is queued for upload.
        return false;
    }
}
