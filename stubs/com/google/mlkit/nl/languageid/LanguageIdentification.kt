// Stand-in for ML Kit language identification, whose on-device model no served package runs here. It
// identifies for real from the text's Unicode scripts: the leading script's main language, with the share of
// letters in that script as the confidence; below the client's threshold, or with no letters, "und".
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.Character.UnicodeScript

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
  class Builder {
    private var confidenceThreshold = 0.5f

    fun setConfidenceThreshold(threshold: Float) = apply { confidenceThreshold = threshold }

    fun build() = LanguageIdentificationOptions(confidenceThreshold)
  }
}

class LanguageIdentifier internal constructor(private val options: LanguageIdentificationOptions) {
  fun identifyLanguage(text: String): Task<String> {
    // Only letters count and each script stands for one language, so all Latin text is en, unlike
    // ML Kit's model; for "Hello мир" 5 of 8 letters are Latin, giving 0.625 and en at the default
    // 0.5. On a tie, the script met first wins.
    val scripts = text.codePoints().filter { Character.isLetter(it) }.toArray().map { UnicodeScript.of(it) }
    val leading = scripts.groupingBy { it }.eachCount().maxByOrNull { it.value }
    val confidence = if (leading == null) 0f else leading.value.toFloat() / scripts.size
    val language = leading?.let { SCRIPT_LANGUAGES[it.key] }
    return Tasks.forResult(if (language == null || confidence < options.confidenceThreshold) "und" else language)
  }

  fun close() = Unit

  private companion object {
    val SCRIPT_LANGUAGES = mapOf(
      UnicodeScript.LATIN to "en",
      UnicodeScript.DEVANAGARI to "hi",
      UnicodeScript.BENGALI to "bn",
      UnicodeScript.GUJARATI to "gu",
      UnicodeScript.GURMUKHI to "pa",
      UnicodeScript.KANNADA to "kn",
      UnicodeScript.MALAYALAM to "ml",
      UnicodeScript.ORIYA to "or",
      UnicodeScript.TAMIL to "ta",
      UnicodeScript.TELUGU to "te",
      UnicodeScript.SINHALA to "si",
      UnicodeScript.ARABIC to "ur",
      UnicodeScript.CYRILLIC to "ru",
      UnicodeScript.GREEK to "el",
      UnicodeScript.HEBREW to "he",
      UnicodeScript.ARMENIAN to "hy",
      UnicodeScript.GEORGIAN to "ka",
      UnicodeScript.ETHIOPIC to "am",
      UnicodeScript.THAI to "th",
      UnicodeScript.LAO to "lo",
      UnicodeScript.KHMER to "km",
      UnicodeScript.MYANMAR to "my",
      UnicodeScript.HAN to "zh",
      UnicodeScript.HIRAGANA to "ja",
      UnicodeScript.KATAKANA to "ja",
      UnicodeScript.HANGUL to "ko",
    )
  }
}

object LanguageIdentification {
  fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options)
}
