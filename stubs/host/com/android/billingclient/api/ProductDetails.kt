// Stand-in for Google Play Billing 8's ProductDetails and QueryProductDetailsResult
// (com.android.billingclient.api), written from PlayBillingModule's calls. PlayStore builds them
// from its catalog file.
package com.android.billingclient.api

class ProductDetails internal constructor(
  val productId: String,
  internal val productType: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  /** A base plan (offerId null) or an offer on it; its pricing phases end with the base plan's price. */
  class SubscriptionOfferDetails internal constructor(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val pricingPhases: PricingPhases,
  )

  class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase internal constructor(
    val billingPeriod: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
  )
}

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)
