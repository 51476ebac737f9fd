/*
 * Drives ChatTools' language methods through the bridge and checks each resolved text or rejection
 * code: romanising Devanagari, translating, preparing a user message for Tipsy and bringing
 * Tipsy's reply into the chat language.
 */
package com.valnetra.mila

import android.icu.text.Transliterator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatLanguageTest {
  /**
   * JUnit builds a new instance for each test, so every test gets a freshly booted phone.
   */
  private val phone = Phone.boot()

  private fun chat(method: String, vararg args: Any?) = phone.call("ChatTools", method, *args)

  @Test
  fun transliterateHindiRomanisesDevanagari() {
    // Spaces at the edges are dropped and a run of spaces between words becomes one; blank input
    // resolves to an empty string.
    assertEquals("namaste duniya", chat("transliterateHindi", " नमस्ते   दुनिया ").value)
    assertEquals("", chat("transliterateHindi", "  ").value)
  }

  @Test
  fun translateChecksTheLanguagesBeforeTheTranslator() {
    // Source and target are compared without case, so EN to en returns the trimmed text unchanged,
    // and an unsupported pair is rejected before any translator is asked.
    assertEquals("hello", chat("translate", " hello ", "EN", "en").value)
    assertEquals("translate_language_unavailable", chat("translate", "hello", "en", "fr").code)
    assertEquals("नमस्ते", chat("translate", "नमस्ते", "hi", "en").value)
  }

  @Test
  fun prepareUserMessageForTipsyTurnsRomanHindiIntoDevanagariForTheTranslator() {
    // The expected text comes from the same ICU Latin-Devanagari transliterator, trimmed, instead
    // of being written out.
    val devanagari = Transliterator.getInstance("Latin-Devanagari").transliterate("kya haal hai").trim()
    assertEquals(devanagari, chat("prepareUserMessageForTipsy", " kya haal hai ").value)
  }

  @Test
  fun prepareUserMessageForTipsyPassesEnglishAndRejectsUnsupportedLanguages() {
    // English, mixed Roman text and Bengali pass through unchanged, while Cyrillic text is
    // rejected.
    assertEquals("hello main", chat("prepareUserMessageForTipsy", "hello main").value)
    assertEquals("How are you?", chat("prepareUserMessageForTipsy", "How are you?").value)
    assertEquals("আমি ভালো আছি", chat("prepareUserMessageForTipsy", "আমি ভালো আছি").value)
    assertEquals("tipsy_language_unsupported", chat("prepareUserMessageForTipsy", "Привет, как дела").code)
    assertEquals("", chat("prepareUserMessageForTipsy", " ").value)
  }

  @Test
  fun normalizeTipsyReplyIntoTheChatLanguage() {
    assertEquals("namaste", chat("normalizeTipsyReply", "नमस्ते", "hi-en").value)
    assertEquals("See you soon", chat("normalizeTipsyReply", "See you soon", "EN").value)
    assertEquals("See you soon", chat("normalizeTipsyReply", "See you soon", "hi").value)
  }

  @Test
  fun normalizeTipsyReplyRejectsUnsupportedLanguages() {
    assertEquals("normalize_language_unavailable", chat("normalizeTipsyReply", "Bonjour", "fr").code)
    // An unsupported target language and source text in an unsupported script get different codes.
    assertEquals("normalize_source_language_unavailable", chat("normalizeTipsyReply", "Привет", "en").code)
  }
}
