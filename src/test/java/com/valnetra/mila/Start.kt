/*
 * Plays the JavaScript side for the tests and for a command-line run. Phone.boot clears the
 * libraries' shared state, starts MainApplication and MainActivity under Robolectric and readies
 * the speech engine. call and callAsync then find a module's @ReactMethod by reflection, turn
 * JSON-like arguments into bridge values and pass a RecordingPromise last. await drives the main
 * looper until that promise settles, and Settled prints the outcome as JSON; boot must come first,
 * since the modules come from the started app's React host.
 */
package com.valnetra.mila

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.android.billingclient.api.PlayBillingStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.appupdate.PlayStoreUpdates
import com.onesignal.OneSignal
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * Does the JavaScript side's part: starts MainApplication and MainActivity, calls one @ReactMethod of a
 * module found by its registered name (-Dcall=Module.method -Dargs='<JSON array>'), waits for the promise
 * and prints `resolved: <JSON>` or `rejected: <code>: <message>`. Without a call it prints the modules.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val phone = Phone.boot()
    // A missing property reads as blank, so a bare run only lists the modules.
    val call = System.getProperty("call").orEmpty()
    if (call.isBlank()) {
      println("modules: " + phone.app.reactHost.nativeModules.joinToString(", ") { it.getName() })
      return
    }
    // limit = 2 keeps any further dots in the method part; a value with no dot has no second part
    // and fails here.
    val (module, method) = call.split(".", limit = 2)
    // A blank or missing args property becomes an empty array.
    val args = JSONArray(System.getProperty("args")?.ifBlank { null } ?: "[]")
    println(phone.call(module, method, *Array(args.length()) { args.get(it) }))
  }
}

/** What settles a promise: resolved with a value, or rejected with a code and message. */
class Settled(val resolved: Boolean, val value: Any?, val code: String?, val message: String?) {
  override fun toString() = if (resolved) "resolved: ${toJson(value)}" else "rejected: $code: $message"

  companion object {
    /**
     * A string is quoted and escaped, so hi prints as "hi", while other values print through
     * org.json, so true prints true and null prints null.
     */
    fun toJson(value: Any?): String = if (value is String) JSONObject.quote(value) else jsonValue(value).toString()

    /**
     * null becomes JSONObject.NULL because org.json drops a key that is put with a Java null; maps
     * and arrays are converted item by item, so nesting is kept.
     */
    private fun jsonValue(value: Any?): Any = when (value) {
      null -> JSONObject.NULL
      is WritableMap -> JSONObject().apply { value.values.forEach { (key, item) -> put(key, jsonValue(item)) } }
      is ReadableArray -> JSONArray(value.values.map(::jsonValue))
      else -> value
    }
  }
}

/** The phone: the app and its main screen started, as Android starts them, with a device speech engine. */
class Phone private constructor(val app: MainApplication, val activity: ActivityController<MainActivity>) {
  /** The audio files handed to the media player. */
  val played = mutableListOf<DataSource>()

  /** The device speech engine finishes its start-up. */
  fun speechEngineReady() {
    // Takes the last TextToSpeech the app created and fires its init listener with SUCCESS, so it
    // must run after the app has made its engine.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
  }

  /** Calls a module's @ReactMethod with JSON-like arguments as the JavaScript side does, and waits. */
  fun call(module: String, method: String, vararg args: Any?): Settled = callAsync(module, method, *args).await()

  /** Calls a module's @ReactMethod and hands back its promise without waiting. */
  fun callAsync(module: String, method: String, vararg args: Any?): RecordingPromise {
    val target = app.reactHost.findModule(module) ?: error("No module $module")
    // Overloads are not told apart: the first public method with this name and @ReactMethod is
    // used, and if there is none this throws NoSuchElementException.
    val function = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = RecordingPromise()
    // The last parameter is the Promise, so only the others take arguments, matched by position;
    // extra arguments are ignored and too few throw. JSON null becomes null, arrays become
    // ReadableArray, and a number becomes an Int for an int parameter and a Double otherwise, so 7
    // stays 7 or becomes 7.0.
    val values = function.parameterTypes.dropLast(1).mapIndexed { index, type ->
      when (val arg = args[index]) {
        JSONObject.NULL -> null
        is JSONArray -> ReadableArray(MutableList(arg.length()) { arg.get(it).takeUnless { v -> v == JSONObject.NULL } })
        is List<*> -> ReadableArray(arg.toMutableList())
        is Number -> if (type == Int::class.javaPrimitiveType) arg.toInt() else arg.toDouble()
        else -> arg
      }
    }
    // The module runs on this thread and may settle the promise at once, or later from the looper
    // or another thread.
    function.invoke(target, *values.toTypedArray(), promise)
    return promise
  }

  class RecordingPromise : Promise {
    /**
     * Volatile because a module may settle from a background thread while await reads on the test
     * thread.
     */
    @Volatile private var settled: Settled? = null

    override fun resolve(value: Any?) = settle(Settled(true, value, null, null))

    override fun reject(code: String, message: String?) = settle(Settled(false, null, code, message))

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(Settled(false, null, code, message))

    private fun settle(result: Settled) {
      // Only the first settlement counts, so a late resolve after stop has resolved false is
      // ignored.
      if (settled == null) settled = result
    }

    /**
     * Each round idles the main looper so posted work runs, checks for a result, then sleeps 5 ms
     * so background threads such as a download can progress; after 15 seconds it fails with
     * IllegalStateException.
     */
    fun await(): Settled {
      val deadline = System.currentTimeMillis() + 15_000
      while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        settled?.let { return it }
        Thread.sleep(5)
      }
      error("The promise did not settle")
    }
  }

  companion object {
    /**
     * Starts the app as a new process does. Robolectric runs every test in one JVM, so the stand-ins' stores
     * are first cleared to what a fresh phone finds. [beforeStart] runs just before MainActivity starts, and
     * the speech engine is ready unless told.
     */
    fun boot(engineReady: Boolean = true, beforeStart: () -> Unit = {}): Phone {
      PlayStoreUpdates.reset()
      PlayBillingStore.reset()
      CredentialProviderPlayServicesImpl.accounts.clear()
      // Logging out clears any external id an earlier test left in the library.
      OneSignal.logout()
      // The framework's credential service never answers under Robolectric: the app's provider does.
      ShadowServiceManager.setServiceAvailability("credential", false)
      // The engine reports US English as available and offers one high-quality local en-US voice;
      // a beforeStart that resets the shadow removes both.
      ShadowTextToSpeech.addLanguageAvailability(Locale.US)
      ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
      val app = RuntimeEnvironment.getApplication() as MainApplication
      beforeStart()
      // setup() takes MainActivity through create, start and resume, so start-up work such as the
      // update check runs here.
      val phone = Phone(app, Robolectric.buildActivity(MainActivity::class.java).setup())
      // Set after the phone exists so that every source can be recorded in played; each source
      // reports a length of 1000 ms and prepares with no delay.
      ShadowMediaPlayer.setMediaInfoProvider { source ->
        phone.played.add(source)
        ShadowMediaPlayer.MediaInfo(1000, 0)
      }
      if (engineReady) phone.speechEngineReady()
      shadowOf(Looper.getMainLooper()).idle()
      return phone
    }
  }
}
