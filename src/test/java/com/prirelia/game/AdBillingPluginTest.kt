/*
 * Checks the AdBilling plugin through the page's JSON calls, with the stubbed PlayStore deciding
 * what Play answers. PlayStore is one shared object, so emptyStore rebuilds it before every test
 * with a single priced product, full_game, and launches a fresh MainActivity. A successful call is
 * read from the reply's data and a failed one from error.code.
 */
package com.prirelia.game

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase.PurchaseState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBillingPluginTest {
  private lateinit var page: WebPage

  @Before fun emptyStore() {
    PlayStore.reset()
    PlayStore.addProduct("full_game", "Full game", "€4.99", "EUR")
    page = WebPage()
  }

  /**
   * A null productId makes JSONObject.put drop the key, so the options are just {}.
   */
  private fun call(method: String, productId: String? = "full_game") =
    page.call("AdBilling", method, JSONObject().put("productId", productId).toString())

  private fun data(method: String, productId: String? = "full_game") = call(method, productId).getJSONObject("data")

  private fun code(reply: JSONObject) = reply.getJSONObject("error").getString("code")

  /**
   * The stub resets both settings after every dialog, and its default dialog code cancels the
   * purchase.
   */
  private fun buy(productId: String, state: Int = PurchaseState.PURCHASED): JSONObject {
    PlayStore.nextDialogCode = BillingResponseCode.OK
    PlayStore.nextPurchaseState = state
    return call("purchase", productId)
  }

  @Test fun availableWhenPlayAnswers() {
    assertTrue(data("isAvailable").getBoolean("available"))
  }

  @Test fun unavailableStoreRejectsEveryCall() {
    PlayStore.available = false
    assertFalse(data("isAvailable").getBoolean("available"))
    for (method in listOf("getProduct", "purchase", "restore")) assertEquals(method, "UNAVAILABLE", code(call(method)))
  }

  @Test fun getProductTellsTitleAndPrice() {
    assertEquals("""{"productId":"full_game","title":"Full game","price":"€4.99","currency":"EUR"}""", data("getProduct").toString())
    PlayStore.addProduct("skin", "Skin")
    // A product added without a price has no offer, so price and currency come back as empty
    // strings.
    assertEquals("""{"productId":"skin","title":"Skin","price":"","currency":""}""", data("getProduct", "skin").toString())
    // An empty or absent id gives BAD_ARGS, while an id the store lacks gives NOT_FOUND.
    assertEquals("BAD_ARGS", code(call("getProduct", "")))
    assertEquals("BAD_ARGS", code(call("getProduct", null)))
    assertEquals("NOT_FOUND", code(call("getProduct", "nothing")))
  }

  @Test fun purchaseResolvesCompletedAndPendingOnes() {
    PlayStore.addProduct("skin", "Skin", "€1.99", "EUR")
    val bought = buy("full_game").getJSONObject("data")
    assertEquals("full_game", bought.getString("productId"))
    assertTrue(bought.getString("purchaseToken").isNotEmpty() && bought.getString("orderId").isNotEmpty())
    assertFalse(bought.getBoolean("pending") || bought.getBoolean("acknowledged"))
    assertTrue(buy("skin", PurchaseState.PENDING).getJSONObject("data").getBoolean("pending"))
  }

  @Test fun purchaseIsRejectedWhenItDoesNotComplete() {
    assertEquals("CANCELED", code(call("purchase")))
    buy("full_game")
    // full_game is owned now, so the stub answers ITEM_ALREADY_OWNED.
    assertEquals("ALREADY_OWNED", code(call("purchase")))
    PlayStore.addProduct("skin", "Skin", "€1.99", "EUR")
    // This purchase is sent without waiting. A second purchase made while it is unresolved comes
    // back BUSY, and this one then ends CANCELED.
    val first = page.send("AdBilling", "purchase", """{"productId":"skin"}""")
    assertEquals("BUSY", code(call("purchase", "skin")))
    assertEquals("CANCELED", code(page.reply(first)))
    // nextLaunchCode lasts for one launch only, so the buy after it completes.
    PlayStore.nextLaunchCode = BillingResponseCode.DEVELOPER_ERROR
    assertEquals("DEVELOPER_ERROR", code(call("purchase", "skin")))
    assertTrue(buy("skin").getBoolean("success"))
  }

  @Test fun restoreListsCompletedPurchasesOnly() {
    assertEquals(0, data("restore").getJSONArray("purchases").length())
    PlayStore.addProduct("skin", "Skin", "€1.99", "EUR")
    buy("full_game")
    // The stub also returns this pending purchase, so its absence from restore comes from the
    // plugin's own filtering.
    buy("skin", PurchaseState.PENDING)
    val purchases = data("restore").getJSONArray("purchases")
    assertEquals(1, purchases.length())
    assertEquals("full_game", purchases.getJSONObject(0).getString("productId"))
  }
}
