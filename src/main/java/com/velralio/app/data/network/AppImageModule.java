package com.velralio.app.data.network;

import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide reaches it through com.bumptech.glide.GeneratedAppGlideModuleImpl,
 * which also makes Glide.with(...) return ImageRequestManager.
 */
public final class AppImageModule extends AppGlideModule {

    /**
     * No Glide v3 modules are declared in the manifest, so it is not scanned.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
