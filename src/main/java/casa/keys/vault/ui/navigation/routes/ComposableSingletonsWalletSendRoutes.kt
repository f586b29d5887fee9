/*
 * Opens the signature status screen for a transaction that was just sent. It gets
 * WalletSendViewModel from the nav graph's ViewModelStoreOwner, so it shares the instance with any
 * screen that asks the same owner. It looks for the account key whose locationType equals "a".
 * Inside LaunchedEffectSingle, safeLet passes the coin short code, transaction id, key path
 * account, that key's id and the device group id to a block. The block ends the send wizard, then
 * starts TransactionSignaturesStatusActivity from the current MainActivity.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.safeLet
import casa.keys.vault.ui.components.util.LaunchedEffectSingle
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

// Finishes the send wizard and opens the signature status screen for the sent transaction.
val walletSendCompleteContent: @Composable (NavBackStackEntry) -> Unit = { it: NavBackStackEntry ->
    val navGraphViewModel = LocalNavGraphViewModelStoreOwner.current
    val viewModel = viewModel(WalletSendViewModel::class.java, navGraphViewModel)
    val context = LocalContext.current
    val currentActivity = context.getActivity() as MainActivity
    val walletAccount = viewModel.walletAccount
    val hardwareWalletKey = walletAccount?.keys?.find { key ->
        key.locationType == "a"
    }
    LaunchedEffectSingle {
        // The transaction id is read from tx's current value when the effect runs, not when this
        // content first composes.
        safeLet(
            viewModel.coin.shortCode,
            viewModel.tx.value?.id,
            walletAccount?.keyPathAccount,
            hardwareWalletKey?.id,
            viewModel.deviceGroupId,
        ) { shortcode, txId, keyPathAccount, keyId, deviceGroupId ->
            viewModel.finishSendTransactionWizard()

            // Arguments go to the intent in this exact order, which intent() relies on.
            val intent = TransactionSignaturesStatusActivity.intent(
                currentActivity,
                shortcode,
                txId,
                keyPathAccount,
                keyId,
                deviceGroupId
            )
            // The launch uses MainActivity's horizStartActivity and runs after
            // finishSendTransactionWizard.
            currentActivity.horizStartActivity(intent)
        }
    }
}
