package casa.keys.vault.toolbox

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Reads as name(code): debug message, e.g. "OK(0): " when the debug message is empty.
 */
val BillingResult.verboseResult: String
    get() = "${this.responseCodeString}(${this.responseCode}): ${this.debugMessage}"

val BillingResult.responseCodeString: String
    get() = when (this.responseCode) {
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        else -> "UNKNOWN_RESPONSE_CODE"
    }

/**
 * The output includes the purchase token, both account identifiers and the full originalJson;
 * account identifiers print as "null" when absent.
 */
val Purchase.verboseResult: String
    get() {
        return "${this.purchaseStateString}(${this.purchaseState}): ${this.purchaseToken}, obfuscatedAccountId:${this.accountIdentifiers?.obfuscatedAccountId}, obfuscatedProfileId:${this.accountIdentifiers?.obfuscatedProfileId}, developerPayload:${this.developerPayload}, orderId:${this.orderId}, isAcknowledged:${this.isAcknowledged}, isAutoRenewing:${this.isAutoRenewing}, skus:${this.skus.joinToString(",")}, originalJson:${this.originalJson}"
    }

val Purchase.purchaseStateString: String
    get() {
        // Any state value not listed maps to UNKNOWN_PURCHASE_STATE.
        return when (this.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED_STATE"
            Purchase.PurchaseState.PURCHASED -> "PURCHASED"
            Purchase.PurchaseState.PENDING -> "PENDING"
            else -> "UNKNOWN_PURCHASE_STATE"
        }
    }
