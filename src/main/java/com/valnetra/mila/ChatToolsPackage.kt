/*
 * Registers the app's native modules with React Native so JavaScript can call them; no custom
 * views are added, so the view manager list stays empty.
 */
package com.valnetra.mila

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ChatToolsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // A new instance of each module is built against the given context on every call.
    return listOf(
      ChatToolsModule(reactContext),
      SystemToolsModule(reactContext),
      FirebaseAuthModule(reactContext),
      PlayBillingModule(reactContext),
      PaymentQrModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
