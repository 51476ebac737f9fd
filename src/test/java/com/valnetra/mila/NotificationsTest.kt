/*
 * Checks SystemTools' notification methods against Robolectric's NotificationManager and
 * application shadows: creating the channel, the POST_NOTIFICATIONS check, posting a notification
 * that deep-links into MainActivity, and opening the app's notification settings. The permission
 * starts denied in each test and is granted only through allow.
 */
package com.valnetra.mila

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  private val phone = Phone.boot()
  private val manager = phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Grants the runtime permission on the application shadow; without it canNotify and
   * showNotification answer false.
   */
  private fun allow() = shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  @Test
  fun ensureNotificationChannelCreatesTheChannelOnce() {
    assertEquals(true, phone.call("SystemTools", "ensureNotificationChannel").value)
    val channel = manager.getNotificationChannel("dilmila_messages_v2")
    assertEquals("Messages & updates", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertEquals(Notification.VISIBILITY_PRIVATE, channel.lockscreenVisibility)
    assertTrue(channel.shouldVibrate())

    // After the existing channel is renamed, calling ensure again keeps "Renamed", so the method
    // leaves an existing channel as it is instead of recreating it.
    manager.createNotificationChannel(NotificationChannel("dilmila_messages_v2", "Renamed", NotificationManager.IMPORTANCE_HIGH))
    assertEquals(true, phone.call("SystemTools", "ensureNotificationChannel").value)
    assertEquals("Renamed", manager.getNotificationChannel("dilmila_messages_v2").name)
  }

  @Test
  fun canNotifyFollowsThePermission() {
    assertEquals(false, phone.call("SystemTools", "canNotify").value)
    allow()
    assertEquals(true, phone.call("SystemTools", "canNotify").value)
  }

  @Test
  fun showNotificationPostsOneOpeningMainActivityByDeepLink() {
    allow()
    assertEquals(true, phone.call("SystemTools", "showNotification", 7, "Hi", "Old").value)
    // Posting twice with id 7 replaces the first notification, so exactly one remains, and its
    // text is trimmed.
    assertEquals(true, phone.call("SystemTools", "showNotification", 7, "Hi", " A new match ").value)
    val notification = shadowOf(manager).allNotifications.single()
    assertEquals("dilmila_messages_v2", notification.channelId)
    assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("A new match", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // The body is also set as the big text, so the expanded view shows the same trimmed message.
    assertEquals("A new match", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
    // The content intent is a PendingIntent; its shadow hands back the Intent it wraps.
    val intent = shadowOf(notification.contentIntent).savedIntent
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The notification id travels in the deep link's query, so id 7 gives id=7.
    assertEquals("dilmila://notification?id=7", intent.dataString)
    assertEquals(MainActivity::class.java.name, intent.component?.className)
  }

  @Test
  fun showNotificationFallsBackOnABlankTitleAndPostsNothingWhenNotAllowed() {
    // Without the permission the call resolves false instead of rejecting, and nothing is posted.
    assertEquals(false, phone.call("SystemTools", "showNotification", 1, "Hi", "Blocked").value)
    assertEquals(0, shadowOf(manager).allNotifications.size)
    allow()
    // A blank title falls back to the app name.
    assertEquals(true, phone.call("SystemTools", "showNotification", 2, "  ", "Hello").value)
    val title = shadowOf(manager).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE)
    assertEquals("DilMila", title.toString())
  }

  @Test
  fun openNotificationSettingsOpensTheAppsNotificationScreen() {
    assertEquals(true, phone.call("SystemTools", "openNotificationSettings").value)
    val intent = shadowOf(phone.app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
    // The settings screen opens for this app's own package.
    assertEquals("com.valnetra.mila", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }
}
