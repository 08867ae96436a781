// Stand-in for Google Play Billing 8's request parameters (com.android.billingclient.api):
// PendingPurchasesParams, QueryProductDetailsParams, QueryPurchasesParams, BillingFlowParams and
// AcknowledgePurchaseParams, written from PlayBillingModule's calls. Builders check what Play checks.
package com.android.billingclient.api

class PendingPurchasesParams private constructor(internal val oneTimeProducts: Boolean) {
  class Builder internal constructor() {
    private var oneTimeProducts = false

    fun enableOneTimeProducts() = apply { oneTimeProducts = true }

    fun build() = PendingPurchasesParams(oneTimeProducts)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams private constructor(internal val productList: List<Product>) {
  class Product private constructor(internal val productId: String, internal val productType: String) {
    class Builder internal constructor() {
      private var productId: String? = null
      private var productType: String? = null

      fun setProductId(productId: String) = apply { this.productId = productId }

      fun setProductType(productType: String) = apply { this.productType = productType }

      fun build() = Product(requireNotNull(productId) { "No product id" }, requireNotNull(productType) { "No product type" })
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  class Builder internal constructor() {
    private var productList: List<Product> = emptyList()

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build(): QueryProductDetailsParams {
      require(productList.isNotEmpty()) { "No products asked for" }
      require(productList.map { it.productType }.distinct().size == 1) { "Products of more than one type asked for" }
      return QueryProductDetailsParams(productList)
    }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams private constructor(internal val productType: String) {
  class Builder internal constructor() {
    private var productType: String? = null

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = QueryPurchasesParams(requireNotNull(productType) { "No product type" })
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams private constructor(
  internal val productDetailsParamsList: List<ProductDetailsParams>,
  internal val obfuscatedAccountId: String?,
  internal val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
  class Builder internal constructor() {
    private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
    private var obfuscatedAccountId: String? = null
    private var subscriptionUpdateParams: SubscriptionUpdateParams? = null

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }

    fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }

    fun build(): BillingFlowParams {
      require(productDetailsParamsList.isNotEmpty()) { "No product to buy" }
      return BillingFlowParams(productDetailsParamsList, obfuscatedAccountId, subscriptionUpdateParams)
    }
  }

  class ProductDetailsParams private constructor(internal val productDetails: ProductDetails, internal val offerToken: String) {
    class Builder internal constructor() {
      private var productDetails: ProductDetails? = null
      private var offerToken: String? = null

      fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

      fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }

      fun build() = ProductDetailsParams(
        requireNotNull(productDetails) { "No product details" },
        requireNotNull(offerToken) { "No offer token" },
      )
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  /** The stand-in store replaces [oldPurchaseToken]'s purchase at once, as time proration does. */
  class SubscriptionUpdateParams private constructor(internal val oldPurchaseToken: String, internal val replacementMode: Int) {
    /**
     * Only WITH_TIME_PRORATION is defined here, while Play's ReplacementMode has further modes;
     * the builder below stores any int it is given, default 0, and checks none.
     */
    object ReplacementMode {
      const val WITH_TIME_PRORATION = 1
    }

    class Builder internal constructor() {
      private var oldPurchaseToken: String? = null
      private var replacementMode = 0

      fun setOldPurchaseToken(purchaseToken: String) = apply { oldPurchaseToken = purchaseToken }

      fun setSubscriptionReplacementMode(mode: Int) = apply { replacementMode = mode }

      fun build() = SubscriptionUpdateParams(requireNotNull(oldPurchaseToken) { "No token of the purchase being replaced" }, replacementMode)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
  class Builder internal constructor() {
    private var purchaseToken: String? = null

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "No purchase token" })
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
