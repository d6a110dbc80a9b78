/*
 * Builds and caches a list of sports channels from a secondary stream server.
 * refreshSportsChannels is the entry point. It returns the SharedPreferences cache while that
 * cache is non-empty and under six hours old. Otherwise it downloads a JSON array from the player
 * API, falls back to an M3U playlist, and saves whichever source gives a non-empty list. Both
 * sources are filtered by isSportsChannel, which runs normalize before keyword matching, and each
 * kept channel gets a URL rebuilt from its stream id by CryptoUtils. The S2: helpers tag ids so
 * callers can tell these channels apart.
 */
package com.pridedor.nodisktv

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Second Server sports channel catalog.
 *
 * Channels are loaded from the player API (or the M3U playlist as a fallback),
 * filtered to sports channels, mapped to TS stream URLs and cached in SharedPreferences.
 */
object DxssSecondServerCatalog {

    private const val TAG = "DxssSecondServer"
    private const val PREFS = "dxss_second_server_cache"
    private const val KEY_JSON = "channels_json"
    private const val KEY_TIME = "channels_time"
    /**
     * Six hours, 21,600,000 ms. A cache saved five hours ago is still returned unless force is
     * set.
     */
    private const val TTL_MS = 6 * 60 * 60 * 1000L
    /**
     * Caps every list that is parsed or saved. Trimming happens after de-duplication, so the first
     * 900 unique stream ids survive.
     */
    private const val MAX_CHANNELS = 900

    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 9000

    /**
     * Round trip example: " 42 " becomes "S2:42", and decodeStreamId turns that back into "42".
     * The prefix check is case-sensitive and does not trim.
     */
    fun encodedStreamId(streamId: String): String = "S2:${streamId.trim()}"

    fun isSecondServerStreamId(streamId: String): Boolean = streamId.startsWith("S2:")

    fun decodeStreamId(streamId: String): String = streamId.removePrefix("S2:").trim()

