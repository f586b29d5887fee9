/*
 * Shows a receive screen for one wallet account: it resolves the account, coin, group ids and
 * keyset label from the app state, then turns the account's current address into an invoice URI
 * and a QR bitmap. When the state has no current address, it dispatches an address fetch and draws
 * the QR from the result. Between onStart and onStop, a background loop asks for a forced ingest
 * of the account every five seconds. When that loop reports a new transaction, it calls the cancel
 * callback on the main thread. setup must run before onStart, because the loop reads
 * walletAccountId.
 */
package casa.keys.vault.viewmodel.transactions

import android.graphics.Bitmap
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import casa.keys.vault.redux.impl.composite.WalletAccountComposite
import casa.keys.vault.redux.impl.composite.coinForWalletAccountId
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.ui.encodeStringToQrBitmap
import casa.keys.vault.ui.getScreenWidth
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.logger
import casa.keys.vault.safeLet
import casa.keys.vault.safeMessage
import casa.keys.vault.viewmodel.BaseReduxViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class WalletReceiveViewModel : BaseReduxViewModel() {
    /**
     * Only setup assigns this; reading it earlier throws, so setup has to come before
     * updateUiState or onStart.
     */
    lateinit var walletAccountId: String
    var forceIngestJob: Job? = null
    var walletGroupId: String? = null
    var deviceGroupId: String? = null
    var walletAccount: WalletAccount? = null
    /**
     * Stays Bitcoin until a lookup in updateUiState finds all three of ids, coin and account.
     */
    var coin: Coin = Bitcoin
    var onCancelPress: (() -> Unit)? = null

    /**
     * Left empty when the device group or its label is missing.
     */
    var keysetLabel: String = ""
    var qrCodeBmp: MutableState<Bitmap?> = mutableStateOf(null)

    fun setup(waId: String, onCancelPress: () -> Unit) {
        // Reloads only on the first call or a new id; a second call with the same id keeps the
        // first onCancelPress.
        if (!this@WalletReceiveViewModel::walletAccountId.isInitialized || waId != this@WalletReceiveViewModel.walletAccountId) {
            this@WalletReceiveViewModel.walletAccountId = waId
            this@WalletReceiveViewModel.onCancelPress = onCancelPress
            updateUiState()
        }
    }

    override fun updateUiState() {
        val oneToManyIds = appState?.let { it.safeWalletAccountOneToManyIds(walletAccountId) }
        val coin = appState?.let { it.coinForWalletAccountId(walletAccountId) }
        val walletAccount = appState?.let { it.walletAccountFromId(walletAccountId) }
        // The block runs only when all three lookups return non-null; otherwise the fields keep
        // their earlier values.
        safeLet(oneToManyIds, coin, walletAccount) { ids, c, wa ->
            this@WalletReceiveViewModel.coin = c
            this@WalletReceiveViewModel.walletGroupId = ids.walletGroupId
            this@WalletReceiveViewModel.deviceGroupId = ids.deviceGroupId
            this@WalletReceiveViewModel.walletAccount = wa
            this@WalletReceiveViewModel.keysetLabel =
                appState?.let { it.deviceGroupForId(ids.deviceGroupId)?.label } ?: ""
        }
        // Checks the locally looked-up account, not the field, so a stale field never skips the
        // fetch.
        val currentAddress = walletAccount?.currentAddress?.address
        if (currentAddress != null) {
            handleCurrentAddress(currentAddress)
        } else {
            isLoading.value = true
            dispatcher?.dispatchAndObserve(
                GetWalletAccountAddressAction(walletAccount?.id ?: walletAccountId)
            ) { action: Action ->
                if (action is GetWalletAccountAddressAction) isLoading.value = false
                when (action is GetWalletAccountAddressAction) {
                    true -> when (action.isSuccess) {
                        // The QR is drawn from the walletAccount field; when the lookup above
                        // found no account, the fetched one takes its place.
                        true -> {
                            if (walletAccount == null) this@WalletReceiveViewModel.walletAccount = action.walletAccount
                            // A fetched account without an address still yields a QR, built from
                            // an empty address.
                            handleCurrentAddress(action.walletAccount?.currentAddress?.address ?: "")
                        }
                        false -> Unit
                    }
                    false -> Unit
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Poll for incoming transactions every 5 seconds until one is found or the screen stops
        forceIngestJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch(Dispatchers.Default) {
            try {
                while (true) {
                    withContext(CoroutineScope(Dispatchers.IO + SupervisorJob()).coroutineContext) {
                        val result = Dispatcher.instance?.dispatchSync(
                            ForceIngestWalletAccountAction(walletAccountId, true)
                        ) as ForceIngestWalletAccountAction
                        // cancel here cancels the scope of this withContext block, so the loop
                        // leaves through the catch below and stops polling.
                        if (result.foundNewTx) {
                            cancel(CancellationException("new tx found"))
                            // onCancelPress is invoked on the main dispatcher because it leaves
                            // the screen.
                            CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                                onCancelPress?.invoke()
                            }
                        }
                    }
                    // At 5000 ms, the account is ingested about twelve times a minute while the
                    // screen is started.
                    delay(5000)
                }
            } catch (e: CancellationException) {
                logger.debug("stopping force ingest loop: ${e.safeMessage}")
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Cancelling before super.onStop stops the polling before the lifecycle moves on.
        forceIngestJob?.cancel(CancellationException("on stop called"))
        super.onStop(owner)
    }

    /**
     * Has no effect while the walletAccount field is null. An encoding error is logged and leaves
     * the last bitmap in place.
     */
    fun handleCurrentAddress(currentAddress: String) {
        try {
            walletAccount?.run {
                val uri = WalletAccountComposite.addressToInvoiceUri(currentAddress, this, null)
                // The bitmap is sized to the screen width and published through the observable
                // state.
                qrCodeBmp.value = encodeStringToQrBitmap(uri, getScreenWidth())
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    fun handleLauncherResult(result: ActivityResult) {
        result.data
        result.resultCode
    }
}
