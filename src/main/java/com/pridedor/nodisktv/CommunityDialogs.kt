package com.pridedor.nodisktv

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Drops quality tags and extra spaces: "  beIN Sports 1  HD " becomes "beIN Sports 1". A name
 * made only of tags is kept as it was, trimmed.
 */
fun normalizeChannelName(name: String): String {
    return name
        .replace(Regex("""\b(FHD|UHD|HD|SD|4K)\b""", RegexOption.IGNORE_CASE), " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .ifBlank { name.trim() }
}

@Composable
fun CommunityJoinDialog(
    channelName: String,
    onJoin: () -> Unit,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
    isTvMode: Boolean
) {
    val continueFocusRequester = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(channelName) },
        text = { Text("انضم إلى مجتمعنا على تيليجرام لتصلك أحدث القنوات ومواعيد المباريات أولاً بأول.") },
        confirmButton = {
            Button(
                onClick = onContinue,
                modifier = Modifier.focusRequester(continueFocusRequester)
            ) {
                Text("متابعة المشاهدة")
            }
            // Inside the dialog's own composition, so the requester is attached when this runs.
            if (isTvMode) {
                LaunchedEffect(Unit) {
                    continueFocusRequester.requestFocus()
                }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onJoin) {
                Text("انضم الآن")
            }
        }
    )
}

/**
 * Shown while the ad loads; back and outside taps do not close it.
 */
@Composable
fun PreparingAdDialog() {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Row(
                modifier = Modifier.padding(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(16.dp))
                Text("جاري تجهيز الإعلان...")
            }
        }
    }
}
