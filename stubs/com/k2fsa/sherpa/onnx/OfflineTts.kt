// Stand-in for sherpa-onnx offline text-to-speech, a speech renderer that no served package runs here. No
// model file is read: generate renders real audio whose length and samples come from the text and the speed
// (a short tone per letter, silence between words), and save writes it as a 16-bit PCM WAV file.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.DataOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

class OfflineTtsKittenModelConfig(
  val model: String = "",
  val voices: String = "",
  val tokens: String = "",
  val dataDir: String = "",
)

class OfflineTtsModelConfig(val kitten: OfflineTtsKittenModelConfig = OfflineTtsKittenModelConfig(), val numThreads: Int = 1)

class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig(), val maxNumSentences: Int = 1)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int) {
  fun save(filename: String): Boolean = try {
    DataOutputStream(File(filename).outputStream().buffered()).use { out ->
      fun le(value: Int, bytes: Int) = repeat(bytes) { out.write((value shr (8 * it)) and 0xff) }
      val dataSize = samples.size * 2
      out.writeBytes("RIFF"); le(36 + dataSize, 4); out.writeBytes("WAVEfmt ")
      le(16, 4); le(1, 2); le(1, 2); le(sampleRate, 4); le(sampleRate * 2, 4); le(2, 2); le(16, 2)
      out.writeBytes("data"); le(dataSize, 4)
      samples.forEach { le((it.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt(), 2) }
    }
    true
  } catch (_: Exception) {
    false
  }
}

class OfflineTts(assetManager: AssetManager? = null, val config: OfflineTtsConfig) {
  private val sampleRate = 24000

  /**
   * Draws a short tone for each letter or digit instead of running the configured model as
   * sherpa-onnx does; config and assetManager are never read here.
   */
  fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
    val perChar = (sampleRate * 0.06f / speed).toInt()
    val samples = FloatArray(text.length * perChar)
    text.forEachIndexed { index, char ->
      if (!char.isLetterOrDigit()) return@forEachIndexed
      val frequency = 180.0 + (char.lowercaseChar().code % 32) * 12.0 + sid
      for (i in 0 until perChar) {
        samples[index * perChar + i] = (0.3 * sin(2 * PI * frequency * i / sampleRate)).toFloat()
      }
    }
    return GeneratedAudio(samples, sampleRate)
  }

  fun release() = Unit
}
