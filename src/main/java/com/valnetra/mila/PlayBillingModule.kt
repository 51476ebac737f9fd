/*
 * Exposes Google Play Billing subscriptions to React Native JavaScript. It can read the billing
 * country, list subscription products, run a purchase, restore owned subscriptions and acknowledge
 * a purchase. Each bridge method first passes through withBillingReady, which connects lazily and
 * queues callers, then calls an async BillingClient API and settles its promise from that
 * callback. A purchase is two-phase: purchaseSubscription stores its promise and product id before
 * launching the flow, and onPurchasesUpdated takes and clears them. Purchase state is guarded by
 * synchronized(this), and connection state by the readyCallbacks monitor.
 */
package com.valnetra.mila

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.security.MessageDigest

class PlayBillingModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener {
  /**
   * Registering this module as the listener routes every purchase update, including ones started
   * outside purchaseSubscription, into onPurchasesUpdated. Pending purchases are enabled for
   * one-time products only.
   */
  private val billingClient = BillingClient.newBuilder(reactApplicationContext)
    .setListener(this)
    .enablePendingPurchases(
      PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .build()
    )
    .enableAutoServiceReconnection()
    .build()

  /**
   * Callers waiting for a connection to finish; read and written only together with connecting,
   * under this list's monitor.
   */
  private val readyCallbacks = mutableListOf<(BillingResult) -> Unit>()
  /**
   * True while a startConnection is outstanding, so later callers only enqueue instead of starting
   * a second attempt.
   */
  private var connecting = false
  /**
   * Promise of the purchase in flight; while non-null, purchaseSubscription rejects new calls.
   * Guarded by synchronized(this).
   */
  private var purchasePromise: Promise? = null
  /**
   * Product id of the in-flight purchase, used to pick the matching entry from the purchases list
   * Play returns.
   */
  private var pendingProductId: String? = null

  override fun getName() = MODULE_NAME

  /**
   * Synthetic OK result for the already-connected path, so every callback handles both paths with
   * the same response-code check.
   */
  private fun readyResult(): BillingResult {
    return BillingResult.newBuilder()
      .setResponseCode(BillingClient.BillingResponseCode.OK)
      .build()
  }

