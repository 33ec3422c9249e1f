/*
 * Wraps Glide's RequestManager so that every load overload and as() hand back the app's
 * GlideRequestBuilder, and every stored option set is a GlideRequestOptions. Each public load(...)
 * forwards to a matching fromX helper, which calls the base load and casts the result. The cast
 * holds because the base class builds its drawable requests through as(), which here constructs a
 * GlideRequestBuilder. setRequestOptions keeps the options type uniform by wrapping any plain
 * RequestOptions before the base class stores it.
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
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public final class ImageRequestManager extends RequestManager {

    /**
     * Adds no state of its own; all four arguments go straight to the base RequestManager.
     */
    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Declared as RequestBuilder<Drawable> to match the base signature, but the object returned is
     * a GlideRequestBuilder produced by fromBitmap.
     */
    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return fromDrawable(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable Uri uri) {
        return fromUri(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable File file) {
        return fromFile(file);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return fromResource(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable Object model) {
        return fromObject(model);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable String string) {
        return fromString(string);
    }

    /**
     * Stays deprecated to match the base overload it overrides, and still routes through a helper
     * like the other overloads.
     */
    @CheckResult
    @Deprecated
    @Override
    public final RequestBuilder<Drawable> load(@Nullable URL url) {
        return fromUrl(url);
    }

    @NonNull
    @CheckResult
    @Override
    public final RequestBuilder<Drawable> load(@Nullable byte[] model) {
        return fromBytes(model);
    }

    /**
     * Every request built by this manager passes through here. If this returned any other builder
     * type, the casts in the fromX helpers would throw ClassCastException.
     */
    @NonNull
    @CheckResult
    @Override
    public final <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    private GlideRequestBuilder<Drawable> fromBitmap(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    private GlideRequestBuilder<Drawable> fromDrawable(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @NonNull
    @CheckResult
    private GlideRequestBuilder<Drawable> fromUri(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    private GlideRequestBuilder<Drawable> fromFile(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @CheckResult
    @NonNull
    private GlideRequestBuilder<Drawable> fromBytes(@Nullable byte[] model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @CheckResult
    @NonNull
    private GlideRequestBuilder<Drawable> fromObject(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Public, unlike most helpers, so callers get the GlideRequestBuilder type directly instead of
     * casting the result of load(String).
     */
    @NonNull
    @CheckResult
    public final GlideRequestBuilder<Drawable> fromString(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Like fromString, public so that resource-id loads come back typed as GlideRequestBuilder
     * without a cast.
     */
    @NonNull
    @CheckResult
    public final GlideRequestBuilder<Drawable> fromResource(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    @CheckResult
    @Deprecated
    private GlideRequestBuilder<Drawable> fromUrl(@Nullable URL url) {
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }

    @Override
    public final void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are already GlideRequestOptions pass through as they are. Plain
        // RequestOptions are applied onto a new GlideRequestOptions through withOptions, so the
        // base class only ever holds the subclass type.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().withOptions(toSet));
        }
    }
}
