/*
 * Runs the Compose screen for browsing TV channels and puts an optional Meta Audience Network
 * interstitial ad in front of user actions. onCreate stores fixed preference values, initialises
 * the ad SDK, asks for notification permission and draws the themed UI, with a required-update
 * dialog that is re-checked on every resume. It then fills one observable channel list from intent
 * JSON, cached second-server entries and a background refresh. The ad methods and listener
 * callbacks share mutable fields, and pendingAction holds the one deferred action, which is taken
 * by whichever path finishes first: dismissal, load error, timeout or a failed show.
 */
package com.pridedor.nodisktv

import android.Manifest
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Owns both the channel list fed to RootNavigation and the whole interstitial ad lifecycle.
 */
class MainActivity : ComponentActivity() {
    companion object {
        private const val PREFS_NAME = "app_preferences"
        private const val KEY_STORED = "key_stored"
        private const val KEY_PART_1 = "nd7K"
        private const val KEY_PART_2 = "q2Lx"
        private const val KEY_PART_3 = "V9tR"
        private const val KEY_PART_4 = "m4Wz"
        /**
         * Used as the log tag for every message here, including channel JSON parse failures.
         */
        private const val FB_AD_TAG = "DXSS_FACEBOOK_AD"

        private const val TELEGRAM_LINK = "https://t.me/example_channel"
    }

    private var interstitialAd: InterstitialAd? = null
    /**
     * The action waiting behind an ad. Every consumer reads it into a local and nulls the field
     * before invoking it, so a second path finds nothing to run.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Six-second timeout coroutine started by showInterstitialThen. It is cancelled when an ad is
     * shown or the activity is destroyed.
     */
    private var waitForAdJob: Job? = null
    /**
     * Blocks overlapping loads. It is cleared by onAdLoaded, onError or the placement-ID early
     * return.
     */
    private var isAdLoading = false
    private var isAdShowing = false

    /**
     * Kept as Compose state so RootNavigation recomposes when waiting starts or stops.
     */
    private val isWaitingForAd = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensureSecretKeyStored()

        val isTvMode = isRunningOnTv()
        Log.d(FB_AD_TAG, "Device mode: ${if (isTvMode) "TV" else "PHONE"}")

        Log.d(FB_AD_TAG, "Initializing Facebook Audience Network")
        // Must come before the first InterstitialAd is built by loadInterstitialAd at the end of
        // onCreate.
        AudienceNetworkAds.initialize(this)

        requestDxssNotificationPermission()

