/*
 * Exposes a bridge module with no callable methods; React Native finds it only by the name getName
 * returns.
 */
package com.valnetra.mila

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registers the PaymentQr native module with React Native; it has no methods yet. */
class PaymentQrModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PaymentQr"
}
