/*
 * Builds the React host lazily from the autolinked packages plus ChatToolsPackage, and sets up
 * push messaging before React Native loads.
 */
package com.valnetra.mila

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(ChatToolsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // OneSignalManager ignores repeat calls, so only the first initialisation in a process takes
    // effect.
    OneSignalManager.initialize(this)
    loadReactNative(this)
  }
}
