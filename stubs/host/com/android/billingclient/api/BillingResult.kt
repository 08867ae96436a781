// Stand-in for Google Play Billing 8's BillingResult (com.android.billingclient.api), written from
// PlayBillingModule's calls: a response code (Play's numbers) and a debug message.
package com.android.billingclient.api

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
  class Builder internal constructor() {
    private var responseCode = BillingClient.BillingResponseCode.OK
    private var debugMessage = ""

    fun setResponseCode(code: Int) = apply { responseCode = code }

    fun setDebugMessage(message: String) = apply { debugMessage = message }

    fun build() = BillingResult(responseCode, debugMessage)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

internal fun billingResult(code: Int, message: String) =
  BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
