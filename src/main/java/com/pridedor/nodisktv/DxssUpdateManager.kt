/*
 * Decides whether the installed app must be updated before use by fetching JSON update info over
 * HTTP on the IO dispatcher, comparing its version codes with the installed one, and returning a
 * DxssUpdateUiState. A required answer is stored as raw JSON in private shared preferences, and a
 * not-required answer removes it. When no fresh answer can be fetched or parsed, that stored copy
 * can still produce an Error state that keeps blocking entry. DxssRequiredUpdateDialog renders a
 * DxssUpdateInfo and reports its two button presses through callbacks, and openUpdateLink hands
 * the download URL to the system.
 */
package com.pridedor.nodisktv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Preferences file and key under which the last required-update response is kept between launches.
 */
private const val DXSS_UPDATE_PREFS = "dxss_update_cache"

private const val DXSS_CACHED_REQUIRED_UPDATE = "cached_required_update_json"

private const val DXSS_UPDATE_ENDPOINT =
    "https://www.tvapp.example/index.php?rest_route=/dxss/v1/update"

private const val DXSS_UPDATE_ENDPOINT_FALLBACK =
    "https://www.tvapp.example/wp-json/dxss/v1/update"

private const val DXSS_FALLBACK_DOWNLOAD_URL =
    "https://www.tvapp.example"

/**
 * Holds no fields of its own; all persistent state lives in the shared preferences reached through
 * the Context each call receives.
 */
object DxssUpdateManager {

    suspend fun checkForRequiredUpdate(context: Context): DxssUpdateUiState {
        return withContext(Dispatchers.IO) {
            try {
                // Any exception from the first route, including a non-2xx status thrown by
                // httpGet, triggers the second route. A failure there escapes to the outer catch.
                val json = runCatching { httpGet("https://www.tvportal.example/index.php?rest_route=/tvportal/v1/update") }
                    .getOrElse {
                        // Fall back to the alternate REST route.
                        httpGet("https://www.tvportal.example/wp-json/tvportal/v1/update")
                    }
                // Malformed JSON throws here and also lands in the outer catch, so it is handled
                // like a network failure.
                val info = parseUpdateInfo(json)
                val currentVersionCode = getCurrentVersionCode(context)

                // Example: with installed 10, min 8 and latest 12, forceUpdate true gives Required
                // and false gives NotRequired. Raising min to 11 gives Required whatever
                // forceUpdate says.
                val shouldForceNow = info.minSupportedVersionCode > currentVersionCode || (info.forceUpdate && info.latestVersionCode > currentVersionCode)
                if (shouldForceNow) {
                    // The raw JSON is stored so a later launch without network can still enforce
                    // this update.
                    cacheRequiredUpdate(context, json)
                    DxssUpdateUiState.Required(info)
                } else {
                    // Clearing here stops an older stored requirement from blocking once the
                    // server no longer demands it.
                    clearCachedRequiredUpdate(context)
                    DxssUpdateUiState.NotRequired
                }
            } catch (_: Exception) {
                // Comparing the stored latest code with the installed one lifts the block after
                // the user updates. For example, stored 12 with installed 12 gives NotRequired.
                val cached = getCachedRequiredUpdate(context)
                val currentVersionCode = getCurrentVersionCode(context)
                if (cached != null && cached.latestVersionCode > currentVersionCode) {
                    // The stored version, changelog and apkUrl are kept, while title and message
                    // are replaced with fixed Arabic text about an earlier recorded required
                    // update.
                    DxssUpdateUiState.Error(
                        cached.copy(
                            title = "تحديث TvPortal مطلوب",
                            message = "يوجد تحديث إجباري سابق مسجل لهذا التطبيق. اضغط تحديث الآن لتحميل آخر نسخة."
                        )
                    )
                } else {
                    // Do not block entry when no server response and no required cached update exists.
                    DxssUpdateUiState.NotRequired
                }
            }
        }
    }

