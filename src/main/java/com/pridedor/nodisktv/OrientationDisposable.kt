/*
 * On dispose, clears any forced screen orientation and calls showSystemUi; a null activity skips
 * the orientation reset but is still passed to showSystemUi.
 */
package com.pridedor.nodisktv

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        this.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        showSystemUi(this.activity)
    }
}
