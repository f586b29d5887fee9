/*
 * Runs an in-app subscription purchase on Play Billing and waits for the backend to reflect it.
 * purchaseClick opens the billing connection. On a successful setup, querySkuDetails runs on the
 * io scope: it reports an existing gold subscription through onAlreadyPurchased, or else launches
 * the billing flow. The flow's outcome reaches purchasesUpdatedListener, and a purchased gold item
 * leads to onPurchaseSuccess. That method re-fetches the user from the Dispatcher's app state
 * until the tier leaves Silver, then calls onSuccess or onFailure on the main thread. Extension
 * properties below turn billing results and purchases into log text.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.Application
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.safeMessage
import casa.keys.vault.model.User.Tier.Silver
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.delay
import org.jetbrains.anko.browse

/**
 * Callers supply the success and failure callbacks. The default onAlreadyPurchased shows an error
 * dialog whose OK button only closes it.
 */
class Billing(val activity: BaseActivity, val onSuccess: () -> Unit,
              val onFailure: () -> Unit,
              val onAlreadyPurchased: () -> Unit = {
                  activity.alertDialog(
                          R.string.error_generic_title, R.string.already_purchased_explanation, android.R.string.ok,
                          {

                          }, image = R.drawable.ic_error_thin_icon
                  )
              }) {

    companion object : LoggerCompanion(Billing::class) {

        const val SKU_GOLD = "gold"
        /**
         * SKU_LIST drives the details query, while SKU_GOLD is matched against returned details
         * and purchases.
         */
        val SKU_LIST = listOf(SKU_GOLD)
        /**
         * The poll budget is 15 attempts at 2000 ms each, so at most 30 s of waiting.
         */
        const val IAP_POLL_MAX_COUNT = 15
        const val IAP_POLL_INTERVAL = 2000L

    }

    // Receives the results of launchBillingFlow. Only OK with a non-null list reaches
    // handlePurchase. Cancellation and other errors end the connection without calling onFailure.
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

        logger.info("purchasesUpdated: " + billingResult.verboseResult)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (purchase in purchases) {

                handlePurchase(purchase)

            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) { // Handle an error caused by a user cancelling the purchase flow.

            logger.warn("user cancelled purchase")

            billingClient.endConnection()

        } else {

            logger.error("other error")

            billingClient.endConnection()

        }

    }

    // Assigned in init, which runs after purchasesUpdatedListener is initialised above, so the
    // builder gets a non-null listener.
    private var billingClient: BillingClient

    init {
        // Play Billing requires pending-purchase support to be enabled before build.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
    }

    private fun handlePurchase(purchase: Purchase) {

        logger.info("handlePurchase: " + purchase.verboseResult)

        // PENDING and UNSPECIFIED_STATE purchases are only logged and trigger no callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // A purchase without the gold SKU leaves the connection open.
            if (purchase.skus.contains(SKU_GOLD)) {

                billingClient.endConnection()

                activity.main { onPurchaseSuccess() }

            }

        }

    }

    // Returns the activity, not a result. The outcome is reported only through onSuccess or
    // onFailure.
    private fun onPurchaseSuccess(): BaseActivity {

        // The non-null assertion throws if there is no Dispatcher or no user, before any progress
        // dialog appears.
        val user = Dispatcher.instance?.appState?.user!!

        activity.main {

            // The dialog is dismissed in the finally block below, on success, failure or
            // exception.
            val di = showProgress(activity, activity.getString(R.string.updating_ellipse))

            (activity.application as Application).trackMixPanelEvent("IAP Subscription Confirmed")

            (activity.application as Application).trackBranchEvent("subscription.iapConfirmed")

            // Polling runs on the io scope so that delay does not block the UI thread.
            activity.io {

                try {

                    logger.debug("polling for tier update: $user")

                    // The first refresh is dispatched before the loop. Inside it, pollCount runs
                    // from 1 to 14 with a refresh each time; at 15 the check fails and the loop
                    // breaks. That gives 15 refreshes and 15 delays in total.
                    var pollCount = 0

                    // Refresh the user until the purchased tier shows up or the poll limit is reached.
                    Dispatcher.instance?.dispatchSync(UserUpdateOutsideAppAction(user))

                    // The loop ends early once any refresh moves the user off Silver.
                    while (Dispatcher.instance?.appState?.user?.tier == Silver) {

                        logger.debug("user tier not updated: " + Dispatcher.instance?.appState?.user + ", delaying: " + IAP_POLL_INTERVAL + " ms")

                        delay(IAP_POLL_INTERVAL)

                        pollCount++

                        if (Dispatcher.instance?.appState?.user?.tier == Silver && pollCount < IAP_POLL_MAX_COUNT) {

                            Dispatcher.instance?.dispatchSync(UserUpdateOutsideAppAction(user))

                        } else {

                            break

                        }

                    }

                    // The tier after the last poll decides the outcome. A user still on Silver
                    // after 30 s counts as a failure.
                    if (Dispatcher.instance?.appState?.user?.tier == Silver) {

                        activity.main { onFailure() }

                    } else {

                        // Device groups are refreshed only after the new tier is visible.
                        Dispatcher.instance?.dispatch(UpdateDeviceGroupsAction())

                        activity.main { onSuccess() }

                    }

                } catch (e: Exception) {

                    // On an exception neither callback runs; only the log and the dialog dismissal
                    // happen.
                    logger.error(e.safeMessage, e)

                } finally {

                    activity.main { di.dismiss() }

                }

            }
        }

        return activity

    }

    // Fetches subscription details, checks existing purchases, then either stops or opens the
    // purchase flow.
    private suspend fun querySkuDetails() {

        val skuParamsBuilder = SkuDetailsParams.newBuilder().apply {

            this.setType(BillingClient.SkuType.SUBS)

            this.setSkusList(SKU_LIST)

        }

        val skuDetailsResult = billingClient.querySkuDetails(skuParamsBuilder.build())

        logger.info("skuDetailsResult.billingResult: " + skuDetailsResult.billingResult.verboseResult + ", count: " + skuDetailsResult.skuDetailsList?.size)

        skuDetailsResult.skuDetailsList?.forEach { skuDetails -> logger.info("SKU: " + skuDetails.sku + ", title: " + skuDetails.title + ", " + skuDetails.description + ": " + skuDetails.price + " " + skuDetails.priceCurrencyCode + " trialPeriod: " + skuDetails.freeTrialPeriod) }

        // Existing subscriptions are checked before launching, so an owner is not sent through the
        // flow again.
        val purchasedSkuHistoryRes = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)

        logger.info("purchasedSkuHistoryRes: " + purchasedSkuHistoryRes.billingResult.verboseResult + ", count: " + purchasedSkuHistoryRes.purchasesList.size)

        // If the purchases query fails, the ownership check is skipped and the flow proceeds.
        if (BillingClient.BillingResponseCode.OK == purchasedSkuHistoryRes.billingResult.responseCode) {

            logger.debug("purchased skus: " + purchasedSkuHistoryRes.purchasesList.flatMap { it.skus }.joinToString(","))

            purchasedSkuHistoryRes.purchasesList.forEach {

                logger.debug("dev payload: " + it.developerPayload)

                logger.debug("orig json: " + it.originalJson)

            }

            // Any purchase listing the gold SKU counts, whatever its purchase state.
            val hasGoldSub = purchasedSkuHistoryRes.purchasesList.firstOrNull { it.skus.contains(SKU_GOLD) }

            if (hasGoldSub != null) {

                logger.debug("has active gold sub purchased via iap, returning")

                billingClient.endConnection()

                activity.main { onAlreadyPurchased() }

                return

            }

        }

        val skuDetails = skuDetailsResult.skuDetailsList?.firstOrNull { skuDetails -> skuDetails.sku == SKU_GOLD }

        // This branch is hit when the details list is null or lacks gold. It only logs: the
        // connection stays open and no callback runs.
        if (skuDetails == null) {

            logger.error("could not get sku:" + SKU_GOLD)

        } else {

            val user = Dispatcher.instance?.appState?.user

            val purchaseParamsBuilder = BillingFlowParams.newBuilder().apply {

                this.setSkuDetails(skuDetails)

                // The account id is attached only when the app state has a user.
                if (user != null) {

                    logger.debug("setObfuscatedAccountId: " + user.id)

                    this.setObfuscatedAccountId(user.id)

                }

            }

            // The purchase outcome arrives asynchronously in purchasesUpdatedListener, not in this
            // return value.
            val launchFlowResponse = billingClient.launchBillingFlow(activity, purchaseParamsBuilder.build())

            logger.info("launchFlowResponse: " + launchFlowResponse.verboseResult)

        }

    }

    // Entry point for the purchase button. Each call starts a new connection attempt on the shared
    // client.
    fun purchaseClick() {

        logger.debug("starting connection.")

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {

                logger.warn("onBillingServiceDisconnected")

            }

            // Response codes other than OK and BILLING_UNAVAILABLE are only logged.
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                logger.info("onBillingSetupFinished: " + billingResult.verboseResult)

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    activity.io { querySkuDetails() }

                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {

                    // When billing is unavailable on the device, the user is sent to an external
                    // page in the browser instead.
                    activity.browse("https://vendor.example/gold")

                }

            }
        })

    }

}

