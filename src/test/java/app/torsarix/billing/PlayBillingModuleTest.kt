/*
 * Tests the billing module by calling it by name through the host, against a PlayStore whose
 * purchase outcomes and response codes each test sets. Every test launches the app and then
 * fetches the store for the application. Shared helpers look up offer tokens, buy and list
 * purchases. The tests cover catalog filtering, purchase results, acknowledgement, the management
 * link, change events, the naming of response codes and how concurrent calls are handled.
 */
package app.torsarix.billing

import android.content.Intent
import android.os.Looper
import app.torsarix.testing.await
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.launchApp
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase.PurchaseState
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val MODULE = "TorsarixPlayBilling"
private const val PREMIUM = "torsarix_premium"

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class PlayBillingModuleTest {
  /**
   * JUnit builds a new instance per test, so each test launches the app once, the first time this
   * property is read.
   */
  private val activity by lazy { launchApp().get() }

  /** The stand-in store; only these tests set its purchases to paid or its service's answers. */
  private lateinit var store: PlayStore

  @Before
  fun setUp() {
    // Reading activity forces the launch before the store is fetched.
    activity
    store = PlayStore.of(RuntimeEnvironment.getApplication())
  }

  private fun call(function: String, vararg args: Any?) = host.invoke(MODULE, function, *args)

  /**
   * Fails the test unless the call throws a CodedException, and returns that exception's code.
   */
  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }.code

  /**
   * first() throws when the product has no matching base plan.
   */
  private fun offerToken(productId: String, basePlanId: String) =
    (call("catalog", listOf(productId)) as List<Map<String, Any?>>).first { it["basePlanId"] == basePlanId }["offerToken"]

  /**
   * Defaults to the premium monthly plan for account-1, replacing no token.
   */
  private fun buy(productId: String = PREMIUM, basePlanId: String = "monthly", replacing: String? = null) =
    call("purchase", productId, offerToken(productId, basePlanId), "account-1", replacing) as Map<String, Any?>

  private fun purchases() = call("purchases") as List<Map<String, Any?>>

  @Test
  fun catalogListsTheBasePlansOfListedProducts() {
    // The unknown id must be skipped, not make the call fail.
    val offers = call("catalog", listOf(PREMIUM, "not_in_store")) as List<Map<String, Any?>>

    // The yearly plan's free-week offer and the unlisted id are left out.
    assertEquals(listOf("monthly", "yearly"), offers.map { it["basePlanId"] })
    // priceMicros is 39.99 × 1,000,000 = 39,990,000, carried as a Double.
    assertEquals(
      mapOf(
        "productId" to PREMIUM, "basePlanId" to "yearly", "offerToken" to offers[1]["offerToken"],
        "billingPeriod" to "P1Y", "displayPrice" to "$39.99", "priceMicros" to 39_990_000.0, "currencyCode" to "USD",
      ),
      offers[1],
    )
  }

  @Test
  fun purchasesAreNoneInAnUnpaidStore() {
    assertEquals(emptyList<Any>(), purchases())
  }

  @Test
  fun paidPurchaseCompletesWithThePurchase() {
    // Set before buying so that the next purchase flow ends paid.
    store.nextFlowPays = PurchaseState.PURCHASED

    val result = buy()

    assertEquals("completed", result["result"])
    val purchase = result["purchase"] as Map<String, Any?>
    assertEquals(listOf(PREMIUM), purchase["productIds"])
    assertEquals("purchased", purchase["state"])
    // A fresh purchase is not yet acknowledged; acknowledgement is a separate call.
    assertEquals(false, purchase["acknowledged"])
    assertEquals("account-1", purchase["account"])
  }

  @Test
  fun acknowledgeMarksTheOwnedPurchase() {
    // own() records an owned purchase without going through a flow.
    val token = store.own(PREMIUM).purchaseToken

    assertNull(call("acknowledge", token))

    assertEquals(true, purchases().single()["acknowledged"])
  }

  @Test
  fun manageOpensThisPackagesSubscriptions() {
    call("manage", PREMIUM)

    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://play.google.com/store/account/subscriptions?package=${activity.packageName}&sku=$PREMIUM", intent.dataString)
  }

  @Test
  fun purchaseMadeOutsideTheAppSendsPurchasesChanged() {
    val events = mutableListOf<String>()
    // The assertion expects exactly one purchasesChanged event, so this purchases() call itself
    // must send none.
    host.addListener { module, event, _ -> events += "$module.$event" }
    purchases()

    store.own(PREMIUM)
    // Idling the main looper delivers the store's update before the events are checked.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf("$MODULE.purchasesChanged"), events)
  }

  @Test
  fun playCodesMapToNames() {
    // Each code in turn becomes the connection code, and purchases must reject with its paired
    // name; code 6 has no name and falls back to play_billing_error_6.
    mapOf(
      BillingResponseCode.ITEM_ALREADY_OWNED to "play_item_already_owned",
      BillingResponseCode.ITEM_UNAVAILABLE to "product_unavailable",
      BillingResponseCode.NETWORK_ERROR to "play_service_unavailable",
      BillingResponseCode.BILLING_UNAVAILABLE to "billing_unavailable",
      BillingResponseCode.DEVELOPER_ERROR to "play_developer_error",
      6 to "play_billing_error_6",
    ).forEach { (code, name) ->
      store.connectionCode = code
      assertEquals(name, rejection("purchases"))
    }

    // Play refuses an unknown token with ITEM_NOT_OWNED, a code without a name.
    store.connectionCode = BillingResponseCode.OK
    // With the connection OK, this failure comes from acknowledge itself and uses the same
    // play_billing_error_<code> form.
    assertEquals("play_billing_error_8", rejection("acknowledge", "unknown-token"))
  }

  @Test
  fun disconnectRejectsTheQueuedCalls() {
    store.connectionCode = BillingResponseCode.SERVICE_DISCONNECTED

    // host.call starts both calls without waiting, so both are queued while the store is
    // disconnected.
    val calls = listOf(host.call(MODULE, "catalog", listOf(PREMIUM)), host.call(MODULE, "purchases"))

    assertEquals(listOf("play_service_unavailable", "play_service_unavailable"), calls.map { it.await().error?.code })
  }

  @Test
  fun purchaseNeedsTheCatalogAndOnlyOneOpenFlow() {
    // The hand-built token is refused because no catalog call has been made yet.
    assertEquals("product_unavailable", rejection("purchase", PREMIUM, "$PREMIUM:monthly", "account-1", null))

    val token = offerToken(PREMIUM, "monthly")
    val first = host.call(MODULE, "purchase", PREMIUM, token, "account-1", null)
    // Started while the first flow is still open.
    val second = host.call(MODULE, "purchase", PREMIUM, token, "account-1", null)

    assertEquals("play_purchase_in_progress", second.await().error?.code)
    // With nextFlowPays left unset, the open flow ends cancelled.
    assertEquals(mapOf("result" to "cancelled"), first.await().value)
  }

  @Test
  fun unpaidFlowIsCancelledAndUnclearedPaymentPending() {
    assertEquals(mapOf("result" to "cancelled"), buy())

    // A pending payment makes the flow end with "pending".
    store.nextFlowPays = PurchaseState.PENDING
    assertEquals(mapOf("result" to "pending"), buy())
  }

  @Test
  fun replacementPurchaseReplacesTheOldToken() {
    val old = store.own(PREMIUM).purchaseToken
    store.nextFlowPays = PurchaseState.PURCHASED

    val purchase = buy("torsarix_family", "yearly", replacing = old)["purchase"] as Map<String, Any?>

    // After the replacement, the only listed purchase carries the new token.
    assertEquals(listOf(purchase["token"]), purchases().map { it["token"] })
  }
}
