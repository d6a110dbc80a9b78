/*
 * Renders one quality option's label, adding a check mark and a different color when its label
 * equals the selected label. Matching is by label text, so options sharing a label all show as
 * selected.
 */
package com.pridedor.nodisktv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class QualityOptionText(
    private val option: QualityOption,
    private val selectedQualityLabel: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val selected: Boolean =
            this.option.label == this.selectedQualityLabel.value
        val label: String = if (selected) "✓ ${this.option.label}" else this.option.label
        val color: Color = Color(if (selected) 0xFF0E3B78 else 0xFF111827)
        Text(
            text = label,
            color = color
        )
    }
}
