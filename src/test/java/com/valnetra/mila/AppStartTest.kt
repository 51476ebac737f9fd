/*
 * Boots the app once and checks that the React host resolves all five native modules by name and
 * that its React context sees the started MainActivity.
 */
package com.valnetra.mila

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsTheHostWithTheFiveModulesAndTheMainScreen() {
    val phone = Phone.boot()
    val host = phone.app.reactHost
    // A name that is not registered maps to null, so a failing list shows which module is missing.
    assertEquals(
      listOf("ChatTools", "SystemTools", "FirebaseAuthTools", "PlayBilling", "PaymentQr"),
      listOf("ChatTools", "SystemTools", "FirebaseAuthTools", "PlayBilling", "PaymentQr").map { host.findModule(it)?.getName() },
    )
    assertSame(phone.activity.get(), host.currentReactContext.currentActivity)
  }
}
