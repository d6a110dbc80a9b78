package com.pridedor.nodisktv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.facebook.ads.AudienceNetworkAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashScreen : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Contenu affiché pendant le chargement
        setContent {
        }

        // Initialisation Meta Audience Network SDK
        AudienceNetworkAds.initialize(this)

        // Chargement des chaînes en background
        lifecycleScope.launch(Dispatchers.IO) {
            // Reads the asset on the IO dispatcher, off the UI thread.
            val jsonString = loadChannelsJsonSafely()

            // Starting and finishing the activity must run on the main thread.
            launch(Dispatchers.Main) {
                val intent = Intent(this@SplashScreen, MainActivity::class.java)
                intent.putExtra("channels_json", jsonString)
                startActivity(intent)
                // Back from MainActivity will not return to the splash.
                finish() // fermer SplashScreen
            }
        }
    }

    // Charge channels.json depuis assets sans bloquer le thread UI
    private fun loadChannelsJsonSafely(): String {
        // Any failure yields an empty JSON array, so the extra is never null.
        return try {
            assets.open("channels.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "[]" // JSON vide si erreur
        }
    }
}
