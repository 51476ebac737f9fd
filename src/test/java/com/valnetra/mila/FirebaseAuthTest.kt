/*
 * Checks FirebaseAuthTools against the Google accounts the credential provider holds: status
 * before and after sign-in, the user map signInGoogle resolves, its rejections and signOut.
 */
package com.valnetra.mila

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl.GoogleAccount
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseAuthTest {
  private val phone = Phone.boot()

  private fun status() = (phone.call("FirebaseAuthTools", "status").value as WritableMap).values

  /**
   * Boot clears this list, so only this call puts an account on the device.
   */
  private fun addAccount() =
    CredentialProviderPlayServicesImpl.accounts.add(GoogleAccount("g-1001", "asha@example.com", "Asha", "https://example.com/asha.png"))

  @Test
  fun statusShowsTheSignedInUser() {
    // Before sign-in, uid and email are empty strings rather than null.
    assertEquals(mapOf("configured" to true, "signedIn" to false, "uid" to "", "email" to ""), status())
    addAccount()
    phone.call("FirebaseAuthTools", "signInGoogle")
    assertEquals(mapOf("configured" to true, "signedIn" to true, "uid" to "g-1001", "email" to "asha@example.com"), status())
  }

  @Test
  fun signInGoogleSignsTheDevicesAccountIn() {
    addAccount()
    val user = (phone.call("FirebaseAuthTools", "signInGoogle").value as WritableMap).values
    // The ID token carries its issue time, so it is only checked as non-blank and left out of the
    // map compared next.
    assertTrue((user["idToken"] as String).isNotBlank())
    assertEquals(
      mapOf("uid" to "g-1001", "provider" to "google.com", "displayName" to "Asha", "email" to "asha@example.com", "photoUrl" to "https://example.com/asha.png"),
      user - "idToken",
    )
  }

  @Test
  fun signInGoogleRejectsWithNoAccountOrNoActivity() {
    assertEquals("google_signin_cancelled_or_failed", phone.call("FirebaseAuthTools", "signInGoogle").code)
    addAccount()
    // A paused activity gives activity_unavailable even though an account now exists.
    phone.activity.pause()
    assertEquals("activity_unavailable", phone.call("FirebaseAuthTools", "signInGoogle").code)
  }

  @Test
  fun signOutEndsTheSession() {
    addAccount()
    phone.call("FirebaseAuthTools", "signInGoogle")
    assertEquals(true, phone.call("FirebaseAuthTools", "signOut").value)
    assertEquals(false, status()["signedIn"])
  }
}
