// Stand-in for React Native's bridge types that the native modules use (NativeModule, ReactMethod,
// ReactApplicationContext, ReactContextBaseJavaModule, Promise, ReadableArray, Arguments with WritableMap and
// WritableArray). The real bridge marshals through native code that loads only on a phone; here maps and
// arrays are plain collections that the caller reads back.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
  var currentActivity: Activity? = null

  fun runOnUiQueueThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() = Unit
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReadableArray(val values: MutableList<Any?> = mutableListOf()) {
  fun size(): Int = values.size

  fun getString(index: Int): String? = values[index] as String?
}

class WritableArray : ReadableArray() {
  fun pushString(value: String?) {
    values.add(value)
  }

  fun pushMap(value: WritableMap?) {
    values.add(value)
  }
}

/**
 * Unlike React Native's WritableMap, this one has no getters, so callers read the values map
 * directly.
 */
class WritableMap {
  val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }
}

object Arguments {
  fun createMap() = WritableMap()

  fun createArray() = WritableArray()
}
