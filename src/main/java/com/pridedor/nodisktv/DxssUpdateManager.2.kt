package com.pridedor.nodisktv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private const val DXSS_UPDATE_PREFS = "dxss_update_cache"

private const val DXSS_CACHED_REQUIRED_UPDATE = "cached_required_update_json"

/**
 * Same route given as a query parameter, so it does not depend on path rewriting.
 */
private const val DXSS_UPDATE_ENDPOINT =
    "https://www.tvapp.example/index.php?rest_route=/dxss/v1/update"

/**
 * Same route as the primary endpoint, addressed as a path instead of a query parameter.
 */
private const val DXSS_UPDATE_ENDPOINT_FALLBACK =
    "https://www.tvapp.example/wp-json/dxss/v1/update"

/**
 * Site root, used as a download target when no specific link is available.
 */
private const val DXSS_FALLBACK_DOWNLOAD_URL =
    "https://www.tvapp.example"

@Composable
fun DxssRequiredUpdateDialog(
    update: DxssUpdateInfo,
    onUpdateNow: () -> Unit,
    onRetry: () -> Unit
) {
    // Dismiss request does nothing, so back press and outside taps leave the dialog up; only the
    // two buttons act.
    AlertDialog(
        onDismissRequest = {},
        containerColor = Color(0xFF08111F),
        tonalElevation = 10.dp,
        shape = RoundedCornerShape(28.dp),
        modifier = Modifier.padding(12.dp),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = {
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // ifBlank also catches whitespace-only titles, not just empty ones.
                Text(
                    text = update.title.ifBlank { "تحديث DXSS مطلوب" },
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = update.message.ifBlank { "يجب تحديث التطبيق قبل مشاهدة القنوات." },
                    color = Color.White.copy(alpha = 0.86f),
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
                // Version name has no blank fallback, so an empty value leaves only the label.
                Text(
                    text = "الإصدار الجديد: ${update.latestVersionName}",
                    color = Color(0xFFBAE6FD),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Spacer sits inside the check so a blank changelog leaves no extra gap.
                if (update.changelog.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = update.changelog,
                        color = Color.White.copy(alpha = 0.72f),
                        textAlign = TextAlign.Center
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdateNow,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0EA5E9),
                    contentColor = Color.White
                )
            ) {
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onRetry,
                shape = RoundedCornerShape(18.dp),
                border = BorderStroke(
                    1.dp,
                    Color.White.copy(alpha = 0.25f)
                )
            ) {
            }
        }
    )
}