/**
 * For example, a cancelled flow with message "x" renders as "USER_CANCELED(1): x".
 */
val BillingResult.verboseResult: String
    get() = "${this.responseCodeString}(${this.responseCode}): ${this.debugMessage}"

/**
 * Codes not listed here map to UNKNOWN_RESPONSE_CODE, so new library codes still format.
 */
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
 * Puts the state name, token, account identifiers, order, flags, SKUs and raw JSON on one log
 * line.
 */
val Purchase.verboseResult: String
    get() {
        return "${this.purchaseStateString}(${this.purchaseState}): ${this.purchaseToken}, obfuscatedAccountId:${this.accountIdentifiers?.obfuscatedAccountId}, obfuscatedProfileId:${this.accountIdentifiers?.obfuscatedProfileId}, developerPayload:${this.developerPayload}, orderId:${this.orderId}, isAcknowledged:${this.isAcknowledged}, isAutoRenewing:${this.isAutoRenewing}, skus:${this.skus.joinToString(",")}, originalJson:${this.originalJson}"
    }

/**
 * Any state other than the three listed becomes UNKNOWN_PURCHASE_STATE.
 */
val Purchase.purchaseStateString: String
    get() {
        return when (this.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED_STATE"
            Purchase.PurchaseState.PURCHASED -> "PURCHASED"
            Purchase.PurchaseState.PENDING -> "PENDING"
            else -> "UNKNOWN_PURCHASE_STATE"
        }
    }
