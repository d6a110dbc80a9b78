/*
 * Sends the device's Firebase Cloud Messaging token to a registration endpoint, along with the
 * package name, version, ANDROID_ID and platform, as one JSON POST. registerCurrentToken asks
 * FirebaseMessaging for the token asynchronously and hands any non-blank token to registerToken.
 * registerToken does the network work on its own daemon thread. Every failure is swallowed by
 * runCatching, the response code is read but not used, and nothing is retried. The version helpers
 * fall back to fixed values when the package lookup fails.
 */
package com.pridedor.nodisktv

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object DxssDeviceRegistrar {
    fun registerCurrentToken(context: Context) {
        // runCatching covers only getting the instance and attaching the listener. A failed token
        // task goes unnoticed because only a success listener is attached.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) {
                        // The application context keeps the listener and worker thread from
                        // holding on to an Activity.
                        registerToken(context.applicationContext, token)
                    }
                }
        }
    }

    fun registerToken(context: Context, token: String) {
        if (token.isBlank()) return
        // Each call starts a new daemon thread, so repeated calls send repeated POSTs, and the
        // thread does not keep the process alive.
        thread(start = true, isDaemon = true, name = "dxss-device-register") {
            runCatching {
                val payload = JSONObject().apply {
                    put("token", token)
                    put("packageName", context.packageName)
                    put("versionCode", getVersionCode(context))
                    put("versionName", getVersionName(context))
                    put("deviceId", getDeviceId(context))
                    put("platform", "android")
                }.toString()

                val connection = URL("https://device-api.example/index.php?rest_route=/app/v1/register-device")
                    .openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                // Each timeout is 8000 ms, which bounds how long the thread can block on
                // connecting and on reading.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")

                try {
                    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(payload)
                    }
                    // Reading responseCode makes the request complete and waits for the server's
                    // reply. The value itself is discarded.
                    connection.responseCode
                } finally {
                    // Placed in finally, this releases the connection even when writing the body
                    // throws.
                    connection.disconnect()
                }
            }
        }
    }

    private fun getVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long, which is versionCode, and drops
                // any versionCodeMajor.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            // When the package lookup fails, version code 1 is sent.
            1
        }
    }

    private fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }
    }

    private fun getDeviceId(context: Context): String {
        // A null ANDROID_ID is sent as an empty string, not left out of the payload.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
