package com.draratix.android.sdk.api.data

/**
 * A media asset of an offer that is stored on disk: where it came from, where it is, its size.
 */
data class AssetCacheEntity(val url: String, val filePath: String, val length: Long)
