// Stand-in for the OneSignal push SDK, whose clients of OneSignal's servers and of Firebase Cloud Messaging
// cannot reach them from this machine. It keeps on the device what the SDK keeps there (the app id, the
// external id after login, the opted-in state); permission is Android's own answer. The subscription id and
// push token are issued by the push service, so without it they stay null.
package com.onesignal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat

object OneSignal {
  private var context: Context? = null
  var appId: String? = null
    private set
  var externalId: String? = null
    private set

  val User = UserManager()
  val Notifications = NotificationsManager()

  fun initWithContext(context: Context, appId: String) {
    this.context = context.applicationContext
    this.appId = appId
  }

  fun login(externalId: String) {
    this.externalId = externalId
  }

  fun logout() {
    externalId = null
  }

  class UserManager internal constructor() {
    val pushSubscription = PushSubscription()
  }

  class PushSubscription internal constructor() {
    /**
     * Never set in this stub, while the real SDK fills these in once the push service registers
     * the device.
     */
    val id: String? = null
    val token: String? = null
    var optedIn = false
      private set

    fun optIn() {
      optedIn = true
    }
  }

  class NotificationsManager internal constructor() {
    val permission: Boolean
      get() {
        val app = context ?: return false
        return app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
          NotificationManagerCompat.from(app).areNotificationsEnabled()
      }

    /** No prompt can be shown here: the answer is Android's own. */
    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = permission
  }
}
