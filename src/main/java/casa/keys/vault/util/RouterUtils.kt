/*
 * Turns a bitcoin URI into an intent for the send flow. When the URI carries both an address and
 * an amount, it takes the funding IDs that the balance composite returns for that amount and
 * targets the confirmation screen. Otherwise, an address alone opens the amount-entry screen with
 * that account's balance and fiat price. If neither path yields an intent, an invalid-URI alert is
 * shown and null is returned.
 */
package casa.keys.vault.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.WalletSendAmountActivity
import casa.keys.vault.activity.WalletSendConfirmationActivity
import casa.keys.vault.crypto.BitcoinUriUtils
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import java.math.BigInteger
import java.util.UUID

/**
 * The result is null when the URI doesn't parse, has no address, appState is null, or no funding
 * origin comes back. In that case the alert needs context to be a MainActivity.
 */
fun getIntentForBitcoinURI(context: Context, appState: CasaReduxState?, uri: Uri): Intent? {
    logger.debug("Handling uri: $uri")

    return BitcoinUriUtils.getDataFromUriString(uri.toString()).run {
        // Try to send amount
        safeLet(this?.destinationAddress, this?.amount) { destinationAddress, bitcoinUriAmount ->
            appState?.composite()?.balanceComposite?.getLowestSecurityFundingOriginIdsForSendAmount(bitcoinUriAmount, appState.appCoin)?.let {
                // Each handled URI gets a fresh idempotency token, and the URI message becomes the
                // memo.
                WalletSendConfirmationActivity.intent(
                    context = context,
                    coinShortCode = appState.appCoin.shortCode,
                    amount = bitcoinUriAmount,
                    address = destinationAddress,
                    deviceGroupId = it.deviceGroupId,
                    walletGroupId = it.walletGroupId,
                    walletAccountId = it.walletAccountId,
                    selectedAddresses = null,
                    idempotencyToken = UUID.randomUUID().toString(),
                    memo = this?.message
                )
            }
        }
        ?: run {
            // Else try to open wallet to send screen
            when (this?.destinationAddress) {
                // Without an address there is nothing to send to, so the result stays null and the
                // alert is shown.
                null -> null
                else -> {
                    // This branch also runs when an amount was present but no origin was found for
                    // it. ZERO is passed because no amount is known yet.
                    appState?.composite()?.balanceComposite?.getLowestSecurityFundingOriginIdsForSendAmount(BigInteger.ZERO, appState.appCoin)?.let { balance ->
                        val availableToSpendAmount: BigInteger = appState.walletBalances?.get(balance.walletAccountId)?.balance ?: BigInteger.ZERO
                        WalletSendAmountActivity.intent(
                            context = context,
                            walletBalance = availableToSpendAmount,
                            deviceGroupId = balance.deviceGroupId,
                            walletGroupId = balance.walletGroupId,
                            walletAccountId = balance.walletAccountId,
                            price = appState.composite()?.currencyComposite?.currentFiatPrice() ?: 0.0,
                            coinShortCode = appState.appCoin.shortCode,
                            memo = this.message,
                            destinationAddress = this.destinationAddress
                        )
                    }
                }
            }
        }.run {
            // The cast throws if context is not a MainActivity.
            if (this == null) {
                (context as MainActivity).alertDialog(
                    R.string.invalid_bitcoin_uri,
                    R.string.invalid_bitcoin_uri_msg,
                    R.string.ok,
                    { }
                )
            }
            // The intent, or null, is passed through unchanged to the caller.
            this
        }
    }
}
