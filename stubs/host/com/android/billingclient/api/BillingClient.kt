// Stand-in for Google Play Billing 8's BillingClient (com.android.billingclient.api), written from
// PlayBillingModule's calls. Play's billing service can't run here: this client talks to the
// in-process PlayStore instead, which answers unpaid. Like the service, it answers every call later,
// posted to the main looper, never from inside the call.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(
  private val store: PlayStore,
  private val listener: PurchasesUpdatedListener,
) {
  private val main = Handler(Looper.getMainLooper())
  private var closed = false

  @Volatile
  var isReady = false
    private set

  /** Play's response codes, with Play's numbers. */
  object BillingResponseCode {
    const val SERVICE_DISCONNECTED = -1
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val DEVELOPER_ERROR = 5
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
    const val NETWORK_ERROR = 12
  }

  object ProductType {
    const val SUBS = "subs"
  }

  class Builder internal constructor(private val context: Context) {
    private var listener: PurchasesUpdatedListener? = null
    private var pending: PendingPurchasesParams? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = params }

    /** Accepted only: the stand-in's connection never drops on its own, so nothing reconnects. */
    fun enableAutoServiceReconnection() = this

    fun build(): BillingClient {
      require(pending?.oneTimeProducts == true) { "The stand-in store needs pending one-time purchases turned on" }
      return BillingClient(PlayStore.of(context), requireNotNull(listener) { "No purchases listener set" })
    }
  }

  /** Connects with the code the store answers; SERVICE_DISCONNECTED arrives as a disconnect. */
  fun startConnection(listener: BillingClientStateListener) {
    main.post {
      if (closed) return@post
      val code = store.connectionCode
      if (code == BillingResponseCode.SERVICE_DISCONNECTED) return@post listener.onBillingServiceDisconnected()
      isReady = code == BillingResponseCode.OK
      if (isReady) store.clients += this
      listener.onBillingSetupFinished(billingResult(code, if (isReady) "" else "Play answered the connection with $code"))
    }
  }

  fun endConnection() {
    closed = true
    isReady = false
    main.post { store.clients -= this }
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = answer { result ->
    // Requested ids the store doesn't list are left out, as Play does.
    val found = params.productList.mapNotNull { wanted ->
      store.catalog.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
    }
    listener.onProductDetailsResponse(result, QueryProductDetailsResult(if (result.responseCode == BillingResponseCode.OK) found else emptyList()))
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = answer { result ->
    val owned = store.owned.filter { it.productType == params.productType }
    listener.onQueryPurchasesResponse(result, if (result.responseCode == BillingResponseCode.OK) owned else emptyList())
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = answer { result ->
    if (result.responseCode != BillingResponseCode.OK) return@answer listener.onAcknowledgePurchaseResponse(result)
    val purchase = store.owned.firstOrNull { it.purchaseToken == params.purchaseToken }
    listener.onAcknowledgePurchaseResponse(when {
      purchase == null -> billingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase owns token ${params.purchaseToken}")
      purchase.purchaseState != Purchase.PurchaseState.PURCHASED -> billingResult(BillingResponseCode.DEVELOPER_ERROR, "Only a purchased purchase can be acknowledged")
      else -> billingResult(BillingResponseCode.OK, "").also { purchase.isAcknowledged = true }
    })
  }

  /**
   * Opens the store's purchase screen: the result comes back through the purchases-updated
   * listener. Unless a test set the store to pay, the user leaves without paying (USER_CANCELED).
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    if (!isReady) return billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to Play")
    val chosen = params.productDetailsParamsList.single()
    if (chosen.productDetails.subscriptionOfferDetails.orEmpty().none { it.offerToken == chosen.offerToken }) {
      return billingResult(BillingResponseCode.DEVELOPER_ERROR, "Offer token ${chosen.offerToken} is not one of ${chosen.productDetails.productId}'s offers")
    }
    val replacing = params.subscriptionUpdateParams?.let { update ->
      store.owned.firstOrNull { it.purchaseToken == update.oldPurchaseToken }
        ?: return billingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase owns token ${update.oldPurchaseToken}")
    }
    main.post {
      val purchase = store.closeFlow(chosen.productDetails, params.obfuscatedAccountId, replacing)
      if (purchase == null) listener.onPurchasesUpdated(billingResult(BillingResponseCode.USER_CANCELED, "The user left without paying"), null)
      else listener.onPurchasesUpdated(billingResult(BillingResponseCode.OK, ""), listOf(purchase))
    }
    return billingResult(BillingResponseCode.OK, "")
  }

  /** Reports a purchase made outside the app to this client's listener. */
  internal fun purchaseUpdated(purchase: Purchase) {
    main.post { listener.onPurchasesUpdated(billingResult(BillingResponseCode.OK, ""), listOf(purchase)) }
  }

  /** Runs [block] later on the main looper with OK, or SERVICE_DISCONNECTED when not connected. */
  private fun answer(block: (BillingResult) -> Unit) {
    val ready = isReady
    main.post { block(if (ready) billingResult(BillingResponseCode.OK, "") else billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to Play")) }
  }

  companion object {
    @JvmStatic
    fun newBuilder(context: Context) = Builder(context)
  }
}
