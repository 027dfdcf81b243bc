/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves: the members that AnimationPacksPlugin calls, delivering packs from a local store
 * folder (see AssetPackManager).
 */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
