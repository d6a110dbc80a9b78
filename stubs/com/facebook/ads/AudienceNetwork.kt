// Stand-in for Meta's Audience Network SDK (com.facebook.ads), with only the members the app calls.
// The served SDK 5.8.0 keeps its implementation in a dex file that it loads at run time, which no
// JVM can run. This one answers as a network with no ad to give: every load ends in a "No fill"
// error posted on the main thread, and no ad is ever loaded or shown.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object AudienceNetworkAds {
    /** Nothing to set up: this network has no ads to fetch. */
    fun initialize(context: Context) = Unit
}

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad?, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var destroyed = false

    val isAdLoaded: Boolean get() = false

    /** True once destroyed; an ad that was never loaded has nothing else to expire. */
    val isAdInvalidated: Boolean get() = destroyed

    fun destroy() {
        destroyed = true
    }

    fun show(): Boolean = false

    fun buildLoadAdConfig() = LoadConfigBuilder()

    /** The answer comes later on the main thread, as a network's would; a destroyed ad gets none. */
    fun loadAd(config: LoadConfig) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) config.listener?.onError(this, AdError(1001, "No fill"))
        }
    }

    class LoadConfig(val listener: InterstitialAdListener?)

    class LoadConfigBuilder {
        private var listener: InterstitialAdListener? = null

        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }

        fun build() = LoadConfig(listener)
    }
}
