/*
 * Checks SystemTools' OneSignal methods against the library's shared state, which Phone.boot
 * clears by logging out: login and logout of the external id, opt-in, the status map and the
 * permission request.
 */
package com.valnetra.mila

import android.Manifest
import com.facebook.react.bridge.WritableMap
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneSignalTest {
  private val phone = Phone.boot()

  private fun status() = (phone.call("SystemTools", "oneSignalStatus").value as WritableMap).values

  @Test
  fun loginSetsTheExternalIdAndABlankIdIsRejected() {
    // The external id is trimmed before login, and a blank one is rejected instead of logging in.
    assertEquals(true, phone.call("SystemTools", "oneSignalLogin", " user-42 ").value)
    assertEquals("user-42", OneSignal.externalId)
    assertEquals("onesignal_external_id_required", phone.call("SystemTools", "oneSignalLogin", "   ").code)
  }

  @Test
  fun optInShowsInTheStatus() {
    assertEquals(true, phone.call("SystemTools", "oneSignalOptIn").value)
    assertEquals(true, status()["optedIn"])
  }

  @Test
  fun logoutClearsTheExternalId() {
    phone.call("SystemTools", "oneSignalLogin", "user-42")
    assertEquals(true, phone.call("SystemTools", "oneSignalLogout").value)
    assertNull(OneSignal.externalId)
  }

  @Test
  fun statusReportsTheDeviceStateAndThePermission() {
    val before = status()
    // The configured app id is reported as it is; with no subscription, its id and the push token
    // are empty strings rather than null.
    assertEquals("YOUR_ONESIGNAL_APP_ID", before["appId"])
    assertEquals("", before["subscriptionId"])
    assertEquals("", before["pushToken"])
    assertEquals(false, before["permission"])
    // The permission field reads the current POST_NOTIFICATIONS grant on every status call.
    shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(true, status()["permission"])
  }

  @Test
  fun requestPermissionResolvesTrue() {
    assertEquals(true, phone.call("SystemTools", "oneSignalRequestPermission").value)
  }
}
