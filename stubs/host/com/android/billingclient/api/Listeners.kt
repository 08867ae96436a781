// Stand-in for Google Play Billing 8's listener interfaces (com.android.billingclient.api), written
// from PlayBillingModule's calls. The stand-in client calls them on the main looper.
package com.android.billingclient.api

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(result: BillingResult)
}
