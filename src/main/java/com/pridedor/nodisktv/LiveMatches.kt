package com.pridedor.nodisktv

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/**
 * One match of the day; channelName names the channel that carries it.
 */
data class DxssLiveMatch(
    val homeTeam: String,
    val awayTeam: String,
    val competition: String,
    val time: String,
    val channelName: String
)

/**
 * Compares channel keys, so "beIN Sports 1" finds "beIN Sports 1 HD" but never "beIN Sports 8".
 * An exact key wins; otherwise a channel whose key holds the match key as whole words, except
 * for beIN keys, which stay exact. Null when nothing matches.
 */
fun findBestChannelForMatch(channels: List<TvChannelItem>, match: DxssLiveMatch): TvChannelItem? {
    val key = DxssSecondServerCatalog.normalizedChannelKey(match.channelName)
    if (key.isBlank()) return null
    val keyed = channels.map { it to DxssSecondServerCatalog.normalizedChannelKey(it.name) }
    keyed.firstOrNull { it.second == key }?.let { return it.first }
    if (key.startsWith("bein sports")) return null
    return keyed.firstOrNull { " ${it.second} ".contains(" $key ") }?.first
}

/**
 * Reads assets/live_matches.json; a missing or malformed file gives no matches.
 */
private fun readDxssLiveMatches(context: Context): List<DxssLiveMatch> {
    return try {
        val array = JSONArray(context.assets.open("live_matches.json").bufferedReader().use { it.readText() })
        (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            DxssLiveMatch(
                homeTeam = obj.optString("homeTeam", ""),
                awayTeam = obj.optString("awayTeam", ""),
                competition = obj.optString("competition", ""),
                time = obj.optString("time", ""),
                channelName = obj.optString("channel", "")
            )
        }
    } catch (e: Exception) {
        Log.e("DxssLiveMatches", "Failed to read live matches", e)
        emptyList()
    }
}

/**
 * A match with no matching channel opens the first one; with no channels, its card is not drawn.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun DxssLiveMatchesSection(channels: List<TvChannelItem>, onChannelClick: (TvChannelItem) -> Unit) {
    val context = LocalContext.current
    val matches = remember { readDxssLiveMatches(context) }
    if (matches.isEmpty()) return

    val content = remember(matches, channels, onChannelClick) {
        LiveMatchesItemsContent(matches, channels, onChannelClick)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "مباريات اليوم",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                count = matches.size,
                key = LiveMatchesItemsKeyAt(DefaultItemKeyLambda, matches) as (Int) -> Any,
                contentType = LiveMatchesItemsContentTypeAt(LiveMatchesItemsDefaultContentType, matches)
            ) { index ->
                content(this, index)
            }
        }
    }
}

@Composable
fun DxssLiveMatchCard(match: DxssLiveMatch, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.width(220.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = match.competition,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "${match.homeTeam} × ${match.awayTeam}",
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${match.time} • ${match.channelName}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.7f)
            )
        }
    }
}
