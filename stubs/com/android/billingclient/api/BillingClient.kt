// Stand-in for Play Billing Library 8 (com.android.billingclient.api). The real library talks to the Play
// Store's billing service, which is not on this machine. This one connects at once, answers the device's
// country, holds a catalogue that only a test's own call fills, and answers unpaid: a billing flow ends with
// USER_CANCELED unless a test's own call lets the next flow pay. Listener calls arrive on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every client here shares the one PlayBillingStore object, so the catalogue, the purchases and a
 * pending payNextFlow outlive the client that made them until reset is called.
 */
class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
  class Builder {
    private var responseCode = BillingClient.BillingResponseCode.OK
    private var debugMessage = ""

    fun setResponseCode(code: Int) = apply { responseCode = code }

    fun setDebugMessage(message: String) = apply { debugMessage = message }

    fun build() = BillingResult(responseCode, debugMessage)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

private fun result(code: Int, message: String = "") =
  BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

class PendingPurchasesParams private constructor() {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class GetBillingConfigParams private constructor() {
  class Builder {
    fun build() = GetBillingConfigParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingConfig(val countryCode: String)

class ProductDetails(
  val productId: String,
  val productType: String,
  val title: String,
  val name: String,
  val description: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  class SubscriptionOfferDetails(
    val offerToken: String,
    val basePlanId: String,
    val offerTags: List<String>,
    val pricingPhases: PricingPhases,
  )

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(
    val formattedPrice: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
    val billingPeriod: String,
  )
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
  class Product private constructor(val productId: String, val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(id: String) = apply { productId = id }

      fun setProductType(type: String) = apply { productType = type }

      fun build() = Product(productId, productType)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = emptyList<Product>()

    fun setProductList(list: List<Product>) = apply { productList = list }

    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams private constructor(val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(type: String) = apply { productType = type }

    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(token: String) = apply { purchaseToken = token }

    fun build() = AcknowledgePurchaseParams(purchaseToken)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams private constructor(
  val productDetailsParamsList: List<ProductDetailsParams>,
  val obfuscatedAccountId: String?,
) {
  class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
    class Builder {
      private var productDetails: ProductDetails? = null
      private var offerToken = ""

      fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

      fun setOfferToken(token: String) = apply { offerToken = token }

      fun build() = ProductDetailsParams(checkNotNull(productDetails), offerToken)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var list = emptyList<ProductDetailsParams>()
    private var obfuscatedAccountId: String? = null

    fun setProductDetailsParamsList(params: List<ProductDetailsParams>) = apply { list = params }

    fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }

    fun build() = BillingFlowParams(list, obfuscatedAccountId)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

/** A purchase as the store reports it: every field is read from its originalJson, as in the library. */
class Purchase(val originalJson: String, val signature: String) {
  private val json = JSONObject(originalJson)
  val products: List<String> = json.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }
  val purchaseToken: String = json.getString("purchaseToken")
  val orderId: String? = json.optString("orderId").ifEmpty { null }
  val purchaseTime: Long = json.getLong("purchaseTime")
  val purchaseState: Int = json.getInt("purchaseState")
  val isAcknowledged: Boolean = json.getBoolean("acknowledged")
  val isAutoRenewing: Boolean = json.getBoolean("autoRenewing")

  object PurchaseState {
    const val PURCHASED = 1
  }
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface BillingConfigResponseListener {
  fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/** The Play Store's side: its catalogue and the purchases it holds. Only a test's own call fills or pays. */
object PlayBillingStore {
  val catalogue = mutableListOf<ProductDetails>()
  val purchases = mutableListOf<Purchase>()
  var payNextFlow = false

  fun reset() {
    catalogue.clear()
    purchases.clear()
    payNextFlow = false
  }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  private val main = Handler(Looper.getMainLooper())
  var isReady = false
    private set

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
  }

  object ProductType {
    const val SUBS = "subs"
  }

  class Builder internal constructor() {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    /**
     * The params are ignored and nothing is recorded, so build succeeds without this call, whereas
     * the real builder throws unless pending purchases were enabled.
     */
    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    /**
     * Ignored; this client never disconnects, so there is nothing to reconnect.
     */
    fun enableAutoServiceReconnection() = this

    fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
  }

  fun startConnection(listener: BillingClientStateListener) {
    main.post {
      isReady = true
      listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }
  }

  fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
    val country = Locale.getDefault().country
    main.post { listener.onBillingConfigResponse(result(BillingResponseCode.OK), BillingConfig(country)) }
  }

  /**
   * Products not in the catalogue are just left out; the real QueryProductDetailsResult also lists
   * them as unfetched products, which this class lacks.
   */
  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val found = params.productList.mapNotNull { asked ->
      PlayBillingStore.catalogue.firstOrNull { it.productId == asked.productId && it.productType == asked.productType }
    }
    main.post { listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found)) }
  }

  /**
   * Only the first product is bought and its offerToken is ignored; the OK returned means only
   * that the flow was posted, and payment or cancelation reaches the purchases listener later on
   * the main thread.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val paid = PlayBillingStore.payNextFlow
    PlayBillingStore.payNextFlow = false
    main.post {
      if (!paid) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null)
        return@post
      }
      val product = params.productDetailsParamsList.first().productDetails
      val time = System.currentTimeMillis()
      val json = JSONObject()
        .put("orderId", "GPA." + UUID.randomUUID())
        .put("packageName", activity.packageName)
        .put("productIds", JSONArray(listOf(product.productId)))
        .put("purchaseTime", time)
        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
        .put("purchaseToken", UUID.randomUUID().toString())
        .put("obfuscatedAccountId", params.obfuscatedAccountId ?: "")
        .put("acknowledged", false)
        .put("autoRenewing", true)
      val purchase = Purchase(json.toString(), "")
      PlayBillingStore.purchases.add(purchase)
      listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
    }
    return result(BillingResponseCode.OK)
  }

  /**
   * The product type in params is ignored: every held purchase comes back, while the real library
   * returns only purchases of the asked type.
   */
  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    val held = PlayBillingStore.purchases.toList()
    main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held) }
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val index = PlayBillingStore.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
    val code = if (index < 0) {
      BillingResponseCode.ITEM_NOT_OWNED
    } else {
      val held = PlayBillingStore.purchases[index]
      val json = JSONObject(held.originalJson).put("acknowledged", true)
      PlayBillingStore.purchases[index] = Purchase(json.toString(), held.signature)
      BillingResponseCode.OK
    }
    main.post { listener.onAcknowledgePurchaseResponse(result(code)) }
  }

  companion object {
    fun newBuilder(context: Context) = Builder()
  }
}
