// Stand-in for Google Play Billing 8's Purchase and AccountIdentifiers
// (com.android.billingclient.api), written from PlayBillingModule's calls. Only PlayStore makes them.
package com.android.billingclient.api

class Purchase internal constructor(
  val products: List<String>,
  internal val productType: String,
  val purchaseToken: String,
  val orderId: String?,
  val purchaseState: Int,
  val purchaseTime: Long,
  val accountIdentifiers: AccountIdentifiers?,
) {
  var isAcknowledged = false
    internal set

  /** The stand-in store never cancels a subscription, so every subscription renews. */
  val isAutoRenewing: Boolean get() = productType == BillingClient.ProductType.SUBS

  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?)
