/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves: the members that AnimationPacksPlugin calls, delivering packs from a local store
 * folder (see AssetPackManager).
 */
package com.google.android.play.core.assetpacks;

import java.util.Map;

/**
 * Lacks the library's totalBytes(); only packStates() is kept.
 */
public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
