// Stand-in for Google Play's store behind the billing service (not part of the client library):
// one store per application, selling the subscriptions listed in catalog.json beside this file.
// It answers unpaid: no purchase is owned, and every billing flow ends with the user cancelling.
package com.android.billingclient.api

import android.content.Context
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import java.util.WeakHashMap
import kotlin.random.Random
import org.json.JSONObject

/**
 * The store's state. Its public members are a seam for code in src/test only (nothing else may call
 * them): they make a purchase paid, or make the service answer a chosen code.
 */
class PlayStore private constructor() {
  internal val catalog: List<ProductDetails> by lazy { readCatalog() }
  internal val owned = mutableListOf<Purchase>()
  internal val clients = mutableSetOf<BillingClient>()

  /** Tests only: the code the service answers connections with; SERVICE_DISCONNECTED disconnects. */
  var connectionCode = BillingClient.BillingResponseCode.OK

  /** Tests only: the next billing flow is paid, its purchase in this [Purchase.PurchaseState]. */
  var nextFlowPays: Int? = null

  /** Tests only: a purchase made outside the app (say a redeemed code), reported to connected clients. */
  fun own(productId: String, state: Int = Purchase.PurchaseState.PURCHASED): Purchase =
    newPurchase(productId, state, null).also { purchase -> clients.forEach { it.purchaseUpdated(purchase) } }

  /** Ends a billing flow: null when the user didn't pay, else the new purchase replacing [replacing]. */
  internal fun closeFlow(product: ProductDetails, account: String?, replacing: Purchase?): Purchase? {
    val state = nextFlowPays ?: return null
    nextFlowPays = null
    replacing?.let { owned -= it }
    return newPurchase(product.productId, state, account)
  }

  private fun newPurchase(productId: String, state: Int, account: String?): Purchase {
    val product = catalog.first { it.productId == productId }
    // Play gives a pending purchase no order id until its payment clears.
    val orderId = if (state == Purchase.PurchaseState.PURCHASED) "GPA.%04d-%04d-%04d-%05d".format(*Array(4) { Random.nextInt(10_000) }) else null
    val account = account?.let { AccountIdentifiers(it) }
    return Purchase(listOf(productId), product.productType, UUID.randomUUID().toString(), orderId, state, System.currentTimeMillis(), account)
      .also { owned += it }
  }

  companion object {
    private val stores = WeakHashMap<Context, PlayStore>()

    /** The store of [context]'s application. */
    @JvmStatic
    fun of(context: Context): PlayStore = synchronized(stores) { stores.getOrPut(context.applicationContext) { PlayStore() } }

    /** Each base plan becomes an offer with its one phase; each offer's phases precede its base plan's. */
    private fun readCatalog(): List<ProductDetails> {
      val text = PlayStore::class.java.getResourceAsStream("catalog.json")!!.bufferedReader().use { it.readText() }
      val products = JSONObject(text).getJSONArray("products")
      return (0 until products.length()).map { products.getJSONObject(it) }.map { product ->
        val productId = product.getString("productId")
        val plans = product.getJSONArray("basePlans")
        val offers = (0 until plans.length()).map { plans.getJSONObject(it) }.flatMap { plan ->
          val basePlanId = plan.getString("basePlanId")
          val currency = plan.getString("currency")
          val base = phase(plan, currency)
          val planOffers = plan.optJSONArray("offers")
          val offers = (0 until (planOffers?.length() ?: 0)).map { planOffers!!.getJSONObject(it) }.map { offer ->
            val offerId = offer.getString("offerId")
            val phases = offer.getJSONArray("phases")
            val offerPhases = (0 until phases.length()).map { phase(phases.getJSONObject(it), currency) }
            ProductDetails.SubscriptionOfferDetails(basePlanId, offerId, "$productId:$basePlanId:$offerId", ProductDetails.PricingPhases(offerPhases + base))
          }
          listOf(ProductDetails.SubscriptionOfferDetails(basePlanId, null, "$productId:$basePlanId", ProductDetails.PricingPhases(listOf(base)))) + offers
        }
        ProductDetails(productId, product.getString("type"), offers)
      }
    }

    /** A free phase shows "Free", as Play shows it; others show the price in the device's locale. */
    private fun phase(json: JSONObject, currency: String): ProductDetails.PricingPhase {
      val micros = json.getLong("priceMicros")
      val format = NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }
      val price = if (micros == 0L) "Free" else format.format(micros / 1_000_000.0)
      return ProductDetails.PricingPhase(json.getString("billingPeriod"), price, micros, currency)
    }
  }
}
