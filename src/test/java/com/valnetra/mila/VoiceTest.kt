/*
 * Checks ChatTools' voice methods: speak through a bundled voice file or the device speech engine,
 * playNaturalVoice downloading from a local HTTP server and caching the file, sound cue tones,
 * stop, and opening the speech settings. Each test instance runs its own server, which records
 * each request's Authorization header and JSON body and answers with the status and body the test
 * has set.
 */
package com.valnetra.mila

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.ToneGenerator
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  /**
   * Port 0 lets the system choose a free port, which api reads back from the bound address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val requests = mutableListOf<Pair<String?, JSONObject>>()
  /**
   * The handler reads status and body on every request, so a test can change them between calls.
   */
  private var status = 200
  private var body = ByteArray(2048) { it.toByte() }

  init {
    server.createContext("/api/characters/chat/voice") { exchange ->
      requests.add(exchange.requestHeaders.getFirst("Authorization") to JSONObject(exchange.requestBody.readBytes().decodeToString()))
      exchange.sendResponseHeaders(status, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
  }

  @After
  fun stopServer() = server.stop(0)

  private val api = "http://127.0.0.1:${server.address.port}"

  private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  @Test
  fun speakFemaleEnglishPlaysTheBundledVoice() {
    val phone = Phone.boot()
    assertEquals(true, phone.call("ChatTools", "speak", "Hello there", "en-IN", "female").value)
    // Female English bypasses the device engine: one RIFF (WAV) file is written to the cache, and
    // it is the only source played.
    val file = phone.app.cacheDir.listFiles { it -> it.name.startsWith("dilmila-female-") }!!.single()
    assertEquals(listOf(DataSource.toDataSource(file.absolutePath)), phone.played)
    assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())
  }

  @Test
  fun speakOtherwiseUsesTheDeviceEngineWithAnAcceptedLocaleAndVoice() {
    val phone = Phone.boot()
    ShadowTextToSpeech.addVoice(Voice("en-in-x-male-local", Locale("en", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    assertEquals(true, phone.call("ChatTools", "speak", "Namaste", "hi-IN", "male").value)
    assertEquals("Namaste", engine().lastSpokenText)
    // hi-IN with a male voice ends on the engine with US English, the only language available, and
    // the en-IN male voice added above.
    assertEquals(Locale.US, engine().currentLanguage)
    assertEquals("en-in-x-male-local", engine().currentVoice.name)
  }

  @Test
  fun speakRejectsEmptyTextAndMissingLanguagesAndWaitsForTheEngine() {
    // Resetting the shadow before start removes every available language, so even a valid request
    // is rejected.
    assertEquals("tts_language_unavailable", Phone.boot { ShadowTextToSpeech.reset() }.call("ChatTools", "speak", "Hi", "hi-IN", "male").code)
    val phone = Phone.boot(engineReady = false)
    // Blank text is rejected at once, even though the engine is not ready yet.
    assertEquals("empty_text", phone.call("ChatTools", "speak", "  ", "en-IN", "male").code)
    // A real request waits for the engine instead of failing, and it speaks once init reports
    // success.
    val waiting = phone.callAsync("ChatTools", "speak", "Later", "en-US", "male")
    phone.speechEngineReady()
    assertEquals(true, waiting.await().value)
    assertEquals("Later", engine().lastSpokenText)
  }

  @Test
  fun playNaturalVoiceDownloadsCachesAndPlays() {
    val phone = Phone.boot()
    // The token is trimmed and messageId "42" is sent as the number 42; the second identical call
    // is served from the cached file, so the server sees one request and the file plays twice.
    val call = arrayOf(api, " tok ", "device-1", "42", true)
    assertEquals(true, phone.call("ChatTools", "playNaturalVoice", *call).value)
    assertEquals(true, phone.call("ChatTools", "playNaturalVoice", *call).value)
    val (auth, payload) = requests.single()
    assertEquals("Bearer tok", auth)
    assertEquals("""{"deviceId":"device-1","messageId":42,"includeReply":true}""", payload.toString())
    val cached = DataSource.toDataSource(File(phone.app.cacheDir, "dilmila-natural-42-full.wav").absolutePath)
    assertEquals(listOf(cached, cached), phone.played)
  }

  @Test
  fun playNaturalVoiceGivesEachFailureItsCode() {
    val phone = Phone.boot()
    // Each call uses a new message id, 1 to 5, so no cached file can answer it; 401 and 403 both
    // give natural_voice_auth_required.
    val codes = listOf(401, 403, 402, 404, 500).mapIndexed { index, code ->
      status = code
      phone.call("ChatTools", "playNaturalVoice", api, "tok", "device-1", "${index + 1}", false).code
    }
    assertEquals(
      listOf("natural_voice_auth_required", "natural_voice_auth_required", "natural_voice_paid_required", "natural_voice_not_found", "natural_voice_failed"),
      codes,
    )
    status = 200
    // With status 200, a 128-byte body of zeros is answered natural_voice_empty.
    body = ByteArray(128)
    assertEquals("natural_voice_empty", phone.call("ChatTools", "playNaturalVoice", api, "tok", "device-1", "9", false).code)
    // A blank token or message id 0 is refused as an invalid request.
    assertEquals("natural_voice_invalid_request", phone.call("ChatTools", "playNaturalVoice", api, " ", "device-1", "9", false).code)
    assertEquals("natural_voice_invalid_request", phone.call("ChatTools", "playNaturalVoice", api, "tok", "device-1", "0", false).code)
  }

  @Test
  fun playSoundCuesPlaysTheNamedTones() {
    val phone = Phone.boot()
    assertEquals(true, phone.call("ChatTools", "playSoundCues", listOf<String>()).value)
    // Names match without case and a blank name is skipped; in order, Laugh plays three BEEP2
    // tones and knock plays two NACK tones.
    assertEquals(true, phone.call("ChatTools", "playSoundCues", listOf("Laugh", " ", "knock")).value)
    val beep2 = ToneGenerator.TONE_PROP_BEEP2
    val nack = ToneGenerator.TONE_PROP_NACK
    assertEquals(listOf(beep2, beep2, beep2, nack, nack), ShadowToneGenerator.getPlayedTones().map { it.type() })
  }

  @Test
  fun stopResolvesAWaitingSpeakRequestAndAPreparingVoiceFalse() {
    val phone = Phone.boot(engineReady = false)
    val waiting = phone.callAsync("ChatTools", "speak", "Later", "en-US", "male")
    // The file is cached ahead, so playNaturalVoice makes no request.
    File(phone.app.cacheDir, "dilmila-natural-7-full.wav").writeBytes(body)
    // A negative preparation delay means the player never finishes preparing, so the voice call
    // stays open.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, -1) }
    val preparing = phone.callAsync("ChatTools", "playNaturalVoice", api, "tok", "device-1", "7", true)
    shadowOf(Looper.getMainLooper()).idle()
    // stop resolves both open calls false instead of leaving them pending.
    assertEquals(true, phone.call("ChatTools", "stop").value)
    assertEquals(false, waiting.await().value)
    assertEquals(false, preparing.await().value)
  }

  @Test
  fun openTtsSettingsOpensTheVoiceDataScreenElseTheSettings() {
    val phone = Phone.boot()
    assertEquals(true, phone.call("ChatTools", "openTtsSettings").value)
    // When no app handles the voice-data install intent, it falls back to the general settings
    // screen.
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(phone.app).nextStartedActivity.action)

    val install = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
    val voiceData = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.tts"; name = "InstallVoiceData" } }
    // Registering a handler makes the install intent resolvable, so it becomes the one started.
    shadowOf(phone.app.packageManager).addResolveInfoForIntent(install, voiceData)
    assertEquals(true, phone.call("ChatTools", "openTtsSettings").value)
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(phone.app).nextStartedActivity.action)
  }
}
