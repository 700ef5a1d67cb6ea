// Stand-in for Google Play's billing library and service, which are not on these machines: only
// the classes and members that AdBillingPlugin calls. Its store, PlayStore, starts empty and
// answers unpaid; only a test's own call adds products or sets how a purchase ends.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED

/** What Play holds for this account. reset() empties it again. */
object PlayStore {
  var available = true
  val products = LinkedHashMap<String, ProductDetails>()
  val purchases = ArrayList<Purchase>()
  /** How the next purchase dialog ends: OK buys in nextPurchaseState, any other code fails with it. */
  var nextDialogCode = USER_CANCELED
  var nextPurchaseState = Purchase.PurchaseState.PURCHASED
  /** A code other than OK makes the next launchBillingFlow itself fail with it. */
  var nextLaunchCode = OK

  /** A product with no price has no one-time offer. */
  fun addProduct(id: String, title: String, price: String? = null, currency: String = "") {
    products[id] = ProductDetails(id, title, price?.let { ProductDetails.OneTimePurchaseOfferDetails(it, currency) })
  }

  fun reset() {
    available = true; products.clear(); purchases.clear(); nextLaunchCode = OK; endDialog()
  }

  internal fun endDialog() { nextDialogCode = USER_CANCELED; nextPurchaseState = Purchase.PurchaseState.PURCHASED }
}

class BillingClient(private val listener: PurchasesUpdatedListener) {
  var isReady = false
    private set

  object BillingResponseCode {
    const val SERVICE_DISCONNECTED = -1
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val DEVELOPER_ERROR = 5
    const val ERROR = 6
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
    const val NETWORK_ERROR = 12
  }

  object ProductType { const val INAPP = "inapp" }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null
    fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
    fun enablePendingPurchases(p: PendingPurchasesParams) = this
    fun build() = BillingClient(listener!!)
  }

  /**
   * Answers at once on the calling thread and never calls onBillingServiceDisconnected. The
   * library instead binds to Play's service and answers later.
   */
  fun startConnection(l: BillingClientStateListener) {
    isReady = PlayStore.available
    l.onBillingSetupFinished(BillingResult(if (isReady) OK else BillingResponseCode.BILLING_UNAVAILABLE))
  }

  /**
   * Answers at once on the calling thread, always with OK. The library instead asks Play and
   * answers later.
   */
  fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) =
    l.onProductDetailsResponse(BillingResult(OK), p.products.mapNotNull { PlayStore.products[it.productId] })

  /**
   * Ignores the product type and answers at once with every purchase. The library asks Play for
   * purchases of that type only.
   */
  fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
    l.onQueryPurchasesResponse(BillingResult(OK), PlayStore.purchases.toList())

  /** Opens Play's dialog; how it ends reaches the listener on the main thread. */
  fun launchBillingFlow(activity: Activity, p: BillingFlowParams): BillingResult {
    val launch = PlayStore.nextLaunchCode.also { PlayStore.nextLaunchCode = OK }
    if (launch != OK) return BillingResult(launch, "launch failed")
    val id = p.products[0].details.productId
    var code = PlayStore.nextDialogCode
    var bought: List<Purchase>? = null
    if (PlayStore.purchases.any { id in it.products }) code = ITEM_ALREADY_OWNED
    else if (code == OK) {
      bought = listOf(Purchase(listOf(id), UUID.randomUUID().toString(), "GPA." + UUID.randomUUID(), PlayStore.nextPurchaseState, false))
      PlayStore.purchases += bought
    }
    PlayStore.endDialog()
    Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult(code), bought) }
    return BillingResult(OK)
  }

  companion object { @JvmStatic fun newBuilder(context: Context) = Builder() }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)
  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }

class PendingPurchasesParams {
  class Builder { fun enableOneTimeProducts() = this; fun build() = PendingPurchasesParams() }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ProductDetails(val productId: String, val title: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
  class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val orderId: String?, val purchaseState: Int, val isAcknowledged: Boolean) {
  object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
}

class BillingFlowParams(val products: List<ProductDetailsParams>) {
  class ProductDetailsParams(val details: ProductDetails) {
    class Builder {
      private var details: ProductDetails? = null
      fun setProductDetails(d: ProductDetails) = apply { details = d }
      fun build() = ProductDetailsParams(details!!)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
  }
  class Builder {
    private var list = listOf<ProductDetailsParams>()
    fun setProductDetailsParamsList(l: List<ProductDetailsParams>) = apply { list = l }
    fun build() = BillingFlowParams(list)
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams(val products: List<Product>) {
  class Product(val productId: String, val productType: String) {
    class Builder {
      private var id = ""
      private var type = ""
      fun setProductId(i: String) = apply { id = i }
      fun setProductType(t: String) = apply { type = t }
      fun build() = Product(id, type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
  }
  class Builder {
    private var list = listOf<Product>()
    fun setProductList(l: List<Product>) = apply { list = l }
    fun build() = QueryProductDetailsParams(list)
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var type = ""
    fun setProductType(t: String) = apply { type = t }
    fun build() = QueryPurchasesParams(type)
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}