        // Created outside setContent so the code after it can fill the same list the UI reads.
        val channels = mutableStateListOf<TvChannelItem>()
        val isLoading = mutableStateOf(true)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF38BDF8),
                    onPrimary = Color.White,
                    secondary = Color(0xFF22C55E),
                    onSecondary = Color.White,
                    background = Color(0xFF050B14),
                    onBackground = Color.White,
                    surface = Color(0xFF0F172A),
                    onSurface = Color.White
                )
            ) {
                val updateState = remember { mutableStateOf<DxssUpdateUiState>(DxssUpdateUiState.Checking) }
                // Key of the LaunchedEffect below. Each ON_RESUME increments it, so returning to
                // the app (for example after opening the update link) restarts the update check.
                val updateCheckVersion = remember { mutableStateOf(0) }

                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            updateCheckVersion.value += 1
                        }
                    }

                    lifecycle.addObserver(observer)

                    // Removes the observer when the composition leaves, so it does not outlive the
                    // UI it updates.
                    onDispose {
                        lifecycle.removeObserver(observer)
                    }
                }

                LaunchedEffect(updateCheckVersion.value) {
                    // Reset to Checking first so no dialog shows while the new check runs.
                    updateState.value = DxssUpdateUiState.Checking
                    updateState.value = DxssUpdateManager.checkForRequiredUpdate(this@MainActivity)
                }

                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The three lambdas forward to openTelegramChannel, showInterstitialThen and a
                    // forced ad reload.
                    RootNavigation(
                        isTvMode,
                        channels,
                        isLoading.value,
                        isWaitingForAd.value,
                        { openTelegramChannel() },
                        { action -> showInterstitialThen(action) },
                        { loadInterstitialAd(forceReload = true) }
                    )

                    // Drawn after RootNavigation inside the Box, so any update dialog sits on top
                    // of the navigation.
                    when (val state = updateState.value) {
                        DxssUpdateUiState.Checking,
                        DxssUpdateUiState.NotRequired -> Unit
                        is DxssUpdateUiState.Required -> {
                            DxssRequiredUpdateDialog(
                                state.update,
                                {
                                    DxssUpdateManager.openUpdateLink(
                                        this@MainActivity,
                                        state.update.apkUrl
                                    )
                                },
                                {
                                    // The retry runs one check directly in lifecycleScope and does
                                    // not bump updateCheckVersion.
                                    lifecycleScope.launch {
                                        updateState.value = DxssUpdateUiState.Checking
                                        updateState.value = DxssUpdateManager.checkForRequiredUpdate(this@MainActivity)
                                    }
                                }
                            )
                        }
                        is DxssUpdateUiState.Error -> {
                            // A failed check still shows the same dialog, built from the fallback
                            // update data.
                            DxssRequiredUpdateDialog(
                                state.fallback,
                                {
                                    DxssUpdateManager.openUpdateLink(
                                        this@MainActivity,
                                        state.fallback.apkUrl
                                    )
                                },
                                {
                                    lifecycleScope.launch {
                                        updateState.value = DxssUpdateUiState.Checking
                                        updateState.value = DxssUpdateManager.checkForRequiredUpdate(this@MainActivity)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }

        // Marks each second-server entry with the fixed server label and the true flag, and passes
        // its stream id through encodedStreamId.
        fun buildSecondServerItem(
            entry: DxssSecondServerChannel
        ): TvChannelItem {
            return TvChannelItem(
                entry.name,
                DxssSecondServerCatalog.encodedStreamId(entry.streamId),
                entry.icon,
                "السيرفر الثاني",
                true,
                entry.category
            )
        }

        // قراءة البيانات من الـ Intent أولاً
        val channelsJson = intent.getStringExtra("channels_json").orEmpty()
        // A missing extra becomes an empty string, JSONArray throws on it, and parseChannelsJson
        // returns an empty list.
        val incomingChannels = parseChannelsJson(channelsJson)
        // The list is cleared first so the intent channels replace, rather than add to, anything
        // already held.
        channels.clear()
        channels.addAll(incomingChannels)

        // فوراً: عرض آخر قائمة رياضية محفوظة بدون انتظار الشبكة، ثم تحديث صامت بالخلفية.
        mergeDxssChannels(channels, DxssSecondServerCatalog.readCached(this).map(::buildSecondServerItem))
        // Loading ends as soon as the cached entries are merged, before any network result
        // arrives.
        isLoading.value = false

        lifecycleScope.launch {
            // The refresh runs on the IO dispatcher; mapping and merging continue on the
            // lifecycleScope dispatcher that touches the UI list.
            val refreshedSports = withContext(Dispatchers.IO) {
                DxssSecondServerCatalog.refreshSportsChannels(this@MainActivity, false)
            }.map(::buildSecondServerItem)
            mergeDxssChannels(channels, refreshedSports)
        }

        // Preloads an ad so the first gated action may show it without waiting.
        loadInterstitialAd()

        DxssDeviceRegistrar.registerCurrentToken(this)
    }

    private fun requestDxssNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!alreadyGranted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                7707
            )
        }
    }

    /**
     * Reports TV if either the current UI mode is television or the device declares the leanback
     * feature.
     */
    private fun isRunningOnTv(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val isTvUiMode = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasLeanbackFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return isTvUiMode || hasLeanbackFeature
    }

    /**
     * Writes the four parts once, guarded by the KEY_STORED flag. apply() commits asynchronously.
     */
    private fun ensureSecretKeyStored() {
        val preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val stored = preferences.getBoolean(KEY_STORED, false)
        if (!stored) {
            preferences.edit()
                .putString("key_part_1", KEY_PART_1)
                .putString("key_part_2", KEY_PART_2)
                .putString("key_part_3", KEY_PART_3)
                .putString("key_part_4", KEY_PART_4)
                .putBoolean(KEY_STORED, true)
                .apply()
        }
    }

    /**
     * Tries the Telegram app URI scheme first. When no app handles it, startActivity throws, and
     * the catch opens TELEGRAM_LINK instead.
     */
    fun openTelegramChannel() {
        val deepIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("tg://resolve?domain=example_channel")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(deepIntent)
        } catch (_: Exception) {
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(TELEGRAM_LINK)
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(webIntent)
        }
    }

    /**
     * Starts a fresh interstitial load unless one is already loading or a still-valid ad exists.
     * forceReload discards the current ad first.
     */
    fun loadInterstitialAd(forceReload: Boolean = false) {
        if (isAdLoading) {
            Log.d(FB_AD_TAG, "Ad is already loading")
            return
        }

        // Example: an ad that is loaded but not yet shown is still valid, so the call is a no-op.
        // Once invalidated, loading continues.
        if (!forceReload && interstitialAd != null && !interstitialAd!!.isAdInvalidated) {
            Log.d(FB_AD_TAG, "Ad object already exists")
            return
        }

        if (forceReload) {
            Log.d(FB_AD_TAG, "Force reload ad")
            interstitialAd?.destroy()
            interstitialAd = null
        }

        val placementId = getString(R.string.facebook_interstitial_placement_id)

        // Refuses to load with a blank or placeholder placement ID.
        if (placementId.isBlank() || placementId == "YOUR_META_INTERSTITIAL_PLACEMENT_ID") {
            Log.e(FB_AD_TAG, "Placement ID is empty or still default")
            isAdLoading = false
            return
        }

        Log.d(FB_AD_TAG, "Loading Facebook interstitial ad with placement: $placementId")

        // Set before loadAd so that repeated calls return early until a callback clears it.
        isAdLoading = true
        // An invalidated ad left from an earlier load is released before it is replaced.
        interstitialAd?.destroy()
        // Each load builds a new object. The listener compares against newAd to tell its own ad
        // from one that was replaced later.
        val newAd = InterstitialAd(this, placementId)
        interstitialAd = newAd

        val listener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d(FB_AD_TAG, "Facebook ad displayed")
                isAdShowing = true
            }

            // Takes the pending action and starts the next ad's load before running the action the
            // ad was gating.
            override fun onInterstitialDismissed(ad: Ad) {
                Log.d(FB_AD_TAG, "Facebook ad dismissed")
                isAdShowing = false
                interstitialAd?.destroy()
                interstitialAd = null

                val action = pendingAction
                pendingAction = null

                loadInterstitialAd(forceReload = true)
                action?.invoke()
            }

            override fun onError(ad: Ad?, adError: AdError) {
                Log.e(
                    FB_AD_TAG,
                    "Facebook ad failed: code=${adError.errorCode}, message=${adError.errorMessage}"
                )

                // Acts only on errors for the current ad. Errors from a replaced ad are just
                // logged; the field check covers a null ad argument.
                if (ad == newAd || interstitialAd == newAd) {
                    interstitialAd?.destroy()
                    interstitialAd = null
                    isAdLoading = false

                    // Runs the action without an ad only when a caller is waiting, so the user is
                    // not held until the timeout.
                    if (pendingAction != null && isWaitingForAd.value && !isAdShowing) {
                        isWaitingForAd.value = false
                        val action = pendingAction
                        pendingAction = null
                        Log.d(FB_AD_TAG, "Continue without ad after Facebook error")
                        action?.invoke()
                    }
                }
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d(FB_AD_TAG, "Facebook ad loaded")
                // A load that finishes during a wait shows at once instead of waiting for the
                // timer.
                if (ad == newAd) {
                    isAdLoading = false
                    if (pendingAction != null && isWaitingForAd.value && !isAdShowing) {
                        showLoadedAd()
                    }
                }
            }

            override fun onAdClicked(ad: Ad) {
                Log.d(FB_AD_TAG, "Facebook ad clicked")
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d(FB_AD_TAG, "Facebook ad impression logged")
            }
        }

        // The listener is attached through the load config, not set on the ad object.
        val loadAdConfig = newAd.buildLoadAdConfig()
            .withAdListener(listener)
            .build()

        newAd.loadAd(loadAdConfig)
    }

    /**
     * Runs onComplete after an ad when one is ready, or within about six seconds without one.
     * While an ad is on screen the call returns and onComplete is not kept.
     */
    fun showInterstitialThen(onComplete: () -> Unit) {
        if (isAdShowing) {
            Log.d(FB_AD_TAG, "Ad is already showing")
            return
        }

        // Replaces any earlier pending action.
        pendingAction = onComplete

        if (interstitialAd != null &&
            interstitialAd!!.isAdLoaded &&
            !interstitialAd!!.isAdInvalidated
        ) {
            Log.d(FB_AD_TAG, "Ad already loaded, showing now")
            showLoadedAd()
            return
        }

        Log.d(FB_AD_TAG, "Ad not ready, waiting for load")
        isWaitingForAd.value = true
        // Does nothing if a load is already in flight or a valid ad exists.
        loadInterstitialAd()

        // Cancels any earlier timer so only one timeout can fire.
        waitForAdJob?.cancel()
        waitForAdJob = lifecycleScope.launch {
            delay(6000)

            // After 6000 ms: a loaded, valid, not-showing ad is shown; otherwise the action runs
            // without an ad.
            if (interstitialAd != null &&
                interstitialAd!!.isAdLoaded &&
                !interstitialAd!!.isAdInvalidated &&
                !isAdShowing
            ) {
                Log.d(FB_AD_TAG, "Ad loaded within waiting time, showing")
                showLoadedAd()
            } else {
                Log.e(FB_AD_TAG, "Ad not loaded after 6 seconds, continue without ad")
                isWaitingForAd.value = false
                val action = pendingAction
                pendingAction = null
                action?.invoke()
                // Skipped while isAdLoading is still true, because that check comes before the
                // reload.
                loadInterstitialAd(forceReload = true)
            }
        }
    }

    /**
     * Shows the current ad. If there is no valid ad, or show() fails, it runs the pending action
     * and reloads right away.
     */
    private fun showLoadedAd() {
        val ad = interstitialAd
        if (ad == null) {
            Log.e(FB_AD_TAG, "showLoadedAd called but ad is null")
            isWaitingForAd.value = false
            val action = pendingAction
            pendingAction = null
            action?.invoke()
            loadInterstitialAd(forceReload = true)
            return
        }

        // Cancelling the timer keeps it from running the pending action a second time.
        waitForAdJob?.cancel()
        isWaitingForAd.value = false

        if (ad.isAdLoaded && !ad.isAdInvalidated) {
            Log.d(FB_AD_TAG, "Trying to show Facebook ad")
            // A true result leaves the pending action for onInterstitialDismissed. False means
            // nothing appeared, so the action runs here.
            val shown = ad.show()

            if (!shown) {
                Log.e(FB_AD_TAG, "Facebook ad show returned false")
                interstitialAd?.destroy()
                interstitialAd = null
                isAdShowing = false

                val action = pendingAction
                pendingAction = null

                loadInterstitialAd(forceReload = true)
                action?.invoke()
            }
            return
        }

        Log.e(FB_AD_TAG, "Ad is not valid for showing")
        interstitialAd?.destroy()
        interstitialAd = null

        val action = pendingAction
        pendingAction = null

        action?.invoke()
        loadInterstitialAd(forceReload = true)
    }

    /**
     * Stops the wait timer and releases the ad object before the activity goes away.
     */
    override fun onDestroy() {
        waitForAdJob?.cancel()
        interstitialAd?.destroy()
        interstitialAd = null
        super.onDestroy()
    }

    /**
     * Accepts several key spellings. For {"name":"A","streamId":"5","group":"News"}, stream_id is
     * absent so "5" comes from streamId, and category resolves through group to "News".
     */
    private fun parseChannelsJson(json: String): List<TvChannelItem> {
        return try {
            val arr = JSONArray(json)
            val list = ArrayList<TvChannelItem>(arr.length())

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val name = obj.optString("name", "")
                val streamId = obj.optString("stream_id", obj.optString("streamId", ""))
                val streamIcon = obj.optString("stream_icon", obj.optString("streamIcon", ""))
                val category = obj.optString(
                    "category_name",
                    obj.optString("category", obj.optString("group", obj.optString("group_title", "")))
                )

                // Entries without a name or stream id are dropped.
                if (name.isNotBlank() && streamId.isNotBlank()) {
                    list.add(
                        TvChannelItem(
                            name = name,
                            streamId = streamId,
                            streamIcon = streamIcon,
                            category = category
                        )
                    )
                }
            }

            list
        } catch (e: Exception) {
            Log.e(FB_AD_TAG, "Failed to parse channels JSON: ${e.message}")
            emptyList()
        }
    }
}
