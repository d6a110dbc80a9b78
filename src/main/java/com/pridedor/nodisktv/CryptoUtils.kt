/*
 * Turns Base64 AES blobs into server address pieces at runtime and joins them into stream,
 * playlist and API URLs for a primary and a secondary server. The key for every decrypt comes from
 * getKey, which concatenates four shared-preference entries, so those entries must be stored
 * before any builder runs. No decrypted value is cached, and each builder decrypts all of its
 * pieces on every call. encrypt uses the same key, mode and Base64 flags as decrypt, so its output
 * feeds straight back into decrypt.
 */
package com.pridedor.nodisktv

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    // Primary server blobs, decrypted at runtime via decrypt().
    private const val ENC_SCHEME_HOST = "lA2wbg0RFrzodzubWPZ5rGD30KSWWFNNzu35W52R8M0="
    private const val ENC_USERNAME = "rKLLpvNHuOy/rs3C7fV5PQ=="
    private const val ENC_PASSWORD = "tVbTU9Bp3ss5KEdKrOmmyW=="
    private const val ENC_LIVE_PATH = "nt5xVyglgXOFebt+kc9tGw=="
    private const val ENC_SUFFIX = "r2fZjKJ9m/8ZM5Ra+c8KcA=="

    // Sports-only secondary server, stored encrypted and decrypted at runtime via decrypt().
    private const val ENC_SECONDARY_BASE_HOST = "t+pMmEiTLALdQt9MxBm/HI7g+bltmvcYGSMIs9jb4Jw="
    private const val ENC_SECONDARY_PLAYER_API_PATH = "IYdf1M3AeBx8o8GOgoZzpQ=="
    private const val ENC_SECONDARY_GET_PATH = "D1C1by3JsQNn6KS7kWvvSg=="
    private const val ENC_SECONDARY_USERNAME = "+43Vz/PkGaT0YisrxRilFQ=="
    private const val ENC_SECONDARY_PASSWORD = "4vzbFlrUFSgI7l58fR4/LH=="

    /**
     * Key parts are read from this preferences file in private mode.
     */
    private const val PREFS_NAME = "app_preferences"

    // The AES key is assembled from four parts kept in shared preferences.
    private fun getKey(context: Context): SecretKeySpec {
        // Only the combined length is checked, not each part, so parts of 4+4+4+4 or 10+6+0+0
        // characters both pass, while 4+4+4+3 throws with "Current length: 15".
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val part1 = prefs.getString("key_part_1", "") ?: ""
        val part2 = prefs.getString("key_part_2", "") ?: ""
        val part3 = prefs.getString("key_part_3", "") ?: ""
        val part4 = prefs.getString("key_part_4", "") ?: ""
        
        val key = part1 + part2 + part3 + part4
        if (key.length != 16) {
            throw IllegalArgumentException("AES key must be exactly 16 characters. Current length: ${key.length}")
        }
        // The check counts characters, but the key is the UTF-8 bytes, so it is 16 bytes (AES-128)
        // only when every character is single-byte. Otherwise cipher.init rejects the key.
        return SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
    }

    fun encrypt(data: String, context: Context): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, getKey(context))
        val encryptedBytes = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the result on one line with no newlines, matching the flag decrypt passes
        // to Base64.decode.
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    fun decrypt(data: String, context: Context): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, getKey(context))
        val decodedBytes = Base64.decode(data, Base64.NO_WRAP)
        // With the wrong key or a damaged blob, doFinal throws. Nothing here catches it, so it
        // reaches the caller of whichever URL builder was running.
        val decryptedBytes = cipher.doFinal(decodedBytes)
        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * Pieces are joined with no separators except the slashes around username, password and
     * streamId, so any other separators must come from the decrypted pieces themselves.
     */
    fun buildStreamUrl(context: Context, streamId: String): String {
        val schemeHost = decrypt(ENC_SCHEME_HOST, context)
        val username = decrypt(ENC_USERNAME, context)
        val password = decrypt(ENC_PASSWORD, context)
        val livePath = decrypt(ENC_LIVE_PATH, context)
        val suffix = decrypt(ENC_SUFFIX, context)
        return "$schemeHost$livePath$username/$password/$streamId$suffix"
    }

    fun buildStreamUrlWithOutput(context: Context, streamId: String, output: String): String {
        val schemeHost = decrypt(ENC_SCHEME_HOST, context)
        val username = decrypt(ENC_USERNAME, context)
        val password = decrypt(ENC_PASSWORD, context)
        val livePath = decrypt(ENC_LIVE_PATH, context)
        // Output is trimmed and a dot added only when something is left: " ts " gives ".ts", while
        // "" or "  " gives no extension. Unlike secondaryBuildStreamUrl, streamId is not trimmed
        // here.
        val cleanOutput = output.trim()
        return "$schemeHost$livePath$username/$password/$streamId${if (cleanOutput.isBlank()) "" else ".$cleanOutput"}"
    }

    /**
     * Secondary sports M3U playlist endpoint:
     * {base_host}/{get_path}?username=...&password=...&type=m3u_plus&output=ts
     * Fully decrypted each call.
     */
    fun secondarySportsPlaylistUrl(context: Context): String {
        // Unlike the primary builders, a slash is inserted between host and path here.
        val baseHost = decrypt(ENC_SECONDARY_BASE_HOST, context)
        val getPath = decrypt(ENC_SECONDARY_GET_PATH, context)
        val username = decrypt(ENC_SECONDARY_USERNAME, context)
        val password = decrypt(ENC_SECONDARY_PASSWORD, context)
        return "$baseHost/$getPath?username=$username&password=$password&type=m3u_plus&output=ts"
    }

    /**
     * Secondary sports server live-streams list endpoint:
     * {base_host}/{player_api_path}?username=...&password=...&action=get_live_streams
     */
    fun secondaryLiveStreamsApiUrl(context: Context): String {
        val baseHost = decrypt(ENC_SECONDARY_BASE_HOST, context)
        val apiPath = decrypt(ENC_SECONDARY_PLAYER_API_PATH, context)
        val username = decrypt(ENC_SECONDARY_USERNAME, context)
        val password = decrypt(ENC_SECONDARY_PASSWORD, context)
        return "$baseHost/$apiPath?username=$username&password=$password&action=get_live_streams"
    }

    /**
     * Secondary sports server stream URL:
     * {base_host}/live/{username}/{password}/{streamId}.{output}
     */
    fun secondaryBuildStreamUrl(context: Context, streamId: String, output: String = ""): String {
        // With streamId " 42 " and output "m3u8", the result is {host}/live/{user}/{pass}/42.m3u8.
        // The default empty output leaves the extension off.
        val baseHost = decrypt(ENC_SECONDARY_BASE_HOST, context)
        val username = decrypt(ENC_SECONDARY_USERNAME, context)
        val password = decrypt(ENC_SECONDARY_PASSWORD, context)
        val cleanOutput = output.trim()
        return "$baseHost/live/$username/$password/${streamId.trim()}${if (cleanOutput.isBlank()) "" else ".$cleanOutput"}"
    }
}
