/*
 * Runs the app end to end under Robolectric. Most tests start it through SplashScreen with
 * StandInServer running, then drive Compose through semantics and check texts, started intents,
 * preferences, the player and window flags. Every scenario started through launch or
 * launchFromSplash is recorded, and close() shuts them after each test so the next one starts with
 * no open activity. The helpers count and waitFor find nodes by text, and overlayButton picks
 * clickable nodes counted from the end of the semantics tree.
 */
package com.pridedor.nodisktv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeLaunched()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Polls for up to 20 s until at least one node shows the text; waitUntil throws if time runs
     * out.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { count(text) > 0 }

    private fun activityOf(scenario: ActivityScenario<MainActivity>): MainActivity {
        var activity: MainActivity? = null
        // onActivity runs its block before returning, so the !! below sees the assigned activity.
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** Clicked through semantics: the landscape player can lie partly outside the test window. */
    private fun overlayButton(fromEnd: Int): SemanticsNodeInteraction {
        val buttons = compose.onAllNodes(hasClickAction())
        // fromEnd 1 is the last clickable node; with five clickable nodes, fromEnd 3 gives index
        // 2.
        return buttons[buttons.fetchSemanticsNodes().size - fromEnd]
    }

    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    private fun openChannel(name: String) {
        waitFor(name)
        // The first match is clicked because a name can appear on more than one node, as the TV
        // and group tests show.
        compose.onAllNodesWithText(name)[0].performClick()
        waitFor("متابعة المشاهدة")
    }

    @Test
    fun launchOpensMainActivityWithTheChannelsOfChannelsJson() {
        launchFromSplash()
        listOf("beIN Sports 1 HD", "beIN Sports 2 HD", "Al Jazeera", "Spacetoon", "MBC 1").forEach { waitFor(it) }
    }

    @Test
    fun phoneHomeGroupsSearchesAndOpensTheChannelOfALiveMatch() {
        launchFromSplash()
        waitFor("أخبار")
        // One Al Jazeera node before the "أخبار" group is opened and two after, so opening it adds
        // a second copy to the screen.
        assertEquals(1, count("Al Jazeera"))
        compose.onNodeWithText("أخبار").performClick()
        assertEquals(2, count("Al Jazeera"))

        // onNode requires exactly one match, so this also checks there is a single text field;
        // typing switches the list to search results, which drop Al Jazeera.
        compose.onNode(hasSetTextAction()).performTextInput("spacetoon")
        waitFor("نتائج البحث: spacetoon")
        assertEquals(0, count("Al Jazeera"))
        assertTrue(count("Spacetoon") > 0)
    }

    @Test
    fun liveMatchOpensItsChannel() {
        val scenario = launchFromSplash()
        waitFor("ريال مدريد × برشلونة")
        compose.onNodeWithText("ريال مدريد × برشلونة").performClick()
        waitFor("متابعة المشاهدة")
        compose.onNodeWithText("beIN Sports 2").assertExists()

        // With no channel to open, the section shows without its match cards.
        scenario.onActivity { it.setContent { DxssLiveMatchesSection(emptyList()) {} } }
        waitFor("مباريات اليوم")
        assertEquals(0, count("ريال مدريد × برشلونة"))
    }

    @Test
    fun tvDeviceShowsTheTvHomeWithAPreviewOfTheFocusedChannel() {
        // Set before launch, the leanback feature is what sends the app to the TV home this test
        // expects.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        launchFromSplash()
        waitFor("شاهد الآن")
        // Two copies: the first row and the preview panel, which shows the first channel while
        // nothing is focused. After Al Jazeera is focused, it counts two and beIN Sports 1 HD
        // counts one.
        assertEquals(2, count("beIN Sports 1 HD"))
        compose.onNodeWithText("Al Jazeera").requestFocus()
        compose.waitUntil { count("Al Jazeera") == 2 }
        assertEquals(1, count("beIN Sports 1 HD"))
        compose.onNodeWithText("شاهد الآن").performClick()
        waitFor("متابعة المشاهدة")
        // Three: the row, the preview and the dialog opened by the preview's button.
        assertEquals(3, count("Al Jazeera"))
    }

    @Test
    fun communityDialogJoinOpensTelegramAndFallsBackToTheWebLink() {
        launchFromSplash()
        openChannel("Spacetoon")
        compose.onNodeWithText("انضم الآن").performClick()
        // Joining closes the dialog and first tries the Telegram app link.
        assertEquals(0, count("متابعة المشاهدة"))
        assertEquals("tg://resolve?domain=example_channel", shadowOf(app).nextStartedActivity.dataString)

        // From here startActivity throws for any intent that no activity resolves. Only the web
        // intent gets a resolver, so the Telegram app link can no longer start and the web link is
        // the one expected.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, android.content.pm.ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        compose.onNodeWithText("انضم إلى تيليجرام").performClick()
        assertEquals("https://t.me/example_channel", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun continueGoesThroughTheAdStepToThePlayerWhichPlaysAndReturnsHome() {
        val activity = activityOf(launchFromSplash())
        openChannel("Spacetoon")
        compose.onNodeWithText("متابعة المشاهدة").performClick()
        waitFor("المصدر التالي")
        waitFor("1 / 2")
        val playerView = activity.window.decorView.find(PlayerView::class.java)!!
        idleUntil { playerView.player?.playbackState == Player.STATE_READY }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Counted from the end: the third opens the quality choices, the second switches to zoom
        // and landscape, and the last returns to portrait. Picking 720p caps the video bitrate at
        // 2,500,000.
        overlayButton(3).click()
        compose.onNodeWithText("720p").performClick()
        compose.waitUntil { playerView.player!!.trackSelectionParameters.maxVideoBitrate == 2_500_000 }
        overlayButton(2).click()
        idleUntil { playerView.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        overlayButton(1).click()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // With two sources, next moves from 1 / 2 to 2 / 2 and then wraps back to 1 / 2.
        compose.onNodeWithText("المصدر التالي").click()
        waitFor("2 / 2")
        compose.onNodeWithText("المصدر التالي").click()
        waitFor("1 / 2")

        // The first clickable node leaves the player; home must reset the orientation to
        // unspecified and clear keep-screen-on.
        compose.onAllNodes(hasClickAction())[0].click()
        waitFor("مباريات اليوم")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun aStreamThePanelRefusesMovesOnWithTheServerCode() {
        StandInServer.start()
        // A single channel with stream id 9999, which the server answers with 404, as the URL
        // checks further down show.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("channels_json", """[{"name":"Gone","stream_id":"9999","category_name":"x"}]""")
        launch<MainActivity>(intent)
        openChannel("Gone")
        compose.onNodeWithText("متابعة المشاهدة").performClick()
        // Within 60 s the error text names source 1 and code 404, and then playback moves on to
        // the second source.
        idleUntil(60_000) { count("تعذر تشغيل المصدر 1. كود السيرفر: 404.") > 0 }
        idleUntil(60_000) { count("2 / 2") > 0 }
    }

    @Test
    fun requiredUpdateBlocksUntilRetryFindsItNoLongerRequired() {
        val update = File.createTempFile("update", ".json")
        // minSupportedVersionCode 2 makes the update required, as in RulesTest; the values written
        // later, both 1, make it not required.
        update.writeText("""{"latestVersionCode":2,"latestVersionName":"2.0.0","minSupportedVersionCode":2}""")
        System.setProperty("stub.update", update.path)
        try {
            val activity = activityOf(launchFromSplash())
            waitFor("تحديث الآن")
            waitFor("الإصدار الجديد: 2.0.0")
            compose.onNodeWithText("تحديث الآن").performClick()
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

            update.writeText("""{"latestVersionCode":1,"minSupportedVersionCode":1}""")
            compose.onNodeWithText("إعادة المحاولة").performClick()
            compose.waitUntil(20_000) { count("تحديث الآن") == 0 }
        } finally {
            // Restoring the property and deleting the file keep the required update from reaching
            // later tests.
            System.clearProperty("stub.update")
            update.delete()
        }
    }

    @Test
    fun secondServerSportsChannelsAreMergedIntoTheList() {
        launchFromSplash()
        waitFor("Sports")
        compose.onNodeWithText("Sports").performClick()
        listOf("SSC Sport 1", "AD Sports 1", "Alkass One").forEach { waitFor(it) }
        // Opening Sports shows the three merged channels and neither of these two names; the
        // "السيرفر الثاني" text must also appear.
        assertEquals(0, count("MBC Drama") + count("Cartoon Net"))
        waitFor("السيرفر الثاني")
    }

    @Test
    fun thePushTokenIsRegisteredWithTheDeviceApi() {
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        val received = File("target/stand-in/devices.jsonl")
        launchFromSplash()
        // Waits for the token callback and for a line in devices.jsonl carrying the same token;
        // each line is parsed as one JSON object.
        idleUntil { token.isNotEmpty() && received.exists() && received.readLines().any { JSONObject(it).optString("token") == token } }
        // The last matching line is checked, so an older line for the same token cannot be the one
        // read.
        val payload = JSONObject(received.readLines().last { JSONObject(it).optString("token") == token })
        assertEquals(app.packageName, payload.getString("packageName"))
        assertEquals(1, payload.getInt("versionCode"))
        assertEquals("android", payload.getString("platform"))
    }

    @Test
    fun secretKeyIsStoredOnceAndStreamUrlsReachThePanel() {
        launchFromSplash()
        val prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("key_stored", false))
        val part = prefs.getString("key_part_1", null)
        // Overwriting a part and relaunching must leave the new value, which shows a stored key is
        // not written again. The original is put back before any URLs are built.
        prefs.edit().putString("key_part_1", "zzzz").commit()
        launch<MainActivity>(Intent(app, MainActivity::class.java))
        assertEquals("zzzz", prefs.getString("key_part_1", null))
        prefs.edit().putString("key_part_1", part).commit()

        fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
        // Main-server 1001 and second-server 501 answer 200, and 9999 answers 404.
        assertEquals(200, status(CryptoUtils.buildStreamUrl(app, "1001")))
        assertEquals(200, status(CryptoUtils.secondaryBuildStreamUrl(app, "501", "ts")))
        assertEquals(404, status(CryptoUtils.buildStreamUrl(app, "9999")))
    }

    @Test
    fun notificationPermissionIsAskedOnApi33AndUp() {
        val activity = activityOf(launchFromSplash())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7707, request.requestCode)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
    }
}
