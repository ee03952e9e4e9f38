/*
 * Picks the UI language from the device locale and orders the supported languages with that one
 * first.
 */
package at.privatra.sdk.token

import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Languages the SDK supports; the name is sent to the server.
 */
enum class BCLanguage {
    DE,
    EN
}

/**
 * Picks the language of the current locale among [languages], else DE.
 */
fun getCurrentLanguage(languages: List<BCLanguage>?): BCLanguage {
    val current = Locale.getDefault().language
    // Compares the locale's language code with the constant names, ignoring case. No match or a
    // null list gives DE, even when DE is not listed.
    return languages?.firstOrNull { it.name.equals(current, ignoreCase = true) } ?: BCLanguage.DE
}

/**
 * The supported [languages] as a locale list, the current one first.
 */
fun getCurrentLocaleList(languages: List<BCLanguage>?): LocaleListCompat {
    val current = getCurrentLanguage(languages)
    val ordered = listOf(current) + (languages ?: emptyList()).filter { it != current }
    // Tags are lowercased; for example, [DE, EN] with EN current gives "en,de".
    return LocaleListCompat.forLanguageTags(ordered.joinToString(",") { it.name.lowercase(Locale.ROOT) })
}
