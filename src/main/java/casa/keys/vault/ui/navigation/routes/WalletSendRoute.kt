/*
 * Lists the send-flow routes, which all share the parent sendAmount; only the amount and
 * sweep-review routes carry path arguments.
 */
package casa.keys.vault.ui.navigation.routes

import casa.keys.vault.ui.navigation.NavigationRoute

sealed class WalletSendRoute(
    route: String
) : NavigationRoute(
    route, "sendAmount"
) {
    object WalletSendAmount : WalletSendRoute("sendAmount/{walletAccountId}")

    object WalletSendDestination : WalletSendRoute("sendDestination")

    object WalletSendBitcoinFeeRate : WalletSendRoute("sendBitcoinFeeRate")

    object WalletSigStatus : WalletSendRoute("sendSigStatus")

    object WalletSendReview : WalletSendRoute("sendReview")

    /**
     * deviceGroupId is a path placeholder that is filled in when navigating here.
     */
    object WalletSendReviewSweepFunds : WalletSendRoute("sendReviewSweepFunds/{deviceGroupId}")

    object WalletSelectAddress : WalletSendRoute("selectAddress")
}
