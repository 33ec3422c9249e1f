/*
 * Glide RequestOptions subclass whose with* methods each set one option and return the result
 * typed as GlideRequestOptions. The standard apply, diskCacheStrategy, placeholder and transforms
 * setters are overridden to route through the matching with* method, so both names behave the
 * same. Each with* method calls the superclass setter directly and casts the result, which works
 * because those setters return this object or a clone of the same class.
 */
package com.velralio.app.data.network;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    /**
     * This does not recurse: withOptions calls super.apply, which bypasses this override.
     */
    @Override
    @NonNull
    @CheckResult
    public final RequestOptions apply(@NonNull RequestOptions options) {
        return withOptions(options);
    }

    @Override
    @NonNull
    @CheckResult
    public final RequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return withDiskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final RequestOptions placeholder(@DrawableRes int placeholder) {
        return withPlaceholder(placeholder);
    }

    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final RequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        return withTransforms(transformations);
    }

    @NonNull
    @CheckResult
    public final GlideRequestOptions withDiskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    public final GlideRequestOptions withPlaceholder(@DrawableRes int placeholder) {
        return (GlideRequestOptions) super.placeholder(placeholder);
    }

    /**
     * centerCrop and circleCrop themselves are not overridden, so calling those names directly
     * gives the base RequestOptions type.
     */
    @NonNull
    @CheckResult
    public final GlideRequestOptions withCenterCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @NonNull
    @CheckResult
    public final GlideRequestOptions withCircleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    @SafeVarargs
    @NonNull
    @CheckResult
    public final GlideRequestOptions withTransforms(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions) super.transforms(transformations);
    }

    @NonNull
    @CheckResult
    public final GlideRequestOptions withOptions(@NonNull RequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }
}
