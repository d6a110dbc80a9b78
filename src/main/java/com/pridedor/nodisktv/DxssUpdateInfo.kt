/*
 * Groups version codes, a force-update flag, display texts, an APK URL and a publication time into
 * one value with generated equality and copy.
 */
package com.pridedor.nodisktv

data class DxssUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val title: String,
    val message: String,
    val changelog: String,
    val apkUrl: String,
    val publishedAt: String
)
