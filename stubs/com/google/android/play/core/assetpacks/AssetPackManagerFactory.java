/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves: the members that AnimationPacksPlugin calls, delivering packs from a local store
 * folder (see AssetPackManager).
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {}

    /** One manager for the app, as the store keeps one delivery state per app. */
    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AssetPackManager(context.getApplicationContext());
        }
        return instance;
    }
}
