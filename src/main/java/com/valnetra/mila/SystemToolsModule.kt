/*
 * Exposes notification, push-subscription, Play Store update and settings helpers to JavaScript as
 * a React Native native module. Every exported method reports its outcome through the Promise it
 * receives, and most reject with a method-specific error code when an exception is thrown. The
 * OneSignal methods delegate to OneSignalManager. showNotification and ensureNotificationChannel
 * share ensureChannelInternal to create the notification channel. canNotify and showNotification
 * apply the same test: the runtime permission must be granted and the user must not have turned
 * notifications off.
 */
package com.valnetra.mila

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

class SystemToolsModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript reaches these methods through the module registered under this name.
   */
  override fun getName(): String = "SystemTools"

  @ReactMethod
  fun oneSignalLogin(externalId: String, promise: Promise) {
    // Input that is only whitespace counts as missing, so "  " trims to "" and is rejected before
    // OneSignalManager is called.
    val cleanExternalId = externalId.trim()
    if (cleanExternalId.isEmpty()) {
      promise.reject("onesignal_external_id_required", "OneSignal external ID is required")
      return
    }

    try {
      OneSignalManager.login(cleanExternalId)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("onesignal_login_failed", error)
    }
  }

  @ReactMethod
  fun oneSignalOptIn(promise: Promise) {
    try {
      OneSignalManager.optIn()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("onesignal_optin_failed", error)
    }
  }

  @ReactMethod
  fun oneSignalLogout(promise: Promise) {
    try {
      OneSignalManager.logout()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("onesignal_logout_failed", error)
    }
  }

  @ReactMethod
  fun oneSignalStatus(promise: Promise) {
    try {
      // The map is filled with the current values read from OneSignalManager when this call runs,
      // so each call gives a fresh snapshot.
      val data = Arguments.createMap()
      data.putString("appId", OneSignalManager.APP_ID)
      data.putString("subscriptionId", OneSignalManager.subscriptionId())
      data.putString("pushToken", OneSignalManager.pushToken())
      data.putBoolean("optedIn", OneSignalManager.optedIn())
      data.putBoolean("permission", OneSignalManager.permissionGranted())
      promise.resolve(data)
    } catch (error: Exception) {
      promise.reject("onesignal_status_failed", error)
    }
  }

  @ReactMethod
  fun oneSignalRequestPermission(promise: Promise) {
    try {
      OneSignalManager.requestPermission()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("onesignal_permission_failed", error)
    }
  }

  @ReactMethod
  fun ensureNotificationChannel(promise: Promise) {
    try {
      // Safe to call repeatedly, because ensureChannelInternal returns early once the channel
      // exists.
      ensureChannelInternal()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("notification_channel_failed", error)
    }
  }

  @ReactMethod
  fun canNotify(promise: Promise) {
    try {
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Both checks are needed: the permission covers API 33 and later, and
      // areNotificationsEnabled covers the user's own switch for the app.
      promise.resolve(hasNotificationPermission() && manager.areNotificationsEnabled())
    } catch (error: Exception) {
      promise.reject("notification_status_failed", error)
    }
  }

  @ReactMethod
  fun showNotification(id: Int, title: String, message: String, promise: Promise) {
    try {
      ensureChannelInternal()
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

      // A blocked notification resolves false rather than rejecting, so JavaScript can tell "not
      // allowed" apart from a real failure.
      if (!hasNotificationPermission() || !manager.areNotificationsEnabled()) {
        promise.resolve(false)
        return
      }

      // Tapping the notification opens MainActivity through the app's deep link
      val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("dilmila://notification?id=$id"))
      // Setting the class makes the intent explicit, so it is delivered only to MainActivity while
      // keeping the deep-link URI as its data.
      deepLinkIntent.setClass(reactContext, MainActivity::class.java)
      deepLinkIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP
      )

      // The notification id doubles as the request code, so each id gets its own PendingIntent.
      // FLAG_UPDATE_CURRENT refreshes an existing one for a reused id, and FLAG_IMMUTABLE is
      // required when targeting API 31 and later.
      val pendingIntent = PendingIntent.getActivity(
        reactContext,
        id,
        deepLinkIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      // A blank title such as "   " falls back to "DilMila". An empty message is still posted
      // as-is.
      val cleanTitle = title.trim().ifBlank { "DilMila" }
      val cleanMessage = message.trim()

      // BigTextStyle lets long messages expand beyond one line. setOnlyAlertOnce keeps a re-post
      // under the same id from sounding again.
      val notification = NotificationCompat.Builder(reactContext, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(cleanTitle)
        .setContentText(cleanMessage)
        .setStyle(NotificationCompat.BigTextStyle().bigText(cleanMessage))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pendingIntent)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setSubText("DilMila")
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setGroup("dilmila_updates")
        .build()

      // Posting again with the same id replaces the earlier notification instead of adding a
      // second one.
      NotificationManagerCompat.from(reactContext).notify(id, notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("notification_show_failed", error)
    }
  }

  @ReactMethod
  fun checkPlayStoreUpdate(promise: Promise) {
    try {
      val manager = AppUpdateManagerFactory.create(reactContext)
      // The lookup is asynchronous, so the promise is settled later in one of the listeners, not
      // before this method returns.
      manager.appUpdateInfo
        .addOnSuccessListener { info ->
          try {
            val availableVersionCode = info.availableVersionCode()
            val updateAvailability = info.updateAvailability()
            val data = Arguments.createMap()
            // Only UPDATE_AVAILABLE counts as available. Other states, such as an update already
            // in progress, show up only in the raw updateAvailability number.
            data.putBoolean("available", updateAvailability == UpdateAvailability.UPDATE_AVAILABLE)
            data.putInt("availableVersionCode", availableVersionCode)
            data.putInt("updateAvailability", updateAvailability)
            data.putInt("updatePriority", info.updatePriority())
            // The staleness key is left out entirely when the value is null, so JavaScript must
            // treat it as optional.
            info.clientVersionStalenessDays()?.let { data.putInt("stalenessDays", it) }
            promise.resolve(data)
          } catch (error: Exception) {
            promise.reject("play_update_info_failed", error)
          }
        }
        .addOnFailureListener { error ->
          promise.reject("play_update_check_failed", error)
        }
    } catch (error: Exception) {
      promise.reject("play_update_check_failed", error)
    }
  }

  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
    try {
      // Versions before O have no per-app notification settings screen, so the app's details page
      // is opened instead.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
          putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
        }
      } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.parse("package:" + reactContext.packageName)
        }
      }

      // NEW_TASK is needed because the activity is started from the application context rather
      // than from an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("notification_settings_failed", error)
    }
  }

  private fun ensureChannelInternal() {
    // Notification channels exist only from API 26, and older versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val manager =
      reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // An existing channel is left untouched, so any importance or sound the user changed on it is
    // kept.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return

    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = CHANNEL_DESCRIPTION
      enableVibration(true)
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }

    manager.createNotificationChannel(channel)
  }

  private fun hasNotificationPermission(): Boolean {
    // Below API 33 there is no POST_NOTIFICATIONS runtime permission to check, so only the user's
    // notification switch gates posting.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true

    return reactContext.checkSelfPermission(
      Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
  }

  companion object {
    /**
     * This id must match the one passed to NotificationCompat.Builder. Using a different value
     * would create a separate channel alongside the old one.
     */
    private const val CHANNEL_ID = "dilmila_messages_v2"
    private const val CHANNEL_NAME = "Messages & updates"
    private const val CHANNEL_DESCRIPTION = "Messages, matches, payments and important DilMila updates"
  }
}
