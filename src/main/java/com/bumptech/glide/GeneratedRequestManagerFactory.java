/*
 * Supplies Glide with request managers of the app's own subclass. GeneratedAppGlideModuleImpl
 * returns a new instance from getRequestManagerFactory, and Glide then calls build whenever it
 * needs a request manager.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.velralio.app.data.network.ImageRequestManager;

/**
 * Makes every RequestManager an ImageRequestManager, so the app's (ImageRequestManager)
 * Glide.with(...) casts hold.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {

    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // The four arguments are passed through unchanged, in the order Glide supplies them.
        return new ImageRequestManager(glide, lifecycle, treeNode, context);
    }
}
