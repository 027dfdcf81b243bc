/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves: the members that AnimationPacksPlugin calls, delivering packs from a local store
 * folder (see AssetPackManager).
 */
package com.google.android.play.core.assetpacks;

/**
 * Keeps only the assets folder path; the Play library's AssetPackLocation also reports the pack
 * path and its storage method.
 */
public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** The folder that holds the installed pack's assets. */
    public String assetsPath() {
        return assetsPath;
    }
}
