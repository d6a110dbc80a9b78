package com.pridedor.nodisktv

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
        override fun dispose() {
            // Restore unspecified orientation
            this.activity?.requestedOrientation = -1
            // Leaving the effect returns orientation to unspecified and shows system UI again. A
            // null activity skips the orientation reset.
            showSystemUi(this.activity)
        }
    }