    /**
     * A blank URL falls back to the site root. NEW_TASK is needed because the context may not be
     * an Activity, and startActivity throws if no app can handle the URL.
     */
    fun openUpdateLink(context: Context, apkUrl: String) {
        val targetUrl = if (apkUrl.isBlank()) "https://www.tvportal.example" else apkUrl
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Returns 1 when the app's own package cannot be found, so any server code above 1 counts as
     * newer.
     */
    private fun getCurrentVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long version code is used and narrowed to Int; older releases
                // only offer the deprecated int field.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: PackageManager.NameNotFoundException) {
            1
        }
    }

    private fun httpGet(url: String): String {
        // A timestamp query parameter makes each URL unique to bypass caches. For example,
        // "...?rest_route=/x" becomes "...?rest_route=/x&_=<millis>", while a URL without "?" gets
        // "?_=".
        val cacheBuster = System.currentTimeMillis()
        val separator = if (url.contains("?")) "&" else "?"
        val finalUrl = "$url${separator}_=$cacheBuster"
        val connection = (URL(finalUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }

        return try {
            val code = connection.responseCode
            // For non-2xx codes the error stream is read so the server's body ends up in the
            // thrown message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = BufferedReader(InputStreamReader(stream)).use { reader ->
                reader.readLines().joinToString("")
            }
            // error() throws IllegalStateException, which the caller's runCatching or catch
            // handles.
            if (code !in 200..299) error("HTTP $code: $body")
            body
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Each field tries the newer key, then an older alternate key, then a default. For example,
     * {"versionCode":5} yields latest 5, min 1 and forceUpdate true, so installed 4 would be
     * forced. A missing forceUpdate defaults to true.
     */
    private fun parseUpdateInfo(json: String): DxssUpdateInfo {
        val obj = JSONObject(json)
        return DxssUpdateInfo(
            latestVersionCode = obj.optInt("latestVersionCode", obj.optInt("versionCode", 1)),
            latestVersionName = obj.optString("latestVersionName", obj.optString("versionName", "1.0.0")),
            minSupportedVersionCode = obj.optInt("minSupportedVersionCode", obj.optInt("minVersionCode", 1)),
            forceUpdate = obj.optBoolean("forceUpdate", true),
            title = obj.optString("title", "تحديث جديد متاح"),
            message = obj.optString("message", "يجب تحديث تطبيق TvPortal قبل مشاهدة القنوات."),
            changelog = obj.optString("changelog", "تحسينات في الأداء والبث والتصميم."),
            apkUrl = obj.optString("apkUrl", "https://www.tvportal.example"),
            publishedAt = obj.optString("publishedAt", "")
        )
    }

    private fun cacheRequiredUpdate(context: Context, json: String) {
        context.getSharedPreferences(DXSS_UPDATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(DXSS_CACHED_REQUIRED_UPDATE, json)
            .apply()
    }

    private fun clearCachedRequiredUpdate(context: Context) {
        context.getSharedPreferences(DXSS_UPDATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(DXSS_CACHED_REQUIRED_UPDATE)
            .apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON no longer parses, so
     * corrupt data never blocks entry.
     */
    private fun getCachedRequiredUpdate(context: Context): DxssUpdateInfo? {
        val prefs = context.getSharedPreferences(DXSS_UPDATE_PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(DXSS_CACHED_REQUIRED_UPDATE, null) ?: return null
        return runCatching { parseUpdateInfo(json) }.getOrNull()
    }
}

/**
 * The empty onDismissRequest means back presses and outside taps do not close the dialog, so the
 * user can only act through onUpdateNow or onRetry. The title slot is left empty and the title is
 * drawn inside the centered text column instead.
 */
@Composable
fun DxssRequiredUpdateDialog(
    update: DxssUpdateInfo,
    onUpdateNow: () -> Unit,
    onRetry: () -> Unit
) {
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
                // Blank server titles and messages fall back to built-in Arabic text.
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
                Text(
                    text = "الإصدار الجديد: ${update.latestVersionName}",
                    color = Color(0xFFBAE6FD),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // parseUpdateInfo supplies a non-blank default when the key is absent, so this
                // line is hidden only when the server sends an empty or blank changelog.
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
                Text("تحديث الآن", fontWeight = FontWeight.Bold)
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
                Text("إعادة المحاولة", color = Color.White)
            }
        }
    )
}
