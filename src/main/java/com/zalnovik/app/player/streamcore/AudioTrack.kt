/*
 * Describes one selectable audio track by its renderer, group and track indices, and derives a
 * display name and Spanish or English checks from its language string.
 */
package com.zalnovik.app.player.streamcore

import java.text.Normalizer

data class AudioTrack(
    val rendererIndex: Int,
    val groupIndex: Int,
    val trackIndex: Int,
    val language: String,
    val label: String,
    val isSelected: Boolean = false
) {
    val displayName: String
        get() = when {
            // A label equal to the language, such as "en", falls through to the lookup and shows
            // "English".
            label.isNotBlank() && label != language -> label
            else -> getLanguageDisplayName(language)
        }

    private fun getLanguageDisplayName(code: String): String {
        // Matching ignores case, and unknown codes such as "ja" are shown uppercased as "JA".
        return when (code.lowercase()) {
            "en", "eng" -> "English"
            "es", "spa" -> "Spanish"
            "fr", "fra" -> "French"
            "de", "ger" -> "German"
            "it", "ita" -> "Italian"
            "pt", "por" -> "Portuguese"
            else -> code.uppercase()
        }
    }

    fun isSpanish(): Boolean {
        val normalized = language.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{M}+".toRegex(), "")
        return normalized in listOf("es", "spa", "spanish", "espanol")
    }

    fun isEnglish(): Boolean = language.lowercase() in listOf("en", "eng", "english")
}
