/*
 * Shows a loading screen, initializes the Audience Network SDK, then reads channels.json from
 * assets on an IO coroutine and hands its text to MainActivity through the "channels_json" intent
 * extra. Once MainActivity is started on the main thread, the splash finishes itself, so it is
 * removed from the back stack. A failed read is passed on as an empty JSON array, so MainActivity
 * always receives a string.
 */
package com.pridedor.nodisktv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.facebook.ads.AudienceNetworkAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashScreen : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Contenu affiché pendant le chargement
        setContent {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF050B14)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "nodisktv",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    CircularProgressIndicator(color = Color(0xFF38BDF8))
                }
            }
        }

        // Initialisation Meta Audience Network SDK
        AudienceNetworkAds.initialize(this)

        // Chargement des chaînes en background
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher; a missing or unreadable asset yields "[]" instead of an
            // exception.
            val jsonString = loadChannelsJsonSafely()

            // Starting and finishing activities must happen on the main thread; this child
            // coroutine belongs to lifecycleScope, so it is cancelled if the splash is destroyed
            // first.
            launch(Dispatchers.Main) {
                val intent = Intent(this@SplashScreen, MainActivity::class.java)
                intent.putExtra("channels_json", jsonString)
                startActivity(intent)
                finish() // fermer SplashScreen
            }
        }
    }

    // Charge channels.json depuis assets sans bloquer le thread UI
    private fun loadChannelsJsonSafely(): String {
        return try {
            // use closes the reader even when readText throws, and the whole file is loaded into
            // memory at once.
            assets.open("channels.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "[]" // JSON vide si erreur
        }
    }
}
