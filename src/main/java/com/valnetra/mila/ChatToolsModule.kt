/*
 * Gives the JavaScript side native voice playback, tone cues, and on-device language detection,
 * translation and transliteration. Speech takes one of three paths that can end in
 * playNaturalFile's MediaPlayer: a server-rendered WAV, a WAV from a bundled sherpa-onnx model, or
 * the platform TextToSpeech engine. Three atomic generation counters let stop and newer requests
 * make older background threads discard their results and resolve false. The platform engine
 * starts asynchronously, so an early request is parked in pendingSpeak until onInit or a 4 second
 * timeout settles it.
 */
package com.valnetra.mila

import android.icu.text.Transliterator
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKittenModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class ChatToolsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TextToSpeech.OnInitListener {

  /**
   * One device-TTS request waiting for engine init; requestId ties it to the timeout posted for
   * it, so that timeout never rejects a newer request.
   */
  private data class PendingSpeak(
    val text: String,
    val languageTag: String,
    val preferredGender: String,
    val promise: Promise,
    val requestId: Int,
  )

  /**
   * Used only to post the engine-init timeout onto the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var tts: TextToSpeech? = null
  // pendingSpeak and the ready flags are used from the module and main threads, under this
  // module's lock.
  private var pendingSpeak: PendingSpeak? = null
  /**
   * Set together in onInit; both false means init is still running, and ttsInitFailed makes the
   * next device speak rebuild the engine.
   */
  private var ttsReady = false
  private var ttsInitFailed = false
  /**
   * The player for the current WAV; cleared by stopNaturalPlayer, or by a listener only while it
   * still refers to that same player.
   */
  private var naturalPlayer: MediaPlayer? = null
  // Settles the promise of a player that is stopped before its prepare or error callback fires.
  private var cancelNaturalPrepare: (() -> Unit)? = null
  /**
   * Created lazily and released only while femaleModelLock is held, so synthesis and invalidate
   * never overlap.
   */
  private var femaleModel: OfflineTts? = null
  private val femaleModelLock = Any()
  /**
   * Asset folder holding the model, voices, tokens and espeak-ng data named in
   * getOrCreateFemaleModel.
   */
  private val femaleModelAssetDir = "kitten-nano-en-v0_8-int8"

  // Incremented to cancel in-flight work of each kind.
  private val soundCueGeneration = AtomicInteger(0)
  /**
   * Shared by playNaturalVoice and speakBundledFemale, so starting either one cancels the other's
   * pending result.
   */
  private val naturalVoiceGeneration = AtomicInteger(0)
  /**
   * Supplies the requestId of each parked device-TTS request.
   */
  private val ttsRequestGeneration = AtomicInteger(0)

  init {
    // Built at construction so init can finish before the first speak; the result arrives in
    // onInit.
    tts = createTtsEngine()
  }

  /**
   * Picks the engine: the package in the user's default-engine setting, else a fixed engine
   * package if it is installed, else the platform's choice via the two-argument constructor. A
   * failure reading either source counts as empty or not installed. Example: blank setting and
   * package absent gives TextToSpeech(reactContext, this).
   */
  private fun createTtsEngine(): TextToSpeech {
    val googleTtsEngine = "com.google.android.tts"
    val configuredEngine = try {
      Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)?.trim().orEmpty()
    } catch (_: Exception) {
      ""
    }
    val googleInstalled = try {
      // getApplicationInfo throws when the package is absent, which is what makes the install
      // check false.
      reactContext.packageManager.getApplicationInfo(googleTtsEngine, 0)
      true
    } catch (_: Exception) {
      false
    }
    val enginePackage = when {
      configuredEngine.isNotBlank() -> configuredEngine
      googleInstalled -> googleTtsEngine
      else -> ""
    }
    return if (enginePackage.isNotBlank()) {
      TextToSpeech(reactContext, this, enginePackage)
    } else {
      TextToSpeech(reactContext, this)
    }
  }

  override fun getName(): String = "ChatTools"

  /**
   * Synchronized so it cannot interleave with speakWithDeviceTts or stop changing pendingSpeak.
   * Any status other than SUCCESS marks init as failed, and the parked request is taken and
   * cleared before speaking so its timeout later finds nothing to reject.
   */
  @Synchronized
  override fun onInit(status: Int) {
    ttsReady = status == TextToSpeech.SUCCESS
    ttsInitFailed = !ttsReady
    if (ttsReady) {
      try {
        tts?.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
      } catch (_: Exception) {
        // Keep the engine's default audio attributes.
      }
    }
    // No request was parked during init.
    val pending = pendingSpeak ?: return
    pendingSpeak = null
    if (ttsReady) {
      performSpeak(pending.text, pending.languageTag, pending.preferredGender, pending.promise)
    } else {
      pending.promise.reject("tts_not_ready", "Text to speech engine is unavailable")
    }
  }

  /**
   * Clears the field first so the listeners' identity checks stop matching, then runs the cancel
   * hook, which resolves a not-yet-settled promise with false. With no player, only the hook runs.
   */
  private fun stopNaturalPlayer() {
    val player = naturalPlayer
    naturalPlayer = null
    cancelNaturalPrepare?.invoke()
    cancelNaturalPrepare = null
    if (player == null) return
    try {
      if (player.isPlaying) player.stop()
    } catch (_: Exception) {
      // Ignore stopping state.
    }
    try {
      player.release()
    } catch (_: Exception) {
      // Ignore release failures.
    }
  }

  /**
   * Runs on the UI queue thread and stops device speech and the previous player first, so only one
   * voice plays. The promise resolves true once playback starts, not when it ends, false if the
   * player is stopped before that, and is rejected on a prepare or start failure. Completion only
   * releases the player.
   */
  private fun playNaturalFile(file: File, promise: Promise) {
    reactContext.runOnUiQueueThread {
      try {
        tts?.stop()
        stopNaturalPlayer()
        val player = MediaPlayer()
        naturalPlayer = player
        // prepare and error callbacks can both fire, or the player can be stopped before either.
        // This flag makes sure the promise is settled only once; a stopped player resolves false.
        var resolved = false
        // Captures this player's own resolved flag; stopNaturalPlayer invokes it.
        cancelNaturalPrepare = {
          if (!resolved) {
            resolved = true
            promise.resolve(false)
          }
        }

        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        player.setDataSource(file.absolutePath)
        player.setOnPreparedListener { mediaPlayer ->
          try {
            mediaPlayer.start()
            if (!resolved) {
              resolved = true
              promise.resolve(true)
            }
          } catch (error: Exception) {
            if (!resolved) {
              resolved = true
              promise.reject("natural_voice_play_failed", error)
            }
          }
        }
        player.setOnCompletionListener { mediaPlayer ->
          if (naturalPlayer === mediaPlayer) naturalPlayer = null
          mediaPlayer.release()
        }
        player.setOnErrorListener { mediaPlayer, _, _ ->
          if (naturalPlayer === mediaPlayer) naturalPlayer = null
          try {
            mediaPlayer.release()
          } catch (_: Exception) {
            // Ignore release failures.
          }
          if (!resolved) {
            resolved = true
            promise.reject("natural_voice_play_failed", "Unable to play natural voice")
          }
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          true
        }
        player.prepareAsync()
      } catch (error: Exception) {
        // Catches synchronous failures such as a bad data source.
        promise.reject("natural_voice_play_failed", error)
      }
    }
  }

  /**
   * Validates the input, plays a cached WAV for the same message and mode if one exists, and
   * otherwise POSTs to the server on a new thread, downloads to a temp file and moves it into the
   * cache before playing. Example: messageId "42" with includeReply false uses
   * dilmila-natural-42-mandatory.wav.
   */
  @ReactMethod
  fun playNaturalVoice(
    apiBaseUrl: String,
    token: String,
    deviceId: String,
    messageId: String,
    includeReply: Boolean,
    promise: Promise,
  ) {
    val authToken = token.trim()
    val safeDeviceId = deviceId.trim()
    val numericMessageId = messageId.toLongOrNull()
    // messageId must parse as a positive Long, so "0", "-3" or "abc" are rejected.
    if (apiBaseUrl.isBlank() || authToken.isBlank() || safeDeviceId.isBlank() || numericMessageId == null || numericMessageId <= 0L) {
      promise.reject("natural_voice_invalid_request", "Natural voice request is incomplete")
      return
    }

    // Incrementing here cancels any earlier download or bundled synthesis that is still running.
    val requestGeneration = naturalVoiceGeneration.incrementAndGet()
    val modeKey = if (includeReply) "full" else "mandatory"
    val outputFile = File(reactContext.cacheDir, "dilmila-natural-$numericMessageId-$modeKey.wav")
    // A file of 128 bytes or less is treated as missing; the same size limit applies to downloads
    // and synthesized files.
    if (outputFile.exists() && outputFile.length() > 128L) {
      // A stop that lands between the increment and this check resolves false instead of playing.
      if (naturalVoiceGeneration.get() == requestGeneration) playNaturalFile(outputFile, promise) else promise.resolve(false)
      return
    }

    Thread {
      var connection: HttpURLConnection? = null
      try {
        // A trailing slash on the base URL is dropped so the path is not doubled.
        connection = (URL("${apiBaseUrl.trimEnd('/')}/api/characters/chat/voice").openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 7000
          readTimeout = 30000
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("Authorization", "Bearer $authToken")
        }
        val payload = JSONObject()
          .put("deviceId", safeDeviceId)
          .put("messageId", numericMessageId)
          .put("includeReply", includeReply)
          .toString()
          .toByteArray(Charsets.UTF_8)
        // Declares the exact body length, so the body is streamed without chunking.
        connection.setFixedLengthStreamingMode(payload.size)
        connection.outputStream.use { output -> output.write(payload) }

        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
          // 401 and 403 map to auth_required, 402 to paid_required and 404 to not_found; every
          // other status, including other 2xx codes, maps to the generic code, and the status
          // number goes into the message.
          val code = when (status) {
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> "natural_voice_auth_required"
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> "natural_voice_paid_required"
            HttpURLConnection.HTTP_NOT_FOUND -> "natural_voice_not_found"
            else -> "natural_voice_failed"
          }
          promise.reject(code, "Natural voice request failed ($status)")
          return@Thread
        }

        // The generation in the name keeps concurrent downloads of the same message apart, and the
        // cache name only appears once a download is complete.
        val tempFile = File(reactContext.cacheDir, "dilmila-natural-$numericMessageId-$requestGeneration.tmp")
        connection.inputStream.use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }
        if (tempFile.length() <= 128L) {
          tempFile.delete()
          promise.reject("natural_voice_empty", "Natural voice response was empty")
          return@Thread
        }
        // Checked after the download, so a newer request or a stop throws the audio away and
        // resolves false.
        if (naturalVoiceGeneration.get() != requestGeneration) {
          tempFile.delete()
          promise.resolve(false)
          return@Thread
        }
        if (outputFile.exists()) outputFile.delete()
        // If the rename fails, the file is copied over and the temp file is then deleted.
        if (!tempFile.renameTo(outputFile)) {
          tempFile.copyTo(outputFile, overwrite = true)
          tempFile.delete()
        }
        playNaturalFile(outputFile, promise)
      } catch (error: Exception) {
        promise.reject("natural_voice_failed", error)
      } finally {
        connection?.disconnect()
      }
    }.start()
  }

  /**
   * Lowercases and trims the names, drops blanks and keeps the first 8. An empty list resolves
   * true at once. A newer call or stop bumps the generation, which ends the running thread within
   * one tone. The promise resolves true whether the sequence finishes or is cancelled.
   */
  @ReactMethod
  fun playSoundCues(names: ReadableArray, promise: Promise) {
    val cues = (0 until names.size()).mapNotNull { index ->
      names.getString(index)?.lowercase(Locale.US)?.trim()
    }.filter { it.isNotEmpty() }.take(8)

    if (cues.isEmpty()) {
      promise.resolve(true)
      return
    }

    val generation = soundCueGeneration.incrementAndGet()
    Thread {
      var generator: ToneGenerator? = null

      // Returns false once the cue sequence has been cancelled.
      fun pulse(type: Int, durationMs: Int, repeats: Int, gapMs: Long): Boolean {
        repeat(repeats) {
          if (soundCueGeneration.get() != generation) {
            generator?.stopTone()
            return false
          }
          generator?.startTone(type, durationMs)
          Thread.sleep(durationMs + gapMs)
        }
        return soundCueGeneration.get() == generation
      }

      try {
        // Created inside the try so a constructor failure rejects the promise; finally stops and
        // releases it in every case.
        generator = ToneGenerator(AudioManager.STREAM_MUSIC, 62)
        for (cue in cues) {
          if (soundCueGeneration.get() != generation) break
          // An unknown cue name plays one short beep rather than being skipped.
          val keepPlaying = when (cue) {
            "knock" -> pulse(ToneGenerator.TONE_PROP_NACK, 95, 2, 75)
            "chuckle" -> pulse(ToneGenerator.TONE_PROP_ACK, 100, 2, 55)
            "laugh" -> pulse(ToneGenerator.TONE_PROP_BEEP2, 90, 3, 45)
            "giggle" -> pulse(ToneGenerator.TONE_PROP_BEEP2, 60, 4, 35)
            "clap" -> pulse(ToneGenerator.TONE_PROP_ACK, 80, 2, 55)
            "gasp" -> pulse(ToneGenerator.TONE_PROP_ACK, 170, 1, 70)
            "sigh" -> pulse(ToneGenerator.TONE_PROP_PROMPT, 320, 1, 70)
            "whisper" -> pulse(ToneGenerator.TONE_PROP_PROMPT, 220, 1, 60)
            "hum" -> pulse(ToneGenerator.TONE_PROP_BEEP, 360, 1, 70)
            "scream" -> pulse(ToneGenerator.TONE_PROP_BEEP2, 480, 1, 90)
            "sob" -> pulse(ToneGenerator.TONE_PROP_NACK, 170, 2, 70)
            "sniff" -> pulse(ToneGenerator.TONE_PROP_NACK, 85, 1, 55)
            else -> pulse(ToneGenerator.TONE_PROP_BEEP, 100, 1, 50)
          }
          if (!keepPlaying) break
        }
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("sound_cue_failed", error)
      } finally {
        try {
          generator?.stopTone()
        } catch (_: Exception) {
          // Ignore stop failures.
        }
        try {
          generator?.release()
        } catch (_: Exception) {
          // Ignore release failures.
        }
      }
    }.start()
  }

  /**
   * Needs a ready engine and stops WAV playback so voices do not overlap. The locales are tried in
   * order: the requested one (en-IN if blank), the device default, en-IN, then US. linkedSetOf
   * drops duplicates but keeps that order, and setLanguage both tests and selects each candidate.
   * Example: on a device with an en-US default, an unsupported "ta-IN" falls through to en-US.
   */
  private fun performSpeak(clean: String, languageTag: String, preferredGender: String, promise: Promise) {
    val activeTts = tts
    if (!ttsReady || activeTts == null) {
      promise.reject("tts_not_ready", "Text to speech is not ready")
      return
    }

    stopNaturalPlayer()
    val requestedLocale = Locale.forLanguageTag(languageTag.ifBlank { "en-IN" })
    val candidates = linkedSetOf(requestedLocale, Locale.getDefault(), Locale.forLanguageTag("en-IN"), Locale.US)
    val locale = candidates.firstOrNull { candidate ->
      val result = activeTts.setLanguage(candidate)
      result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
    } ?: run {
      promise.reject("tts_language_unavailable", "No supported text to speech language is installed")
      return
    }

    // Only voices in the chosen locale's language are considered. The first name hint for the
    // gender wins, then the first offline voice, then any voice. With no voices at all, the engine
    // keeps its current voice.
    val gender = preferredGender.lowercase(Locale.US).trim()
    val availableVoices = activeTts.voices?.filter { it.locale.language.equals(locale.language, ignoreCase = true) }.orEmpty()
    val matchingVoice = availableVoices.firstOrNull { voice ->
      val name = voice.name.lowercase(Locale.US)
      when (gender) {
        "male" -> name.contains("male") || name.contains("masc")
        "female" -> name.contains("female") || name.contains("fem")
        else -> false
      }
    } ?: availableVoices.firstOrNull { !it.isNetworkConnectionRequired } ?: availableVoices.firstOrNull()
    if (matchingVoice != null) activeTts.voice = matchingVoice

    activeTts.setPitch(
      when (gender) {
        "male" -> 0.90f
        "female" -> 1.06f
        else -> 1.0f
      },
    )
    activeTts.setSpeechRate(1.0f)
    try {
      activeTts.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
    } catch (_: Exception) {
      // Keep the engine's default audio attributes.
    }
    // QUEUE_FLUSH drops whatever the engine was saying, and each call gets a unique utterance id.
    // The promise resolves when speech is queued, not when it finishes.
    val result = activeTts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "dilmila-${UUID.randomUUID()}")
    if (result == TextToSpeech.SUCCESS) promise.resolve(true) else promise.reject("tts_failed", "Unable to start voice playback")
  }

  /**
   * Must be called with femaleModelLock held. The first call loads the model from the APK assets,
   * and later calls reuse it.
   */
  private fun getOrCreateFemaleModel(): OfflineTts {
    femaleModel?.let { return it }
    val config = OfflineTtsConfig(
      model = OfflineTtsModelConfig(
        kitten = OfflineTtsKittenModelConfig(
          model = "$femaleModelAssetDir/model.int8.onnx",
          voices = "$femaleModelAssetDir/voices.bin",
          tokens = "$femaleModelAssetDir/tokens.txt",
          dataDir = "$femaleModelAssetDir/espeak-ng-data",
        ),
        numThreads = 2,
      ),
      maxNumSentences = 1,
    )
    val model = OfflineTts(assetManager = reactContext.assets, config = config)
    femaleModel = model
    return model
  }

  /**
   * Synthesizes on a worker thread into a WAV named by generation, and the lock lets only one
   * synthesis run at a time. If the request was cancelled, it deletes the file and resolves false.
   * A usable file is played. If synthesis was empty, too small or threw, even a native Throwable,
   * it falls back to device TTS on the UI queue thread.
   */
  private fun speakBundledFemale(clean: String, languageTag: String, preferredGender: String, promise: Promise) {
    val requestGeneration = naturalVoiceGeneration.incrementAndGet()
    Thread {
      val outputFile = File(reactContext.cacheDir, "dilmila-female-$requestGeneration.wav")
      try {
        var synthesized = false
        synchronized(femaleModelLock) {
          // Checked again inside the lock, so a request that waited behind another synthesis is
          // skipped if it was superseded meanwhile.
          if (naturalVoiceGeneration.get() != requestGeneration) return@synchronized
          val audio = getOrCreateFemaleModel().generate(clean, 3, 1.0f)
          synthesized = audio.samples.isNotEmpty() && audio.save(outputFile.absolutePath)
        }
        // Checked after synthesis too, so a stop during generate discards the result.
        if (naturalVoiceGeneration.get() != requestGeneration) {
          outputFile.delete()
          promise.resolve(false)
        } else if (synthesized && outputFile.exists() && outputFile.length() > 128L) {
          playNaturalFile(outputFile, promise)
        } else {
          outputFile.delete()
          reactContext.runOnUiQueueThread { speakWithDeviceTts(clean, languageTag, preferredGender, promise) }
        }
      } catch (_: Throwable) {
        outputFile.delete()
        if (naturalVoiceGeneration.get() != requestGeneration) {
          promise.resolve(false)
        } else {
          reactContext.runOnUiQueueThread { speakWithDeviceTts(clean, languageTag, preferredGender, promise) }
        }
      }
    }.start()
  }

  /**
   * Rejects blank text. Female requests whose tag starts with "en" ("en", "en-IN", ...) and that
   * have at most 1800 characters go to the bundled model; everything else uses device TTS.
   */
  @ReactMethod
  fun speak(text: String, languageTag: String, preferredGender: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.reject("empty_text", "Nothing to speak")
      return
    }

    if (preferredGender.equals("female", ignoreCase = true) &&
      languageTag.lowercase(Locale.US).startsWith("en") &&
      clean.length <= 1800
    ) {
      speakBundledFemale(clean, languageTag, preferredGender, promise)
      return
    }

    speakWithDeviceTts(clean, languageTag, preferredGender, promise)
  }

  /**
   * Synchronized with onInit and stop. A ready engine speaks at once. Otherwise the request is
   * parked, replacing and resolving false any request parked before it, the engine is rebuilt if
   * it is missing or failed, and a 4 second timeout is scheduled that rejects only if this same
   * request is still parked.
   */
  @Synchronized
  private fun speakWithDeviceTts(text: String, languageTag: String, preferredGender: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.reject("empty_text", "Nothing to speak")
      return
    }
    if (ttsReady && tts != null) {
      performSpeak(clean, languageTag, preferredGender, promise)
      return
    }

    val requestId = ttsRequestGeneration.incrementAndGet()
    pendingSpeak?.promise?.resolve(false)
    pendingSpeak = PendingSpeak(clean, languageTag, preferredGender, promise, requestId)
    if (tts == null || ttsInitFailed) {
      try {
        // The old engine is shut down and the flags reset, so the new engine's onInit alone
        // decides readiness.
        tts?.shutdown()
      } catch (_: Exception) {
        // Ignore shutdown failures.
      }
      ttsReady = false
      ttsInitFailed = false
      tts = createTtsEngine()
    }
    mainHandler.postDelayed({
      // Locks the module instance, the same monitor the @Synchronized methods use.
      synchronized(this@ChatToolsModule) {
        val pending = pendingSpeak
        if (pending != null && pending.requestId == requestId) {
          pendingSpeak = null
          pending.promise.reject("tts_init_timeout", "Text to speech engine did not become ready")
        }
      }
    }, 4_000)
  }

  /**
   * Bumps all three counters so every background thread discards its result, settles any parked
   * request with false, stops device speech and the WAV player, then resolves true.
   */
  @ReactMethod
  @Synchronized
  fun stop(promise: Promise) {
    naturalVoiceGeneration.incrementAndGet()
    soundCueGeneration.incrementAndGet()
    ttsRequestGeneration.incrementAndGet()
    pendingSpeak?.promise?.resolve(false)
    pendingSpeak = null
    tts?.stop()
    stopNaturalPlayer()
    promise.resolve(true)
  }

  /**
   * Opens the TTS data installer if an activity handles it, and general settings otherwise.
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity context.
   */
  @ReactMethod
  fun openTtsSettings(promise: Promise) {
    try {
      val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      val canOpen = intent.resolveActivity(reactContext.packageManager) != null
      if (!canOpen) {
        reactContext.startActivity(Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
      } else {
        reactContext.startActivity(intent)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("tts_settings_failed", error)
    }
  }

  /**
   * Lowercases the text, turns non-letters into spaces and splits it into words. It needs at least
   * 2 words and at least 2 marker hits, with repeats counted. Example: "kya haal hai?" gives kya,
   * haal, hai, which is 2 markers and so true; "main hoon" has only 1 and is false.
   */
  private fun looksLikeRomanHindi(text: String): Boolean {
    val compact = text.lowercase(Locale.US).replace(Regex("[^a-z\\s]"), " ")
    val tokens = compact.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (tokens.size < 2) return false
    val markers = setOf(
      "kya", "kyu", "kyun", "kaise", "kaha", "kahan", "main", "mai", "mein", "tum", "aap", "ho",
      "hai", "hu", "hun", "kar", "kr", "rahe", "rhe", "rahi", "rhi", "raha", "mujhe", "tumhe",
      "nahi", "nhi", "acha", "accha", "theek", "thik", "baithi", "baitha", "bolo", "bata", "batao",
      "kaun", "kab", "mera", "meri", "mere", "tera", "teri", "tere", "tumhara", "yaar",
    )
    return tokens.count { it in markers } >= 2
  }

  /**
   * Equal codes pass the text straight through. Otherwise it downloads the model for the pair if
   * needed, with default conditions, then translates. The translator is closed in every final
   * callback, and exactly one of onSuccess or onFailure is called.
   */
  private fun translateText(
    text: String,
    source: String,
    target: String,
    onSuccess: (String) -> Unit,
    onFailure: (Exception) -> Unit,
  ) {
    if (source == target) {
      onSuccess(text)
      return
    }
    val options = TranslatorOptions.Builder()
      .setSourceLanguage(source)
      .setTargetLanguage(target)
      .build()
    val translator = Translation.getClient(options)
    val conditions = DownloadConditions.Builder().build()
    translator.downloadModelIfNeeded(conditions)
      .addOnSuccessListener {
        translator.translate(text)
          .addOnSuccessListener {
            translator.close()
            onSuccess(it)
          }
          .addOnFailureListener {
            translator.close()
            onFailure(it)
          }
      }
      .addOnFailureListener {
        translator.close()
        onFailure(it)
      }
  }

  /**
   * Turns a user message into English. Blank text gives "". Romanized Hindi is first converted to
   * Devanagari and then translated from hi. Other text goes through identification at a 0.34
   * threshold: en or und is returned unchanged, listed languages are translated, and anything else
   * is rejected. A blank translation falls back to the original text.
   */
  @ReactMethod
  fun prepareUserMessageForTipsy(text: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.resolve("")
      return
    }
    if (looksLikeRomanHindi(clean)) {
      try {
        val devanagari = Transliterator.getInstance("Latin-Devanagari").transliterate(clean).trim()
        translateText(
          devanagari,
          "hi",
          "en",
          { translated -> promise.resolve(translated.trim().ifBlank { clean }) },
          { error -> promise.reject("tipsy_translation_failed", error) },
        )
      } catch (error: Exception) {
        promise.reject("tipsy_translation_failed", error)
      }
      return
    }

    // en is left out because it returns before translation is needed.
    val supported = setOf("hi", "bn", "gu", "kn", "mr", "ta", "te", "ur")
    val identifier = LanguageIdentification.getClient(
      LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.34f).build(),
    )
    identifier.identifyLanguage(clean)
      .addOnSuccessListener { code ->
        identifier.close()
        val language = code.lowercase(Locale.US).trim()
        when {
          language == "en" || language == "und" -> promise.resolve(clean)
          language !in supported -> promise.reject("tipsy_language_unsupported", "Detected language is not supported")
          else -> translateText(
            clean,
            language,
            "en",
            { translated -> promise.resolve(translated.trim().ifBlank { clean }) },
            { error -> promise.reject("tipsy_translation_failed", error) },
          )
        }
      }
      .addOnFailureListener {
        identifier.close()
        promise.reject("tipsy_language_detect_failed", it)
      }
  }

  /**
   * The compound transliterator converts Devanagari to Latin and then strips diacritics to ASCII,
   * and runs of whitespace become single spaces.
   */
  private fun romanizeHindi(text: String): String {
    val roman = Transliterator.getInstance("Devanagari-Latin; Latin-ASCII").transliterate(text)
    return roman.replace(Regex("\\s+"), " ").trim()
  }

  /**
   * A blank translation falls back to the original text, and only the "hi-en" target is romanized.
   */
  private fun resolveTarget(target: String, promise: Promise, clean: String, translated: String) {
    val selected = translated.trim().ifBlank { clean }
    if (target == "hi-en") {
      try {
        promise.resolve(romanizeHindi(selected))
      } catch (error: Exception) {
        promise.reject("normalize_transliteration_failed", error)
      }
    } else {
      promise.resolve(selected)
    }
  }

  /**
   * Converts a reply into the chat language, where "hi-en" means the Hindi model followed by
   * romanization. Example: for "hi-en" with a reply detected as en, the reply is translated en→hi
   * and then romanized. A reply already in the target language skips translation but is still
   * romanized for "hi-en".
   */
  @ReactMethod
  fun normalizeTipsyReply(text: String, targetLanguage: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.resolve("")
      return
    }

    val requested = targetLanguage.lowercase(Locale.US).trim()
    val supported = setOf("en", "hi", "bn", "gu", "kn", "mr", "ta", "te", "ur")
    val targetModel = if (requested == "hi-en") "hi" else requested
    if (targetModel !in supported) {
      promise.reject("normalize_language_unavailable", "Selected chat language is not supported")
      return
    }

    val identifier = LanguageIdentification.getClient(
      LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.3f).build(),
    )
    identifier.identifyLanguage(clean)
      .addOnSuccessListener { code ->
        identifier.close()
        val detected = code.lowercase(Locale.US).trim()
        if (detected == targetModel) {
          resolveTarget(requested, promise, clean, clean)
          return@addOnSuccessListener
        }
        // An undetermined reply with an English target is returned as it is.
        if (detected == "und" && targetModel == "en") {
          promise.resolve(clean)
          return@addOnSuccessListener
        }
        // Undetermined replies are treated as English.
        val source = if (detected == "und") "en" else detected
        if (source !in supported) {
          promise.reject("normalize_source_language_unavailable", "Reply language is not supported")
          return@addOnSuccessListener
        }
        translateText(
          clean,
          source,
          targetModel,
          { translated -> resolveTarget(requested, promise, clean, translated) },
          { error -> promise.reject("normalize_translation_failed", error) },
        )
      }
      .addOnFailureListener {
        identifier.close()
        promise.reject("normalize_language_detect_failed", it)
      }
  }

  /**
   * Uses the same chain as romanizeHindi, but a transliteration error rejects the promise instead
   * of throwing.
   */
  @ReactMethod
  fun transliterateHindi(text: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.resolve("")
      return
    }
    try {
      val result = Transliterator.getInstance("Devanagari-Latin; Latin-ASCII")
        .transliterate(clean)
        .replace(Regex("\\s+"), " ")
        .trim()
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("transliteration_failed", error)
    }
  }

  /**
   * Same-language requests return the trimmed text. Both codes must be in the list. Separate codes
   * for model download failure and translation failure let the JavaScript side tell them apart.
   */
  @ReactMethod
  fun translate(text: String, sourceLanguage: String, targetLanguage: String, promise: Promise) {
    val clean = text.trim()
    if (clean.isEmpty()) {
      promise.resolve("")
      return
    }

    val source = sourceLanguage.lowercase(Locale.US).trim()
    val target = targetLanguage.lowercase(Locale.US).trim()
    if (source == target) {
      promise.resolve(clean)
      return
    }

    val supported = setOf("en", "hi", "bn", "gu", "kn", "mr", "ta", "te", "ur")
    if (source !in supported || target !in supported) {
      promise.reject("translate_language_unavailable", "Translation language is not supported")
      return
    }

    val options = TranslatorOptions.Builder()
      .setSourceLanguage(source)
      .setTargetLanguage(target)
      .build()
    val translator = Translation.getClient(options)
    val conditions = DownloadConditions.Builder().build()

    translator.downloadModelIfNeeded(conditions)
      .addOnSuccessListener {
        translator.translate(clean)
          .addOnSuccessListener { translated ->
            translator.close()
            promise.resolve(translated)
          }
          .addOnFailureListener { error ->
            translator.close()
            promise.reject("translate_failed", error)
          }
      }
      .addOnFailureListener { error ->
        translator.close()
        promise.reject("translate_model_failed", error)
      }
  }

  /**
   * Bumping the generation makes any in-flight download or synthesis discard its result. The model
   * is released under the lock, which waits for a running synthesis to finish. With tts set to
   * null, a later device speak builds a new engine.
   */
  override fun invalidate() {
    naturalVoiceGeneration.incrementAndGet()
    synchronized(femaleModelLock) {
      try {
        femaleModel?.release()
      } catch (_: Throwable) {
        // Ignore release failures.
      }
      femaleModel = null
    }
    stopNaturalPlayer()
    tts?.shutdown()
    tts = null
    super.invalidate()
  }
}
