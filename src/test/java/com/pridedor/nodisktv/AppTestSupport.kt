package com.pridedor.nodisktv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper and the clock until the condition holds; background work (IO, the player) goes on meanwhile. */
internal fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** The activities a test started; closed after it (see closeLaunched). */
internal val launched = mutableListOf<ActivityScenario<*>>()

internal fun <T : Activity> launch(intent: Intent): ActivityScenario<T> =
    ActivityScenario.launch<T>(intent).also { launched += it }

internal fun closeLaunched() {
    launched.reversed().forEach { it.close() }
    launched.clear()
}

/** Starts the app as the launcher does and follows SplashScreen to the activity it opens. */
internal fun launchFromSplash(): ActivityScenario<MainActivity> {
    StandInServer.start()
    var next: Intent? = null
    ActivityScenario.launch<SplashScreen>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }
    }
    assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    return launch(next!!)
}

internal fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
