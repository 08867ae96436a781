/*
 * Exposes Google Play Billing subscriptions to JavaScript as the Expo module
 * "TorsarixPlayBilling", returning plain maps. Every Play call goes through connected(), which
 * lazily builds one shared BillingClient and, while it is not ready, queues callers in waiting
 * until a single connection attempt reports back through flush(). catalog must run before
 * purchase, because it fills the details cache that purchase reads. purchase records a pending
 * product and promise pair that the PurchasesUpdatedListener takes and clears. Updates that arrive
 * with no pending pair become a purchasesChanged event instead, and failures are turned into
 * string codes by code().
 */
package app.torsarix.billing

import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.AcknowledgePurchaseParams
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

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PlayBillingModule : Module() {
  /**
   * Built on first use by connected() and then reused; OnDestroy ends the connection and drops it,
   * so the next call builds a new client.
   */
  private var client: BillingClient? = null
  /**
   * Read and written only under the waiting lock; true while a startConnection result is still
   * outstanding.
   */
  private var connecting = false
  /**
   * Holds the product id and promise of the open billing flow; while it is non-null, purchase
   * rejects new flows.
   */
  private var pendingPurchase: Pair<String, Promise>? = null
  private val waiting: MutableList<(BillingResult) -> Unit> = mutableListOf()
  /**
   * Filled by catalog and keyed by product id; purchase rejects any id that is missing here.
   */
  private val details: MutableMap<String, ProductDetails> = mutableMapOf()

  private val purchasesUpdated = PurchasesUpdatedListener { result, purchases ->
    val pending = pendingPurchase
    // Taking and clearing the pair before branching means a purchase promise is settled at most
    // once, whatever updates follow.
    pendingPurchase = null
    if (pending == null) {
      // With no flow pending, only successful updates reach JavaScript, and as a bare event that
      // carries no data; other codes are dropped.
      if (result.responseCode == BillingClient.BillingResponseCode.OK) {
        sendEvent("purchasesChanged", emptyMap<String, Any>())
      }
      return@PurchasesUpdatedListener
    }

    val (productId, promise) = pending
    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        // If no returned purchase contains the product, purchaseState is null and the else branch
        // rejects.
        val purchase = purchases?.firstOrNull { it.products.contains(productId) }
        when (purchase?.purchaseState) {
          Purchase.PurchaseState.PURCHASED -> promise.resolve(mapOf("result" to "completed", "purchase" to purchase!!.toMap()))
          // A pending purchase resolves without purchase data; its later completion arrives with
          // pendingPurchase already null, so it surfaces only as purchasesChanged.
          Purchase.PurchaseState.PENDING -> promise.resolve(mapOf("result" to "pending"))
          else -> promise.reject("play_purchase_missing", "Play returned no purchase for $productId", null)
        }
      }
      // Cancelling is not treated as an error, so callers check result instead of catching.
      BillingClient.BillingResponseCode.USER_CANCELED -> promise.resolve(mapOf("result" to "cancelled"))
      else -> promise.reject(code(result), result.debugMessage, null)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("TorsarixPlayBilling")
    Events("purchasesChanged")

    OnDestroy {
      // Without this, a flow still open at teardown would leave its promise unsettled.
      pendingPurchase?.second?.reject("play_billing_disposed", "Billing module destroyed", null)
      pendingPurchase = null
      client?.endConnection()
      client = null
    }

    AsyncFunction("catalog") { productIds: List<String>, promise: Promise ->
      connected(promise) { billing ->
        val products = productIds.map {
          // Every requested id is queried as a subscription product.
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        }
        val query = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billing.queryProductDetailsAsync(query) { response, details ->
          if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            promise.reject(code(response), response.debugMessage, null)
            return@queryProductDetailsAsync
          }

          val offers = details.productDetailsList.flatMap { product ->
            this@PlayBillingModule.details[product.productId] = product
            product.subscriptionOfferDetails.orEmpty()
              .filter { it.offerId == null }
              .mapNotNull { offer ->
                val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return@mapNotNull null
                mapOf(
                  "productId" to product.productId,
                  "basePlanId" to offer.basePlanId,
                  "offerToken" to offer.offerToken,
                  "billingPeriod" to phase.billingPeriod,
                  "displayPrice" to phase.formattedPrice,
                  "priceMicros" to phase.priceAmountMicros.toDouble(),
                  "currencyCode" to phase.priceCurrencyCode,
                )
              }
          }
          promise.resolve(offers)
        }
      }
    }

    AsyncFunction("purchases") { promise: Promise ->
      connected(promise) { billing ->
        val query = QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
        billing.queryPurchasesAsync(query) { response, purchases ->
          if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            promise.reject(code(response), response.debugMessage, null)
            return@queryPurchasesAsync
          }
          promise.resolve(purchases.map { it.toMap() })
        }
      }
    }

    AsyncFunction("purchase") { productId: String, offerToken: String, account: String, replacingPurchaseToken: String?, promise: Promise ->
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // The listener can match a result to only one pending pair, so a second flow is refused.
      if (pendingPurchase != null) {
        promise.reject("play_purchase_in_progress", "Another purchase is in progress", null)
        return@AsyncFunction
      }
      val product = details[productId] ?: run {
        promise.reject("product_unavailable", "Load the catalog before purchasing $productId", null)
        return@AsyncFunction
      }

      connected(promise) { billing ->
        val params = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offerToken)
            .build()))
          .setObfuscatedAccountId(account)
        if (replacingPurchaseToken != null) {
          // Replaces the subscription identified by the old token, using time proration.
          params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(replacingPurchaseToken)
            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
            .build())
        }

        // The pair is set before launching so that any result reaching the listener finds this
        // promise.
        pendingPurchase = productId to promise
        val response = billing.launchBillingFlow(activity, params.build())
        // The identity check settles the promise here only if the listener has not already taken
        // it, which avoids settling it twice.
        if (response.responseCode != BillingClient.BillingResponseCode.OK && pendingPurchase?.second === promise) {
          pendingPurchase = null
          if (response.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            promise.resolve(mapOf("result" to "cancelled"))
          } else {
            promise.reject(code(response), response.debugMessage, null)
          }
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("acknowledge") { token: String, promise: Promise ->
      connected(promise) { billing ->
        val request = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        billing.acknowledgePurchase(request) { response ->
          if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            // Success resolves with null and carries no data.
            promise.resolve(null)
          } else {
            promise.reject(code(response), response.debugMessage, null)
          }
        }
      }
    }

    AsyncFunction("manage") { productId: String? ->
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // Opens Play's subscription management page for this app; when productId is given, an sku
      // parameter is added.
      val uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
        .appendQueryParameter("package", activity.packageName)
      if (productId != null) uri.appendQueryParameter("sku", productId)
      activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Runs block with a ready client at once; otherwise it queues the block, and a failed connection
   * rejects promise with the mapped code.
   */
  private fun connected(promise: Promise, block: (BillingClient) -> Unit) {
    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    // Uses the application context, so the client does not hold on to an activity.
    val current = client ?: BillingClient.newBuilder(context.applicationContext)
      .setListener(purchasesUpdated)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build()
      .also { client = it }

    if (current.isReady) {
      block(current)
      return
    }

    // Queue the block; only the first caller starts the connection, the rest wait for its result.
    synchronized(waiting) {
      waiting.add { result ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          block(current)
        } else {
          promise.reject(code(result), result.debugMessage, null)
        }
      }
      if (connecting) return
      connecting = true
    }

    current.startConnection(object : BillingClientStateListener {
      // Setup success or failure is passed to every queued block.
      override fun onBillingSetupFinished(result: BillingResult) = flush(result)

      // A disconnect is reported as SERVICE_DISCONNECTED, so queued blocks reject instead of
      // waiting forever.
      override fun onBillingServiceDisconnected() = flush(
        BillingResult.newBuilder()
          .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
          .setDebugMessage("Play Billing service disconnected")
          .build()
      )
    })
  }

  private fun flush(result: BillingResult) {
    // The list is copied and cleared under the lock, then run outside it, so a callback that
    // queues more work through connected does not change the list while it is being iterated.
    val operations = synchronized(waiting) {
      connecting = false
      waiting.toList().also { waiting.clear() }
    }
    operations.forEach { it(result) }
  }

  /**
   * Codes without their own name keep the number; for example, ERROR (6) becomes
   * "play_billing_error_6".
   */
  private fun code(result: BillingResult): String = when (result.responseCode) {
    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "play_item_already_owned"
    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "product_unavailable"
    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
    BillingClient.BillingResponseCode.NETWORK_ERROR,
    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "play_service_unavailable"
    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "play_developer_error"
    else -> "play_billing_error_${result.responseCode}"
  }

  private fun Purchase.toMap() = mapOf(
    "token" to purchaseToken,
    "productIds" to products,
    "orderId" to orderId,
    "state" to when (purchaseState) {
      Purchase.PurchaseState.PURCHASED -> "purchased"
      Purchase.PurchaseState.PENDING -> "pending"
      else -> "unspecified"
    },
    "acknowledged" to isAcknowledged,
    "autoRenew" to isAutoRenewing,
    "purchaseTime" to purchaseTime.toDouble(),
    "account" to accountIdentifiers?.obfuscatedAccountId,
  )
}
