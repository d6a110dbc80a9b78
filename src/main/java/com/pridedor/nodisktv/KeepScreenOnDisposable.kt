/*
 * Compose effect result whose disposal clears the keep-screen-on flag from the window; a null
 * window does nothing.
 */
package com.pridedor.nodisktv

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
