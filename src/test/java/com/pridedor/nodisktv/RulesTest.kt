/*
 * Checks the app's rules one function at a time under Robolectric: key storage and encryption, the
 * second-server catalog and its cache, the update decision, channels_json parsing, source
 * switching after playback errors, and the resize button. StandInServer starts before each test.
 * Tests that vary server data or the update answer point a system property at a temporary file
 * through withProperty, which restores the old value afterwards.
 */
package com.pridedor.nodisktv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class RulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * stub.data must be set for the test run; it names the folder holding streams.json and
     * update.json.
     */
    private val dataDir = File(System.getProperty("stub.data")!!)
    private val cache get() = ctx.getSharedPreferences("dxss_second_server_cache", Context.MODE_PRIVATE)
    private val sources = listOf(DxssStreamSource("S1", "http://a"), DxssStreamSource("S2", "http://b"))
    private val profiles = listOf("P1", "P2", "P3").map { RequestProfile(it, it, emptyMap()) }

    @Before fun startStandIn() = StandInServer.start()

    private fun <T> withProperty(key: String, value: String, block: () -> T): T {
        val old = System.getProperty(key)
        System.setProperty(key, value)
        try {
            return block()
        } finally {
            if (old == null) System.clearProperty(key) else System.setProperty(key, old)
        }
    }

    /** MainActivity stores the key parts, then refreshes the sports cache in the background: let that finish. */
    private fun storeKey() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        // Waits at most 200 × 25 ms = 5 s and does not fail if the cache stays empty.
        repeat(200) { if (DxssSecondServerCatalog.readCached(ctx).isEmpty()) Thread.sleep(25) }
    }

    private fun refresh(force: Boolean = false) = runBlocking { DxssSecondServerCatalog.refreshSportsChannels(ctx, force) }

    @Test fun cryptoRoundTripsUnderTheStoredKeyAndNeedsSixteenCharacters() {
        storeKey()
        val plain = "stream 42 / قناة"
        val secret = CryptoUtils.encrypt(plain, ctx)
        assertNotEquals(plain, secret)
        assertEquals(plain, CryptoUtils.decrypt(secret, ctx))
        val keys = ctx.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val part = keys.getString("key_part_4", "")!!
        // Shifting every character of the fourth part changes the key, so decryption either throws
        // or returns other text; runCatching turns a throw into null.
        keys.edit().putString("key_part_4", part.map { it + 1 }.joinToString("")).commit()
        assertNotEquals(plain, runCatching { CryptoUtils.decrypt(secret, ctx) }.getOrNull())
        // One character short breaks encryption and one too many breaks decryption, both with
        // IllegalArgumentException.
        keys.edit().putString("key_part_4", part.drop(1)).commit()
        assertThrows(IllegalArgumentException::class.java) { CryptoUtils.encrypt(plain, ctx) }
        keys.edit().putString("key_part_4", part + "x").commit()
        assertThrows(IllegalArgumentException::class.java) { CryptoUtils.decrypt(secret, ctx) }
    }

    @Test fun sportsRefreshFiltersCachesAndKeepsTheCacheWithinTtlOrWhenThePanelHasNone() {
        val data = JSONObject(File(dataDir, "streams.json").readText())
        val streams = data.getJSONArray("streams")
        // Two extra entries on another panel, one in Sports and one in Kids; the result below
        // still holds only 501 to 503.
        streams.put(JSONObject("""{"panel":"sports-panel.example","stream_id":801,"name":"MBC Sports","category_name":"Sports"}"""))
        streams.put(JSONObject("""{"panel":"sports-panel.example","stream_id":802,"name":"Sport Stars","category_name":"Kids"}"""))
        val dir = tmp.newFolder()
        File(dir, "streams.json").writeText(data.toString())
        withProperty("stub.data", dir.path) {
            storeKey()
            val sports = refresh(force = true)
            // A forced refresh returns the three sports ids and writes the same list to the cache.
            assertEquals(listOf("501", "502", "503"), sports.map { it.streamId })
            assertEquals(sports, DxssSecondServerCatalog.readCached(ctx))

            // With a fresh timestamp, an unforced refresh returns the cache as stored, edited
            // entry included.
            cache.edit().putString("channels_json", """[{"name":"Edited","streamId":"9","url":"http://e"}]""").commit()
            assertEquals(listOf("Edited"), refresh().map { it.name })
            // Seven hours back is past the cache lifetime, so the next refresh fetches again.
            cache.edit().putLong("channels_time", System.currentTimeMillis() - 7 * 3_600_000L).commit()
            assertEquals(sports, refresh())

            val others = (0 until streams.length()).map { streams.getJSONObject(it) }.filter { it.getInt("stream_id") !in 501..503 }
            // The server data now lacks 501 to 503, yet a forced refresh keeps the earlier list
            // and leaves the cache unchanged.
            File(dir, "streams.json").writeText(data.put("streams", JSONArray(others)).toString())
            assertEquals(sports, refresh(force = true))
            assertEquals(sports, DxssSecondServerCatalog.readCached(ctx))
        }
    }

    @Test fun readCachedDropsNonHttpEntriesAndSurvivesMalformedJson() {
        // B uses rtmp and C has no url, so only A is read back; malformed JSON gives an empty list
        // instead of an exception.
        cache.edit().putString(
            "channels_json",
            """[{"name":"A","streamId":"1","url":"http://a"},{"name":"B","streamId":"2","url":"rtmp://b"},{"name":"C","streamId":"3"}]"""
        ).commit()
        assertEquals(listOf("A"), DxssSecondServerCatalog.readCached(ctx).map { it.name })
        cache.edit().putString("channels_json", "{broken").commit()
        assertEquals(emptyList<DxssSecondServerChannel>(), DxssSecondServerCatalog.readCached(ctx))
    }

    @Test fun secondServerIdsRoundTripAndBeinKeysStayApart() {
        val id = DxssSecondServerCatalog.encodedStreamId(" 42 ")
        // Spaces are trimmed and S2: is prefixed; decoding strips the prefix, and an unprefixed id
        // is not second-server.
        assertEquals("S2:42", id)
        assertTrue(DxssSecondServerCatalog.isSecondServerStreamId(id))
        assertFalse(DxssSecondServerCatalog.isSecondServerStreamId("42"))
        assertEquals("42", DxssSecondServerCatalog.decodeStreamId(id))
        val key = DxssSecondServerCatalog::normalizedChannelKey
        // The first two spellings share a key, so they count as one channel; a different channel
        // number does not.
        assertEquals(key("beIN Sports 1 HD"), key("beIN SPORTS 1"))
        assertNotEquals(key("beIN Sports 1 HD"), key("beIN Sports 8 FHD"))
    }

    private fun update(latest: Int, min: Int, force: Boolean) =
        """{"latestVersionCode":$latest,"minSupportedVersionCode":$min,"forceUpdate":$force}"""

    /** null leaves the update file missing, so both routes answer an error. */
    private fun checkUpdate(json: String?): DxssUpdateUiState {
        // A new file per call; with null nothing is written, so the update route finds no file.
        val file = File(tmp.root, "update-${System.nanoTime()}.json")
        json?.let(file::writeText)
        return withProperty("stub.update", file.path) { runBlocking { DxssUpdateManager.checkForRequiredUpdate(ctx) } }
    }

    @Test fun updateIsRequiredBelowTheMinimumOrWhenForcedAndNewer() {
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(File(dataDir, "update.json").readText()))
        // Cases: minimum 2 requires; forced with latest 2 requires; latest 2 with minimum 1 and
        // not forced does not; forced with latest 1 does not, because it is not newer.
        assertEquals(2, (checkUpdate(update(2, 2, false)) as DxssUpdateUiState.Required).update.latestVersionCode)
        assertTrue(checkUpdate(update(2, 1, true)) is DxssUpdateUiState.Required)
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(update(2, 1, false)))
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(update(1, 1, true)))
    }

    @Test fun offlineBlocksOnlyWithACachedRequiredUpdateThatIsStillNewer() {
        assertTrue(checkUpdate(update(2, 2, false)) is DxssUpdateUiState.Required)
        // Going offline after a required answer gives Error carrying that update as fallback.
        assertEquals(2, (checkUpdate(null) as DxssUpdateUiState.Error).fallback.latestVersionCode)
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(update(2, 1, false)))
        // A not-required answer replaces the cached one, so going offline no longer blocks.
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(null))
        assertTrue(checkUpdate(update(1, 2, false)) is DxssUpdateUiState.Required)
        // Minimum 2 with latest 1 is required online, yet offline it does not block because the
        // cached latest 1 is not newer.
        assertEquals(DxssUpdateUiState.NotRequired, checkUpdate(null))
    }

    /**
     * setup() takes the activity through its full start-up lifecycle with the channels_json extra.
     */
    private fun launch(json: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(ctx, MainActivity::class.java).putExtra("channels_json", json)
    ).setup()

    @Test fun channelsJsonKeysFollowTheirPrecedenceAndIncompleteEntriesAreSkipped() {
        // Stream id: stream_id is read before streamId, so A keeps 1, while E, whose stream_id is
        // blank, is skipped despite streamId 5. Category: category_name, then category, then
        // group, then group_title. F is skipped for its blank name.
        launch(
            """[{"name":"A","stream_id":"1","streamId":" ","category_name":"CatA","category":"wrong","group":"wrong","group_title":"wrong"},
            {"name":"B","streamId":"2","category":"CatB","group":"wrong","group_title":"wrong"},
            {"name":"C","streamId":"3","group":"CatC","group_title":"wrong"},
            {"name":"D","streamId":"4","group_title":"CatD"},
            {"name":"E","stream_id":" ","streamId":"5","category":"CatE"},
            {"name":" ","streamId":"6","category":"CatF"}]"""
        )
        listOf("CatA", "CatB", "CatC", "CatD").forEach { compose.onNodeWithText(it).assertExists() }
        listOf("wrong", "CatE", "CatF").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun malformedChannelsJsonShowsNoChannel() {
        // Either input shows no channel: invalid JSON, or an array where one element is a number,
        // which drops A too.
        listOf("{broken", """[{"name":"A","streamId":"1","category":"CatA"},5]""").forEach { json ->
            val activity = launch(json)
            compose.onNodeWithText("كل القنوات").assertExists()
            compose.onNodeWithText("CatA").assertDoesNotExist()
            // Each activity is torn down before the next json is tried.
            activity.pause().stop().destroy()
        }
    }

    @Test fun failuresAdvanceProfileThenSourceThenNativeAndManualNextWraps() {
        val source = mutableIntStateOf(0)
        val profile = mutableIntStateOf(0)
        val native = mutableStateOf(false)
        val started = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        val steps = (1..6).map {
            // Trace: the profile goes from 0 to 1 to 2 on source 0, then source 1 starts at
            // profile 0 and runs through profiles 1 and 2. With nothing left, the native flag is
            // set. The last message stays and started ends false.
            switchToNextSource(sources, profiles, source, profile, native, started, message, "m$it")
            Triple(source.intValue, profile.intValue, native.value)
        }
        assertEquals(
            listOf(Triple(0, 1, false), Triple(0, 2, false), Triple(1, 0, false), Triple(1, 1, false), Triple(1, 2, false), Triple(1, 2, true)),
            steps
        )
        assertEquals("m6", message.value)
        assertFalse(started.value)

        started.value = true
        // From (1, 2, native), a manual next wraps to source 0, profile 0, native off, and clears
        // the message and started; the next manual call goes to source 1.
        manualNextSource(sources, message, source, profile, native, started)
        assertEquals(Triple(0, 0, false), Triple(source.intValue, profile.intValue, native.value))
        assertNull(message.value)
        assertFalse(started.value)
        manualNextSource(sources, message, source, profile, native, started)
        assertEquals(1, source.intValue)
    }

    @Test fun playerErrorAdvancesOnlyBeforePlaybackStartsAndReportsTheHttpCode() {
        val http = HttpDataSource.InvalidResponseCodeException(403, "Forbidden", null, emptyMap(), DataSpec(Uri.parse("http://a")), ByteArray(0))
        val error = PlaybackException("io", IOException(http), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // The 403 is found through the IOException cause; an IOException with no HTTP status gives
        // null.
        assertEquals(403, findHttpResponseCode(error))
        assertNull(findHttpResponseCode(PlaybackException("io", IOException("reset"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)))

        val source = mutableIntStateOf(0)
        val profile = mutableIntStateOf(0)
        val started = mutableStateOf(true)
        val message = mutableStateOf<String?>("old")
        val listener = PlayerListener(started, message, sources[0], profiles[0], sources, profiles, source, profile, mutableStateOf(false))
        // Once playback has started, an error only clears the message and keeps source and
        // profile.
        listener.onPlayerError(error)
        assertEquals(listOf(0, 0), listOf(source.intValue, profile.intValue))
        assertNull(message.value)

        started.value = false
        listener.onPlayerError(error)
        // Before start, the same error moves to the next profile and the message names the HTTP
        // code.
        assertEquals(listOf(0, 1), listOf(source.intValue, profile.intValue))
        assertTrue(message.value!!.contains("403"))
    }

    @Test fun resizeButtonCyclesFitZoomFillAndSendsOtherModesToFill() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mode = mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        val flags = List(3) { mutableStateOf(false) }
        // OverlayButtonsColumn returns a composable lambda, called here; the second clickable node
        // is the resize button.
        activity.setContent { OverlayButtonsColumn(activity, mode, flags[0], flags[1], flags[2])() }
        fun click(): Int {
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.waitForIdle()
            return mode.intValue
        }
        // Each click moves FIT to ZOOM, ZOOM to FILL and FILL back to FIT.
        assertEquals(
            listOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT),
            List(3) { click() }
        )
        // Any mode outside the cycle, here FIXED_WIDTH, goes to FILL.
        mode.intValue = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, click())
    }
}
