/*
 * Bridges the web app to Google Play Billing for one-time products. Each plugin method first gets
 * a connected BillingClient through ensureClient, then queries product details, starts a purchase
 * or lists owned purchases. It settles its PluginCall with a JSObject or with a rejection that
 * carries a short error code. A purchase does not finish in its own callback: the call is parked
 * in purchaseCall and settled later in onPurchasesUpdated, which Play reaches because this class
 * registers itself as the client's listener. purchaseCall is set and taken under a lock on this
 * instance, so only one purchase is parked at a time and each parked call is settled once.
 */
package com.prirelia.game

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Native Google Play Billing bridge exposed to the web app as the
 * `AdBilling` Capacitor plugin.
 *
 * Only one-time (in-app) products are handled.
 */
@CapacitorPlugin(name = "AdBilling")
class AdBillingPlugin : Plugin(), PurchasesUpdatedListener {

    private var client: BillingClient? = null

    // Only one purchase flow at a time — a Capacitor PluginCall can only
    // be resolved once, so it is kept here until onPurchasesUpdated settles it.
    @Volatile private var purchaseCall: PluginCall? = null

    /**
     * Hands onReady either a ready client or null when setup fails. A ready client is reused.
     * Otherwise a new client replaces the field, and onReady runs only after setup finishes, so
     * callers must treat the result as asynchronous.
     */
    private fun ensureClient(onReady: (BillingClient?) -> Unit) {
        val existing = client
        if (existing != null && existing.isReady) { onReady(existing); return }

        // Pending purchases are enabled for one-time products.
        val c = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Stored before the connection result arrives, so reuse is decided by the isReady check
        // above and not by whether the field is set.
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Any setup code other than OK maps to null, which the plugin methods report as
                // UNAVAILABLE and isAvailable reports as available false.
                onReady(if (result.responseCode == BillingClient.BillingResponseCode.OK) c else null)
            }
            override fun onBillingServiceDisconnected() { /* ensureClient re-checks isReady each call */ }
        })
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        ensureClient { c ->
            val out = JSObject()
            out.put("available", c != null)
            call.resolve(out)
        }
    }

    @PluginMethod
    fun getProduct(call: PluginCall) {
        val productId = call.getString("productId")
        // Rejected before any connection is made; a missing productId and an empty string are both
        // refused.
        if (productId.isNullOrEmpty()) { call.reject("productId is required", "BAD_ARGS"); return }
        ensureClient { c ->
            if (c == null) { call.reject("Google Play Billing is unavailable", "UNAVAILABLE"); return@ensureClient }
            // queryProduct passes null details with a null message when Play has no match, so the
            // rejection falls back to "Product not found". A failed query passes its own message
            // instead.
            queryProduct(c, productId) { details, err ->
                if (details == null) { call.reject(err ?: "Product not found", "NOT_FOUND"); return@queryProduct }
                val offer = details.oneTimePurchaseOfferDetails
                val out = JSObject()
                out.put("productId", details.productId)
                out.put("title", details.title)
                // A product without a one-time offer still returns the price and currency keys,
                // set to empty strings.
                out.put("price", offer?.formattedPrice ?: "")
                out.put("currency", offer?.priceCurrencyCode ?: "")
                call.resolve(out)
            }
        }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val productId = call.getString("productId")
        if (productId.isNullOrEmpty()) { call.reject("productId is required", "BAD_ARGS"); return }
        ensureClient { c ->
            if (c == null) { call.reject("Google Play Billing is unavailable", "UNAVAILABLE"); return@ensureClient }
            queryProduct(c, productId) { details, err ->
                if (details == null) { call.reject(err ?: "Product not found on Play", "NOT_FOUND"); return@queryProduct }
                // The check and the set happen under the same lock that onPurchasesUpdated uses to
                // take the call. A second purchase made while one is parked is rejected as BUSY,
                // and the first one is left untouched.
                synchronized(this) {
                    if (purchaseCall != null) { call.reject("Another purchase is already in progress", "BUSY"); return@queryProduct }
                    purchaseCall = call
                }
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                        )
                    ).build()
                val act = activity
                if (act == null) {
                    // Every early exit after the slot is set must clear it; otherwise all later
                    // purchases would be rejected as BUSY.
                    purchaseCall = null; call.reject("No foreground activity", "NO_ACTIVITY"); return@queryProduct
                }
                // launchBillingFlow runs on the activity's UI thread. An OK result only means the
                // dialog opened, and the outcome of the purchase arrives later in
                // onPurchasesUpdated.
                act.runOnUiThread {
                    val result = c.launchBillingFlow(act, flowParams)
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        // The flow never started, so the slot is freed and the call is settled
                        // right here.
                        purchaseCall = null
                        call.reject("Could not open the purchase dialog: ${result.debugMessage}", codeName(result.responseCode))
                    }
                }
            }
        }
    }

    /** Re-query already-owned in-app purchases from Play. Each purchase
     * has the same shape onPurchasesUpdated resolves with. */
    @PluginMethod
    fun restore(call: PluginCall) {
        ensureClient { c ->
            if (c == null) { call.reject("Google Play Billing is unavailable", "UNAVAILABLE"); return@ensureClient }
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            c.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    call.reject("Could not query purchases: ${result.debugMessage}", codeName(result.responseCode))
                    return@queryPurchasesAsync
                }
                val arr = JSArray()
                // Pending purchases are left out here, while onPurchasesUpdated does return
                // PENDING ones. If the query succeeds and nothing is owned, the call resolves with
                // an empty array.
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach { p -> arr.put(purchaseToJs(p)) }
                val out = JSObject(); out.put("purchases", arr); call.resolve(out)
            }
        }
    }

    // PurchasesUpdatedListener — Play delivers purchase results here.
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Takes the parked call and clears the slot as one step under the purchase lock, so a
        // repeated update cannot settle the same call twice.
        val call = synchronized(this) { val c = purchaseCall; purchaseCall = null; c }
        if (call == null) return // late/orphaned callback, nothing to settle

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Picks the first purchase that is PURCHASED or PENDING. A null list, or a list
                // where every purchase is in another state, leads to the NO_PURCHASE rejection.
                val p = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED || it.purchaseState == Purchase.PurchaseState.PENDING }
                if (p == null) { call.reject("Play returned no purchase", "NO_PURCHASE"); return }
                call.resolve(purchaseToJs(p))
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                call.reject("Purchase canceled", "CANCELED")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                call.reject("Already owned on this Google account", "ALREADY_OWNED")
            else ->
                call.reject("Purchase failed: ${result.debugMessage}", codeName(result.responseCode))
        }
    }

    /**
     * Asks Play about exactly one INAPP product. It reports (details, null) on success and (null,
     * message) on a non-OK response. An unknown id returns an empty list, which becomes (null,
     * null).
     */
    private fun queryProduct(c: BillingClient, productId: String, cb: (ProductDetails?, String?) -> Unit) {
        val query = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        ).build()
        c.queryProductDetailsAsync(query) { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                cb(null, "Play product query failed: ${result.debugMessage}"); return@queryProductDetailsAsync
            }
            cb(list.firstOrNull(), null)
        }
    }

    /**
     * Builds the shape that both purchase and restore resolve with. A purchase with no product id
     * or a null orderId gives empty strings, and pending is true only for the PENDING state.
     */
    private fun purchaseToJs(p: Purchase): JSObject {
        val out = JSObject()
        out.put("productId", p.products.firstOrNull() ?: "")
        out.put("purchaseToken", p.purchaseToken)
        out.put("orderId", p.orderId ?: "")
        out.put("pending", p.purchaseState == Purchase.PurchaseState.PENDING)
        out.put("acknowledged", p.isAcknowledged)
        return out
    }

    /**
     * Turns a billing response code into the code string attached to rejections; any code not
     * listed here becomes CODE_ followed by its number.
     */
    private fun codeName(code: Int): String = when (code) {
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        else -> "CODE_$code"
    }
}
