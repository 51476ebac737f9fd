// Stand-in for React Native's application host (ReactApplication, ReactHost, ReactPackage, PackageList,
// ReactNativeApplicationEntryPoint). React Native's bridge and start-up need native libraries that load only
// on a phone; this host makes one ReactApplicationContext for the application, creates each package's
// native modules, finds a module by its name and knows the current activity. No JavaScript runs here.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** React Native's autolinked packages: none are in this repository. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf()
}

object ReactNativeApplicationEntryPoint {
  /** React Native's native start-up: there is no native library to load here. */
  fun loadReactNative(context: Context) = Unit
}

class ReactHost(context: Context, private val packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(context)

  /**
   * Modules are made on first use by start or findModule and kept for the host's life; this host
   * has no destroy, so invalidate is never called on them.
   */
  val nativeModules: List<NativeModule> by lazy {
    packages.flatMap { it.createNativeModules(currentReactContext) }
  }

  /** Starts the host for the app's main component: its native modules are created once. */
  fun start() {
    nativeModules
  }

  fun findModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

  fun onHostResume(activity: Activity) {
    currentReactContext.currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    if (currentReactContext.currentActivity === activity) currentReactContext.currentActivity = null
  }
}
