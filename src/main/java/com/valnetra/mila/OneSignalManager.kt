/*
 * Wraps the OneSignal SDK in one process-wide object: initialisation runs at most once, login
 * ignores blank IDs, and the getters turn missing subscription data into empty strings.
 */
package com.valnetra.mila

import android.app.Application
import com.onesignal.OneSignal
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object OneSignalManager {
  const val APP_ID = "YOUR_ONESIGNAL_APP_ID"
  private val initialized = AtomicBoolean(false)

  fun initialize(application: Application) {
    // compareAndSet lets only the first caller through, even when callers race across threads.
    if (!initialized.compareAndSet(false, true)) return

    OneSignal.initWithContext(application, APP_ID)
  }

  fun login(externalId: String) {
    // Trimming first means an ID of only spaces counts as empty and never reaches OneSignal.
    val userId = externalId.trim()
    if (userId.isNotEmpty()) {
      OneSignal.login(userId)
    }
  }

  fun logout() {
    OneSignal.logout()
  }

  fun optIn() {
    OneSignal.User.pushSubscription.optIn()
  }

  fun requestPermission() {
    // Runs in a new IO coroutine that nothing keeps or waits on, so this returns before the user
    // answers the prompt.
    CoroutineScope(Dispatchers.IO).launch {
      OneSignal.Notifications.requestPermission(true)
    }
  }

  fun subscriptionId(): String {
    return OneSignal.User.pushSubscription.id ?: ""
  }

  fun pushToken(): String {
    return OneSignal.User.pushSubscription.token ?: ""
  }

  fun optedIn(): Boolean {
    return OneSignal.User.pushSubscription.optedIn
  }

  fun permissionGranted(): Boolean {
    return OneSignal.Notifications.permission
  }
}
