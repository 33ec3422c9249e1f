/*
 * A typed Glide RequestBuilder whose chain methods return this subclass, so calls can go on to use
 * the custom with* option methods. Each with* method moves the builder's options into a
 * GlideRequestOptions, keeping any existing settings, and then applies one change. The other
 * methods forward to RequestBuilder and cast the result back. These casts rely on the superclass
 * returning this builder or a copy of it.
 */
package com.velralio.app.data.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Copies another builder's state under a new transcode type; getDownloadOnlyRequest uses this
     * to turn the current request into a File request.
     */
    private GlideRequestBuilder(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Package-private, so only code in this package can create a fresh builder.
     */
    GlideRequestBuilder(
            @NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Reuses the options object when it is already a GlideRequestOptions. Otherwise it copies the
     * current requestOptions into a new GlideRequestOptions through withOptions before setting the
     * strategy, so earlier settings such as a placeholder are kept.
     */
    public GlideRequestBuilder<TranscodeType> withDiskCacheStrategy(DiskCacheStrategy strategy) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            GlideRequestOptions options = (GlideRequestOptions)getMutableOptions();
            requestOptions = options.withDiskCacheStrategy(strategy);
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withDiskCacheStrategy(strategy);
        }
        return this;
    }

    /**
     * Same pattern as withDiskCacheStrategy: the drawable id is set on a GlideRequestOptions that
     * carries every option chosen so far.
     */
    public GlideRequestBuilder<TranscodeType> withPlaceholder(@DrawableRes int placeholder) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            GlideRequestOptions options = (GlideRequestOptions)getMutableOptions();
            requestOptions = options.withPlaceholder(placeholder);
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withPlaceholder(placeholder);
        }
        return this;
    }

    /**
     * Wraps the current options in the same way before adding center cropping, so earlier options
     * stay in effect.
     */
    public GlideRequestBuilder<TranscodeType> withCenterCrop() {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            GlideRequestOptions options = (GlideRequestOptions)getMutableOptions();
            requestOptions = options.withCenterCrop();
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withCenterCrop();
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> withCircleCrop() {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            GlideRequestOptions options = (GlideRequestOptions)getMutableOptions();
            requestOptions = options.withCircleCrop();
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withCircleCrop();
        }
        return this;
    }

    /**
     * The varargs transformations are handed on as a single array to GlideRequestOptions.
     */
    public GlideRequestBuilder<TranscodeType> withTransforms(Transformation<Bitmap> ... transformations) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            GlideRequestOptions options = (GlideRequestOptions)getMutableOptions();
            requestOptions = options.withTransforms(transformations);
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withTransforms(transformations);
        }
        return this;
    }

    /**
     * Overridden only to narrow the return type; the cast holds because RequestBuilder.apply
     * returns the same builder.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> apply(@NonNull RequestOptions options) {
        return (GlideRequestBuilder<TranscodeType>)super.apply(options);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>)super.listener(listener);
    }

    /**
     * Each load overload forwards to the superclass overload for its argument's static type and
     * casts the returned builder back.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>)super.load(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>)super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.load(drawable);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>)super.load(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.load(uri);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (GlideRequestBuilder<TranscodeType>)super.load(file);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.load(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequestBuilder<TranscodeType> load(@Nullable URL url) {
        return (GlideRequestBuilder<TranscodeType>)super.load(url);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable byte[] model) {
        return (GlideRequestBuilder<TranscodeType>)super.load(model);
    }

    /**
     * Builds a separate File-typed request from this request's state and applies Glide's
     * download-only options, so the result is the cached file rather than a decoded image.
     */
    @NonNull
    @CheckResult
    public RequestBuilder<File> getDownloadOnlyRequest() {
        RequestBuilder<File> builder = (new GlideRequestBuilder<>(File.class, this)).apply(DOWNLOAD_ONLY_OPTIONS);
        return builder;
    }

    /**
     * The declared return type is RequestBuilder, so callers must cast to reach the with* methods
     * on the copy.
     */
    @CheckResult
    public RequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    /**
     * Like clone, the thumbnail, error, addListener and transition overrides declare the plain
     * RequestBuilder type, so chains after them lose the with* methods unless cast.
     */
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(sizeMultiplier);
    }

    @CheckResult
    @SafeVarargs
    @NonNull
    public final RequestBuilder<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... thumbnails) {
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(thumbnails);
    }

    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(thumbnailRequest);
    }

    @NonNull
    public RequestBuilder<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> errorBuilder) {
        return (GlideRequestBuilder<TranscodeType>)super.error(errorBuilder);
    }

    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)super.addListener(requestListener);
    }

    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>)super.transition(transitionOptions);
    }
}
