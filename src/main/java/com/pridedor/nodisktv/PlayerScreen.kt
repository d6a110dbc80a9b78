package com.pridedor.nodisktv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Full-screen playback of one stream id. Sources are tried in order, each with every request
 * profile, and the platform player takes over once all of them have failed.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    streamId: String,
    onOpenTelegram: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = remember(context) {
        var current: Context? = context
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        current as? Activity
    }

    // "S2:" ids play from the second server; the rest are channels.json ids on the primary one.
    val streamSources = remember(streamId) {
        val candidate = if (DxssSecondServerCatalog.isSecondServerStreamId(streamId)) {
            val id = DxssSecondServerCatalog.decodeStreamId(streamId)
            DxssChannelCandidate(
                streamId,
                streamId,
                CryptoUtils.secondaryBuildStreamUrl(context, id, "ts"),
                emptyList(),
                listOf(CryptoUtils.secondaryBuildStreamUrl(context, id, "m3u8"))
            )
        } else {
            DxssChannelCandidate(
                streamId,
                streamId,
                CryptoUtils.buildStreamUrl(context, streamId),
                emptyList(),
                listOf(CryptoUtils.buildStreamUrlWithOutput(context, streamId, "m3u8"))
            )
        }
        (listOf(candidate.directSource) + candidate.backupUrls).mapIndexed { index, url ->
            DxssStreamSource("المصدر ${index + 1}", url, candidate.streamId)
        }
    }

    val sourceIndex = remember { mutableIntStateOf(0) }
    val requestProfileIndex = remember { mutableIntStateOf(0) }
    val useNativeFallback = remember { mutableStateOf(false) }
    val hasPlaybackStarted = remember { mutableStateOf(false) }
    val playbackErrorMessage = remember { mutableStateOf<String?>(null) }
    val showOverlayButtons = remember { mutableStateOf(true) }
    val showQualityDialog = remember { mutableStateOf(false) }
    val selectedQualityLabel = remember { mutableStateOf("تلقائي") }
    val isLandscape = remember { mutableStateOf(true) }
    val resizeMode = remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }

    val currentSource = streamSources[sourceIndex.intValue]

    // The browser profile sends the source's own origin as Referer and Origin.
    val requestProfiles = remember(currentSource.url) {
        val uri = Uri.parse(currentSource.url)
        val origin = "${uri.scheme}://${uri.authority}"
        listOf(
            RequestProfile("ExoPlayer", MediaLibraryInfo.VERSION_SLASHY, emptyMap()),
            RequestProfile("VLC", "VLC/3.0.20 LibVLC/3.0.20", emptyMap()),
            RequestProfile(
                "Browser",
                "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
                mapOf("Referer" to "$origin/", "Origin" to origin)
            )
        )
    }
    val currentRequestProfile = requestProfiles[requestProfileIndex.intValue]

    val qualityOptions = remember {
        listOf(
            QualityOption("تلقائي", null),
            QualityOption("1080p", 5_000_000),
            QualityOption("720p", 2_500_000),
            QualityOption("480p", 1_200_000),
            QualityOption("360p", 700_000)
        )
    }

    // One player per source and profile pair; none while the platform player is in use.
    val exoPlayer = remember(sourceIndex.intValue, requestProfileIndex.intValue, useNativeFallback.value) {
        if (useNativeFallback.value) {
            null
        } else {
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(currentRequestProfile.userAgent)
                .setDefaultRequestProperties(currentRequestProfile.headers)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
                .build()
        }
    }

    DisposableEffect(exoPlayer) {
        if (exoPlayer == null) {
            NoOpDisposable()
        } else {
            val listener = PlayerListener(
                hasPlaybackStarted,
                playbackErrorMessage,
                currentSource,
                currentRequestProfile,
                streamSources,
                requestProfiles,
                sourceIndex,
                requestProfileIndex,
                useNativeFallback
            )
            exoPlayer.addListener(listener)
            exoPlayer.setMediaItem(MediaItem.fromUri(currentSource.url))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            ExoPlayerDisposable(exoPlayer, listener)
        }
    }

    // The chosen cap also applies to the player built for the next source or profile.
    LaunchedEffect(exoPlayer, selectedQualityLabel.value) {
        val maxBitrate = qualityOptions.firstOrNull { it.label == selectedQualityLabel.value }?.maxBitrate
        if (exoPlayer != null) {
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                .buildUpon()
                .setMaxVideoBitrate(maxBitrate ?: Int.MAX_VALUE)
                .build()
        }
    }

    DisposableEffect(activity, isLandscape.value) {
        if (activity == null) {
            NoOpDisposable()
        } else {
            activity.requestedOrientation = if (isLandscape.value)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            hideSystemUi(activity)
            OrientationDisposable(activity)
        }
    }

    DisposableEffect(activity) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }

    BackHandler(onBack = onBack)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                detectTapGestures(onTap = { showOverlayButtons.value = !showOverlayButtons.value })
            }
    ) {
        if (useNativeFallback.value) {
            AndroidView(
                factory = { viewContext ->
                    VideoView(viewContext).apply {
                        setOnPreparedListener {
                            hasPlaybackStarted.value = true
                            playbackErrorMessage.value = null
                        }
                        // Returning true keeps the platform's own error dialog from showing.
                        setOnErrorListener { _, _, _ ->
                            playbackErrorMessage.value = "تعذر تشغيل ${currentSource.label}."
                            true
                        }
                        setVideoURI(Uri.parse(currentSource.url))
                        start()
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        useController = false
                    }
                },
                update = { playerView ->
                    playerView.player = exoPlayer
                    playerView.resizeMode = resizeMode.intValue
                },
                onRelease = { it.player = null },
                modifier = Modifier.fillMaxSize()
            )
        }

        if (showOverlayButtons.value) {
            val controlBackground = Color(0x55000000)
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .size(56.dp)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
            IconButton(
                onClick = onOpenTelegram,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(56.dp)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = Color.White)
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp)
            ) {
                SourceIndicatorContent(
                    currentSource,
                    streamSources,
                    sourceIndex,
                    requestProfileIndex,
                    useNativeFallback,
                    activity,
                    playbackErrorMessage,
                    hasPlaybackStarted,
                    showOverlayButtons
                )()
            }
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
            ) {
                OverlayButtonsColumn(
                    activity,
                    resizeMode,
                    isLandscape,
                    showQualityDialog,
                    showOverlayButtons
                )()
            }
        }

        val errorMessage = playbackErrorMessage.value
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(Color(0xAA7F1D1D), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
    }

    if (showQualityDialog.value) {
        AlertDialog(
            onDismissRequest = { showQualityDialog.value = false },
            containerColor = Color.White,
            title = { Text("الجودة", color = Color(0xFF111827), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    qualityOptions.forEach { option ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedQualityLabel.value = option.label
                                    showQualityDialog.value = false
                                }
                                .padding(vertical = 12.dp)
                        ) {
                            QualityOptionText(option, selectedQualityLabel)()
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showQualityDialog.value = false }) {
                    Text("إغلاق")
                }
            }
        )
    }
}

