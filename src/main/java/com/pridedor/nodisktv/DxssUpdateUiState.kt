/*
 * Four update-check states in a sealed hierarchy, so a when over them can be exhaustive.
 */
package com.pridedor.nodisktv

sealed class DxssUpdateUiState {
    object Checking : DxssUpdateUiState()
    object NotRequired : DxssUpdateUiState()
    data class Required(val update: DxssUpdateInfo) : DxssUpdateUiState()
    /**
     * Even on failure, an update payload is carried.
     */
    data class Error(val fallback: DxssUpdateInfo) : DxssUpdateUiState()
}
