/*
 * Loads the programme now playing on one channel alias, after logging whether a Firebase user is
 * signed in, and returns it as a list of at most one PremiumProgram tagged "epg-now-or-fallback".
 */
package com.zalnovik.app.data.premium

import android.util.Log
import com.google.firebase.auth.FirebaseAuth

suspend fun loadMobileCurrentEpg(alias: String): List<PremiumProgram> {
    val signedIn = FirebaseAuth.getInstance().currentUser != null
    Log.d("MobilePremiumEpg", "auth-ready=$signedIn")
    val now = PremiumTvRepository.loadEpgNow(alias, true)
    Log.d(
        "MobilePremiumEpg",
        "response alias=${alias.replace(Regex("[^a-zA-Z0-9_.-]"), "_").take(100)} " +
            "status=unavailable"
    )
    // A missing result, or one whose name is blank, yields an empty list.
    return now?.takeIf { it.name.isNotBlank() }?.let {
        listOf(
            PremiumProgram(
                it.date,
                it.dateTo,
                it.time,
                it.timeTo,
                it.duration,
                it.name,
                it.description,
                it.dvrUri,
                it.progress,
                alias,
                "epg-now-or-fallback"
            )
        )
    } ?: emptyList()
}