    fun readCached(context: Context): List<DxssSecondServerChannel> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An absent key yields "[]" and so an empty list. Malformed stored JSON throws inside
            // parseCacheJson and ends up as an empty list here.
            parseCacheJson(prefs.getString(KEY_JSON, "[]").orEmpty())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read second server cache", e)
            emptyList()
        }
    }

    suspend fun refreshSportsChannels(
        context: Context,
        force: Boolean = false
    ): List<DxssSecondServerChannel> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = readCached(context)
        val cachedTime = prefs.getLong(KEY_TIME, 0L)
        // A missing timestamp reads as 0, so the age test is always past the TTL and a refresh
        // runs.
        val fresh = force || cached.isEmpty() || (System.currentTimeMillis() - cachedTime) >= TTL_MS

        if (!fresh) return@withContext cached

        // Player API first, M3U playlist as fallback; keep the cache if both come back empty.
        val fromApi = fetchFromPlayerApi(context)
        if (fromApi.isNotEmpty()) {
            save(context, fromApi)
            return@withContext fromApi
        }

        val fromM3u = fetchFromM3u(context)
        if (fromM3u.isNotEmpty()) {
            save(context, fromM3u)
            return@withContext fromM3u
        }

        // When both sources come back empty, the old cache is returned unchanged, even if it is
        // stale, and no new timestamp is written.
        cached
    }

    private fun fetchFromPlayerApi(context: Context): List<DxssSecondServerChannel> {
        val json = httpGet(
            urlString = CryptoUtils.secondaryLiveStreamsApiUrl(context),
            accept = "application/json, text/plain, */*"
        ) ?: return emptyList()

        return try {
            // The body must be a top-level JSON array. An object or error page throws, returns an
            // empty list, and sends the refresh to the M3U fallback.
            val array = JSONArray(json)
            val out = ArrayList<DxssSecondServerChannel>(array.length())
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val name = item.optString("name", "").trim()
                // Both snake_case and camelCase keys are accepted. optString turns a numeric
                // stream_id into its string form.
                val streamId = item.optString("stream_id", item.optString("streamId", "")).trim()
                val icon = item.optString("stream_icon", item.optString("streamIcon", "")).trim()
                val category = item.optString("category_name", item.optString("category", "السيرفر الثاني")).trim()
                if (name.isBlank() || streamId.isBlank()) continue
                if (!isSportsChannel(name, category)) continue

                out.add(
                    DxssSecondServerChannel(
                        name = name,
                        streamId = streamId,
                        url = CryptoUtils.secondaryBuildStreamUrl(context, streamId, "ts"),
                        icon = icon,
                        category = if (category.isBlank()) "السيرفر الثاني" else category
                    )
                )
            }
            // distinctBy keeps the first entry seen for each stream id.
            out.distinctBy { it.streamId }.take(MAX_CHANNELS)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse player_api live streams", e)
            emptyList()
        }
    }

    private fun fetchFromM3u(context: Context): List<DxssSecondServerChannel> {
        val playlist = httpGet(
            urlString = CryptoUtils.secondarySportsPlaylistUrl(context),
            accept = "application/x-mpegURL, audio/mpegurl, */*"
        ) ?: return emptyList()

        return parseM3u(context, playlist)
    }

    private fun httpGet(urlString: String, accept: String): String? {
        val userAgents = listOf(
            "IPTVSmartersPro",
            "TiviMate/5.1.0 (Android)",
            "VLC/3.0.20 LibVLC/3.0.20",
            "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
        )

        // Try each user agent in turn until one gets a 2xx response.
        for (ua in userAgents) {
            try {
                val url = URL(urlString)
                val host = url.protocol + "://" + url.host + if (url.port > 0) ":" + url.port else ""
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Accept", accept)
                    setRequestProperty("Connection", "keep-alive")
                    setRequestProperty("Referer", host)
                }

                val code = connection.responseCode
                // A non-2xx response or any exception moves on to the next user agent. If all four
                // fail, the method returns null, which callers treat as an empty result.
                if (code !in 200..299) {
                    Log.e(TAG, "Second server HTTP $code for ${url.path} using $ua")
                    connection.disconnect()
                    continue
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.e(TAG, "Second server request failed using $ua", e)
            }
        }
        return null
    }

    private fun save(context: Context, channels: List<DxssSecondServerChannel>) {
        try {
            val array = JSONArray()
            // Writing the timestamp together with the list restarts the six-hour window only when
            // a non-empty list is saved.
            channels.take(MAX_CHANNELS).forEach { ch ->
                array.put(
                    JSONObject()
                        .put("name", ch.name)
                        .put("streamId", ch.streamId)
                        .put("url", ch.url)
                        .put("icon", ch.icon)
                        .put("category", ch.category)
                )
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, array.toString())
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save second server cache", e)
        }
    }

    private fun parseCacheJson(json: String): List<DxssSecondServerChannel> {
        val array = JSONArray(json)
        val out = ArrayList<DxssSecondServerChannel>(array.length())
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val name = item.optString("name", "").trim()
            val streamId = item.optString("streamId", item.optString("stream_id", "")).trim()
            val url = item.optString("url", "").trim()
            val icon = item.optString("icon", item.optString("stream_icon", "")).trim()
            val category = item.optString("category", "السيرفر الثاني").trim()
            // Entries with no name, no stream id or a non-http URL are dropped. Because of this, a
            // corrupted row cannot produce an unplayable channel.
            if (name.isBlank() || streamId.isBlank() || !url.startsWith("http", ignoreCase = true)) continue
            out.add(
                DxssSecondServerChannel(
                    name = name,
                    streamId = streamId,
                    url = url,
                    icon = icon,
                    category = if (category.isBlank()) "السيرفر الثاني" else category
                )
            )
        }
        return out
    }

    private fun parseM3u(context: Context, playlist: String): List<DxssSecondServerChannel> {
        val out = ArrayList<DxssSecondServerChannel>()
        var pendingName = ""
        var pendingIcon = ""
        var pendingCategory = ""

        // Works as a two-line state machine. An #EXTINF line fills the pending fields, and the
        // next http line consumes them. URL lines that arrive with no pending name are ignored.
        playlist.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    pendingName = parseExtInfValue(line, "tvg-name")
                        .ifBlank { line.substringAfter(",", "").trim() }
                    pendingIcon = parseExtInfValue(line, "tvg-logo")
                    pendingCategory = parseExtInfValue(line, "group-title")
                }
                line.startsWith("http", ignoreCase = true) && pendingName.isNotBlank() -> {
                    val rawStreamId = extractStreamIdFromUrl(line)
                    if (rawStreamId.isNotBlank() && isSportsChannel(pendingName, pendingCategory)) {
                        out.add(
                            DxssSecondServerChannel(
                                name = pendingName,
                                streamId = rawStreamId,
                                url = CryptoUtils.secondaryBuildStreamUrl(context, rawStreamId, "ts"),
                                icon = pendingIcon,
                                category = if (pendingCategory.isBlank()) "السيرفر الثاني" else pendingCategory
                            )
                        )
                    }
                    // The pending fields are cleared after every URL line, even a rejected one, so
                    // metadata never leaks onto a later entry.
                    pendingName = ""
                    pendingIcon = ""
                    pendingCategory = ""
                }
            }
        }

        return out.distinctBy { it.streamId }.take(MAX_CHANNELS)
    }

    private fun parseExtInfValue(line: String, key: String): String {
        val regex = Regex("""$key="([^"]*)"""", RegexOption.IGNORE_CASE)
        // Returns an empty string when the attribute is absent. The key is inserted into the
        // pattern as literal regex text.
        return regex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    private fun extractStreamIdFromUrl(url: String): String {
        return url.substringBefore("?")
            .substringAfterLast("/")
            .substringBeforeLast('.', missingDelimiterValue = url.substringBefore("?").substringAfterLast("/"))
            .trim()
    }

    private fun isSportsChannel(name: String, category: String): Boolean {
        val text = normalize("$name $category")

        val excluded = listOf(
            "movie", "movies", "film", "cinema", "series", "drama", "kids", "cartoon", "anime",
            "music", "news", "documentary", "vod", "xxx", "adult", "bein movies", "bein series",
            "mbc", "osn", "netflix", "shahid"
        )
        // Exclusions are checked first and match substrings. "bein movies" is rejected even though
        // "bein" is a sports marker, and any text containing "mbc" or "news" is rejected too.
        if (excluded.any { text.contains(it) }) return false

        val sportsMarkers = listOf(
            "sport", "sports", "كرة", "كورة", "رياضي", "رياضة", "bein", "be in", "ssc", "alkass",
            "al kass", "الكاس", "الكأس", "abu dhabi sports", "dubai sports", "sharjah sports",
            "ksa sports", "sky sports", "tnt sports", "bt sport", "espn", "fox sports", "dazn",
            "eurosport", "arena sport", "sport klub", "canal sport", "supersport", "premier sports",
            "setanta", "ziggo sport", "nova sport", "ad sport", "الرابعة", "arrabiaa", "alrabiaa"
        )
        // Matching runs on normalized text, so "Sky-Sports_HD" becomes "sky sports hd" and matches
        // "sport".
        return sportsMarkers.any { text.contains(it) }
    }

    fun normalizedChannelKey(value: String): String {
        var text = normalize(value)
        // Quality and label words are removed as whole words only. For example, "beIN SPORTS HD 1"
        // normalizes to "bein sports 1".
        text = text.replace(Regex("""\b(8k|4k|uhd|fhd|hd|sd|raw|hevc|h265|h264|vip|premium|live|tv|arabic|ar|backup|old|new)\b"""), " ")
        text = text.replace(Regex("""\s+"""), " ").trim()

        // Keep BeIN strict: BeIN Sports 1 must remain separate from BeIN Sports 8.
        if (text.contains("bein") && (text.contains("sport") || text.contains("sports"))) {
            val number = Regex("""\b(\d{1,2})\b""").find(text)?.groupValues?.getOrNull(1)
            // The first one- or two-digit number decides the key, so "bein sports 1" stays "bein
            // sports 1". "beIN Sports 4K" has no number left after 4k is removed, so it collapses
            // to "bein sports".
            text = listOf("bein sports", number).filterNot { it.isNullOrBlank() }.joinToString(" ")
        }
        return text
    }

    private fun normalize(value: String): String {
        // Lowercasing happens first so that the literal replacements below match regardless of
        // case.
        return value.lowercase()
            .replace("al rabiaa", "alrabiaa")
            .replace("arrabiaa", "alrabiaa")
            .replace("sp⚽rts", "sports")
            .replace("sprts", "sports")
            // Map superscript quality tags to plain text.
            .replace("ᶠᴴᴰ", "fhd")
            .replace("ᴴᴰ", "hd")
            .replace(Regex("""[^a-z0-9ء-ي]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }
}