/**
 * Next request profile first, then the next source with the first profile, then the platform
 * player once the last source's last profile has failed.
 */
fun switchToNextSource(
    streamSources: List<DxssStreamSource>,
    requestProfiles: List<RequestProfile>,
    sourceIndex: MutableIntState,
    requestProfileIndex: MutableIntState,
    useNativeFallback: MutableState<Boolean>,
    hasPlaybackStarted: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>,
    message: String
) {
    if (requestProfileIndex.intValue + 1 < requestProfiles.size) {
        requestProfileIndex.intValue += 1
    } else if (sourceIndex.intValue + 1 < streamSources.size) {
        sourceIndex.intValue += 1
        requestProfileIndex.intValue = 0
    } else {
        useNativeFallback.value = true
    }
    playbackErrorMessage.value = message
    hasPlaybackStarted.value = false
}

/**
 * Moves to the next source, wrapping to the first after the last, with the first profile.
 */
fun manualNextSource(
    streamSources: List<DxssStreamSource>,
    playbackErrorMessage: MutableState<String?>,
    sourceIndex: MutableIntState,
    requestProfileIndex: MutableIntState,
    useNativeFallback: MutableState<Boolean>,
    hasPlaybackStarted: MutableState<Boolean>
) {
    sourceIndex.intValue = if (sourceIndex.intValue + 1 < streamSources.size) sourceIndex.intValue + 1 else 0
    requestProfileIndex.intValue = 0
    useNativeFallback.value = false
    playbackErrorMessage.value = null
    hasPlaybackStarted.value = false
}

/**
 * HTTP status of the first InvalidResponseCodeException in the cause chain, or null.
 */
fun findHttpResponseCode(error: PlaybackException): Int? {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            return cause.responseCode
        }
        cause = cause.cause
    }
    return null
}

fun hideSystemUi(activity: Activity?) {
    val window = activity?.window ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.systemBars())
}

fun showSystemUi(activity: Activity?) {
    val window = activity?.window ?: return
    WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}

/**
 * Label of the current source, its 1-based position, and a button to the next source.
 */
@Composable
fun DxssSourceIndicator(
    label: String,
    position: Int,
    total: Int,
    onNext: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .background(Color(0x55000000), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp)
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.Bold)
        Text("$position / $total", color = Color.White.copy(alpha = 0.8f))
        TextButton(onClick = onNext) {
            Text("المصدر التالي", color = Color(0xFF38BDF8))
        }
    }
}
