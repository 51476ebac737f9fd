/*
 * Checks the PlayBilling module against the billing client's shared store, which Phone.boot
 * resets: the billing country, how subscription products are mapped, refused purchases, a paid
 * purchase, and listing and acknowledging held purchases. A test adds the product with addPlus and
 * makes the next purchase flow pay by setting payNextFlow; otherwise a flow ends cancelled.
 */
package com.valnetra.mila

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayBillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
  private val phone = Phone.boot()

  /**
   * One subscription with two offers on the monthly base plan: an offer tagged intro at one price,
   * and an untagged offer with a free week followed by ₹199.00 a month.
   */
  private fun addPlus() = PlayBillingStore.catalogue.add(
    ProductDetails(
      "dilmila_plus", BillingClient.ProductType.SUBS, "Plus (DilMila)", "Plus", "Unlimited chats",
      listOf(
        SubscriptionOfferDetails("intro-token", "monthly", listOf("intro"), PricingPhases(listOf(PricingPhase("₹99.00", "INR", 99_000_000, "P1M")))),
        SubscriptionOfferDetails(
          "base-token", "monthly", emptyList(),
          PricingPhases(listOf(PricingPhase("Free", "INR", 0, "P1W"), PricingPhase("₹199.00", "INR", 199_000_000, "P1M"))),
        ),
      ),
    ),
  )

  private fun buy(accountHint: String?) = phone.call("PlayBilling", "purchaseSubscription", "dilmila_plus", accountHint)

  @Test
  fun getBillingCountryIsTheDevicesCountryInUpperCase() {
    assertEquals("US", phone.call("PlayBilling", "getBillingCountry").value)
  }

  @Test
  fun getSubscriptionsMapsTheUntaggedOfferAndItsLastPhase() {
    // Blank ids are dropped, so a list of only blanks resolves to an empty array.
    assertEquals(emptyList<Any?>(), (phone.call("PlayBilling", "getSubscriptions", listOf(" ", "")).value as ReadableArray).values)
    addPlus()
    // Ids are trimmed, blanks are dropped and the duplicate collapses; the unknown gold gives no
    // entry, which leaves one product.
    val products = (phone.call("PlayBilling", "getSubscriptions", listOf(" dilmila_plus ", "", "dilmila_plus", "gold")).value as ReadableArray).values
    // The untagged offer wins over the tagged one, and its last pricing phase supplies the price,
    // so the free week is skipped and base-token, ₹199.00 and P1M come back; micros arrive as a
    // Double.
    assertEquals(
      mapOf(
        "productId" to "dilmila_plus", "title" to "Plus (DilMila)", "name" to "Plus", "description" to "Unlimited chats",
        "offerToken" to "base-token", "basePlanId" to "monthly", "formattedPrice" to "₹199.00", "priceCurrencyCode" to "INR",
        "priceAmountMicros" to 199_000_000.0, "billingPeriod" to "P1M",
      ),
      (products.single() as WritableMap).values,
    )
  }

  @Test
  fun purchaseSubscriptionRejectsWhatCannotBeBought() {
    assertEquals("invalid_product_id", phone.call("PlayBilling", "purchaseSubscription", " ", null).code)
    // An id the store does not know is rejected as not configured; once the product is added, a
    // flow the store does not pay ends as purchase_cancelled.
    assertEquals("subscription_not_configured", buy(null).code)
    addPlus()
    assertEquals("purchase_cancelled", buy(null).code)

    val first = phone.callAsync("PlayBilling", "purchaseSubscription", "dilmila_plus", null)
    // Connected already: one task delivers the product details and launches the flow, whose result waits.
    shadowOf(Looper.getMainLooper()).runOneTask()
    // While the first flow is still open, a second purchase is refused, not queued.
    assertEquals("purchase_in_progress", buy(null).code)
    assertEquals("purchase_cancelled", first.await().code)

    // With the activity paused there is no screen to launch the flow from.
    phone.activity.pause()
    assertEquals("activity_unavailable", buy(null).code)
  }

  @Test
  fun paidPurchaseResolvesWithTheHashedAccountHint() {
    addPlus()
    PlayBillingStore.payNextFlow = true
    val purchase = (buy(" asha@example.com ").value as WritableMap).values
    assertEquals(1, purchase["purchaseState"])
    assertEquals(false, purchase["acknowledged"])
    assertEquals(true, purchase["autoRenewing"])
    assertEquals(listOf("dilmila_plus"), (purchase["products"] as ReadableArray).values)
    val hash = MessageDigest.getInstance("SHA-256").digest("asha@example.com".toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(hash, JSONObject(purchase["originalJson"] as String).getString("obfuscatedAccountId"))
    assertFalse((purchase["originalJson"] as String).contains("asha@"))
  }

  @Test
  fun heldPurchasesAreListedAndAcknowledged() {
    addPlus()
    PlayBillingStore.payNextFlow = true
    // The token from the paid flow identifies the held subscription in both the query and the
    // acknowledgement.
    val token = (buy(null).value as WritableMap).values["purchaseToken"]
    val held = (phone.call("PlayBilling", "queryActiveSubscriptions").value as ReadableArray).values
    assertEquals(token, (held.single() as WritableMap).values["purchaseToken"])

    assertEquals(true, phone.call("PlayBilling", "acknowledgePurchase", token).value)
    val after = (phone.call("PlayBilling", "queryActiveSubscriptions").value as ReadableArray).values
    assertEquals(true, (after.single() as WritableMap).values["acknowledged"])
    // A blank token is refused as invalid, while a token the store does not hold fails as
    // billing_ack_failed.
    assertEquals("invalid_purchase_token", phone.call("PlayBilling", "acknowledgePurchase", " ").code)
    assertEquals("billing_ack_failed", phone.call("PlayBilling", "acknowledgePurchase", "unknown").code)
  }
}