  // Queues the callback until the billing client is connected; only one connection attempt runs at a time.
  private fun withBillingReady(callback: (BillingResult) -> Unit) {
    // Already connected: the callback runs synchronously on the caller's thread.
    if (billingClient.isReady) {
      callback(readyResult())
      return
    }

    synchronized(readyCallbacks) {
      readyCallbacks.add(callback)
      // An attempt is already running; its setup callback will deliver the result to this callback
      // too.
      if (connecting) {
        return
      }
      connecting = true
    }

    billingClient.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(setupResult: BillingResult) {
        // The list is snapshotted and cleared under the lock, then invoked outside it. A failed
        // setup result reaches every queued caller, and each one rejects its own promise.
        val callbacks = synchronized(readyCallbacks) {
          connecting = false
          readyCallbacks.toList().also { readyCallbacks.clear() }
        }
        callbacks.forEach { pendingCallback -> pendingCallback(setupResult) }
      }

      // Only clears the flag; queued callbacks stay in the list, and the next withBillingReady
      // call starts a fresh attempt.
      override fun onBillingServiceDisconnected() {
        synchronized(readyCallbacks) {
          connecting = false
        }
      }
    })
  }

  @ReactMethod
  fun getBillingCountry(promise: Promise) {
    withBillingReady { result ->
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        promise.reject("billing_unavailable", result.debugMessage)
        return@withBillingReady
      }

      billingClient.getBillingConfigAsync(
        GetBillingConfigParams.newBuilder().build(),
      ) { configResult, config ->
        if (configResult.responseCode != BillingClient.BillingResponseCode.OK || config == null) {
          promise.reject("billing_country_unavailable", configResult.debugMessage)
          return@getBillingConfigAsync
        }

        // Uppercased so JS always sees one form, e.g. "de" becomes "DE".
        promise.resolve(config.countryCode.uppercase())
      }
    }
  }

  @ReactMethod
  fun getSubscriptions(productIds: ReadableArray, promise: Promise) {
    // Nulls are skipped, entries trimmed, blanks dropped and duplicates removed, e.g. [" pro ",
    // "pro", "", null] becomes ["pro"].
    val ids = (0 until productIds.size())
      .mapNotNull { index -> productIds.getString(index)?.trim() }
      .filter { it.isNotEmpty() }
      .distinct()

    // Nothing to look up, so the promise resolves to [] without touching the billing connection.
    if (ids.isEmpty()) {
      promise.resolve(Arguments.createArray())
      return
    }

    withBillingReady { readyResult ->
      if (readyResult.responseCode != BillingClient.BillingResponseCode.OK) {
        promise.reject("billing_unavailable", readyResult.debugMessage)
        return@withBillingReady
      }

      val params = QueryProductDetailsParams.newBuilder()
        .setProductList(
          ids.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(BillingClient.ProductType.SUBS)
              .build()
          },
        )
        .build()

      billingClient.queryProductDetailsAsync(params) { queryResult, detailsResult ->
        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("billing_products_unavailable", queryResult.debugMessage)
          return@queryProductDetailsAsync
        }

        val products = Arguments.createArray()
        // Ids Play does not return are simply absent, so the result can be shorter than the
        // requested list.
        detailsResult.productDetailsList.forEach { product ->
          val offer = preferredOffer(product)
          // Pricing phases are in order, so the last one is the price that applies after any
          // earlier phases of the offer.
          val phase = offer?.pricingPhases?.pricingPhaseList?.lastOrNull()
          products.pushMap(
            Arguments.createMap().apply {
              putString("productId", product.productId)
              putString("title", product.title)
              putString("name", product.name)
              putString("description", product.description)
              // A product without an offer still appears, with empty strings and a 0.0 price, so
              // JS always gets the same keys.
              putString("offerToken", offer?.offerToken ?: "")
              putString("basePlanId", offer?.basePlanId ?: "")
              putString("formattedPrice", phase?.formattedPrice ?: "")
              putString("priceCurrencyCode", phase?.priceCurrencyCode ?: "")
              // Bridge maps have no long type; a double holds micros exactly, e.g. 4990000 for
              // 4.99.
              putDouble("priceAmountMicros", phase?.priceAmountMicros?.toDouble() ?: 0.0)
              putString("billingPeriod", phase?.billingPeriod ?: "")
            },
          )
        }

        promise.resolve(products)
      }
    }
  }

  @ReactMethod
  fun purchaseSubscription(productId: String, accountHint: String?, promise: Promise) {
    val normalizedProductId = productId.trim()
    if (normalizedProductId.isEmpty()) {
      promise.reject("invalid_product_id", "Subscription product id is required.")
      return
    }

    // Fails fast while an earlier purchase promise is still unsettled.
    synchronized(this) {
      if (purchasePromise != null) {
        promise.reject("purchase_in_progress", "Another Google Play purchase is already in progress.")
        return
      }
    }

    withBillingReady { readyResult ->
      if (readyResult.responseCode != BillingClient.BillingResponseCode.OK) {
        promise.reject("billing_unavailable", readyResult.debugMessage)
        return@withBillingReady
      }

      val queryParams = QueryProductDetailsParams.newBuilder()
        .setProductList(
          listOf(
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(normalizedProductId)
              .setProductType(BillingClient.ProductType.SUBS)
              .build(),
          ),
        )
        .build()

      billingClient.queryProductDetailsAsync(queryParams) { queryResult, detailsResult ->
        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("billing_product_lookup_failed", queryResult.debugMessage)
          return@queryProductDetailsAsync
        }

        // Only one id was queried, so at most one product is expected.
        val product = detailsResult.productDetailsList.firstOrNull()
        val offer = product?.let(::preferredOffer)
        if (product == null || offer == null) {
          promise.reject(
            "subscription_not_configured",
            "Subscription is not available for this Play account or region.",
          )
          return@queryProductDetailsAsync
        }

        // The Play purchase UI needs a foreground activity to launch from.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
          promise.reject("activity_unavailable", "Android activity is not available.")
          return@queryProductDetailsAsync
        }

        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(product)
          .setOfferToken(offer.offerToken)
          .build()

        val billingFlowParams = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(listOf(productDetailsParams))
          .apply {
            // The account hint is only sent to Play as a SHA-256 hash.
            val accountId = accountHint?.trim().orEmpty()
            if (accountId.isNotEmpty()) {
              // A SHA-256 hex digest is 64 characters, so take(64) keeps the whole hash.
              setObfuscatedAccountId(sha256(accountId).take(64))
            }
          }
          .build()

        // Stored before launching so that onPurchasesUpdated, which reports the outcome, can find
        // the promise.
        synchronized(this) {
          purchasePromise = promise
          pendingProductId = normalizedProductId
        }

        val launchResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        // On a launch failure the state is cleared first, so a new purchase can start, then the
        // promise is rejected.
        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
          synchronized(this) {
            purchasePromise = null
            pendingProductId = null
          }
          promise.reject("billing_launch_failed", launchResult.debugMessage)
        }
      }
    }
  }

  @ReactMethod
  fun queryActiveSubscriptions(promise: Promise) {
    withBillingReady { readyResult ->
      if (readyResult.responseCode != BillingClient.BillingResponseCode.OK) {
        promise.reject("billing_unavailable", readyResult.debugMessage)
        return@withBillingReady
      }

      val params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

      // Resolves every owned subscription as a purchaseMap entry; no subscriptions resolves to [].
      billingClient.queryPurchasesAsync(params) { queryResult, purchases ->
        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("billing_restore_failed", queryResult.debugMessage)
          return@queryPurchasesAsync
        }

        val payload = Arguments.createArray()
        purchases.forEach { purchase -> payload.pushMap(purchaseMap(purchase)) }
        promise.resolve(payload)
      }
    }
  }

  @ReactMethod
  fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
    val token = purchaseToken.trim()
    if (token.isEmpty()) {
      promise.reject("invalid_purchase_token", "Purchase token is required.")
      return
    }

    withBillingReady { readyResult ->
      if (readyResult.responseCode != BillingClient.BillingResponseCode.OK) {
        promise.reject("billing_unavailable", readyResult.debugMessage)
        return@withBillingReady
      }

      val params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(token)
        .build()

      // ITEM_ALREADY_OWNED also resolves true, like OK.
      billingClient.acknowledgePurchase(params) { acknowledgeResult ->
        if (
          acknowledgeResult.responseCode != BillingClient.BillingResponseCode.OK &&
          acknowledgeResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
        ) {
          promise.reject("billing_ack_failed", acknowledgeResult.debugMessage)
          return@acknowledgePurchase
        }

        promise.resolve(true)
      }
    }
  }

  /**
   * Updates that arrive while no purchase promise is stored return early and are dropped.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult,
    purchases: MutableList<Purchase>?,
  ) {
    val promise: Promise
    val productId: String?
    synchronized(this) {
      // Taking and clearing in one locked step means a promise is settled only once, even if
      // several updates arrive.
      promise = purchasePromise ?: return
      productId = pendingProductId
      purchasePromise = null
      pendingProductId = null
    }

    when (billingResult.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        // Prefers the purchase that contains the requested product, otherwise the first one. E.g.
        // [A(products [x]), B(products [pro])] with productId "pro" yields B.
        val purchase = purchases
          ?.firstOrNull { candidate ->
            productId == null || candidate.products.contains(productId)
          }
          ?: purchases?.firstOrNull()

        if (purchase == null) {
          promise.reject("purchase_missing", "Google Play returned no purchase.")
          return
        }

        // A PENDING purchase is rejected rather than resolved, so JS only receives completed
        // purchases here.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
          promise.reject("purchase_pending", "Purchase has not completed yet.")
          return
        }

        promise.resolve(purchaseMap(purchase))
      }

      BillingClient.BillingResponseCode.USER_CANCELED -> {
        promise.reject("purchase_cancelled", "Purchase was cancelled.")
      }

      else -> {
        // A blank debug message is replaced with a fixed fallback text.
        promise.reject(
          "purchase_failed",
          billingResult.debugMessage.ifBlank { "Google Play purchase failed." },
        )
      }
    }
  }

  // Prefers an offer without tags, otherwise the first offer.
  private fun preferredOffer(product: ProductDetails): ProductDetails.SubscriptionOfferDetails? {
    // A null offer list is treated like an empty one, giving null.
    val offers = product.subscriptionOfferDetails ?: emptyList()
    if (offers.isEmpty()) {
      return null
    }

    // E.g. offers [trial(tags [intro]), base(tags [])] yields base; if every offer has tags, the
    // first one is used.
    return offers.firstOrNull { offer -> offer.offerTags.isEmpty() } ?: offers.first()
  }

  /**
   * Converts a Purchase into the bridge map shape shared by purchase results and restores; a null
   * orderId becomes "".
   */
  private fun purchaseMap(purchase: Purchase): WritableMap {
    return Arguments.createMap().apply {
      putString("purchaseToken", purchase.purchaseToken)
      putString("orderId", purchase.orderId ?: "")
      putString("originalJson", purchase.originalJson)
      putString("signature", purchase.signature)
      // Epoch milliseconds, sent as a double because bridge maps have no long type.
      putDouble("purchaseTime", purchase.purchaseTime.toDouble())
      putBoolean("acknowledged", purchase.isAcknowledged)
      putBoolean("autoRenewing", purchase.isAutoRenewing)
      // The raw Play purchase-state constant is passed through unchanged.
      putInt("purchaseState", purchase.purchaseState)
      putArray(
        "products",
        Arguments.createArray().apply {
          purchase.products.forEach { product -> pushString(product) }
        },
      )
    }
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned, so 32
    // bytes give 64 characters.
    return digest.joinToString("") { byte -> "%02x".format(byte) }
  }

  companion object {
    /**
     * The name JavaScript uses to look up this module.
     */
    private const val MODULE_NAME = "PlayBilling"
  }
}
