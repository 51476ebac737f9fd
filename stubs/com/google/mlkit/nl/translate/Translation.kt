// Stand-in for ML Kit on-device translation. No translation model can be had on this machine: the model
// "download" succeeds and translate hands the text back unchanged.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
  class Builder {
    private var sourceLanguage = ""
    private var targetLanguage = ""

    fun setSourceLanguage(language: String) = apply { sourceLanguage = language }

    fun setTargetLanguage(language: String) = apply { targetLanguage = language }

    fun build() = TranslatorOptions(sourceLanguage, targetLanguage)
  }
}

class Translator internal constructor(private val options: TranslatorOptions) {
  fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forResult(null)

  /**
   * The text comes back as given, whatever the source and target languages.
   */
  fun translate(text: String): Task<String> = Tasks.forResult(text)

  fun close() = Unit
}

object Translation {
  fun getClient(options: TranslatorOptions) = Translator(options)
}
