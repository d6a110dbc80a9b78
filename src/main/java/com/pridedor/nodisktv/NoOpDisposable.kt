/*
 * An effect cleanup that does nothing when the effect leaves composition or restarts.
 */
package com.pridedor.nodisktv

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
