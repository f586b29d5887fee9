/*
 * Holds the observable state behind a wallet transaction list, along with the handlers its rows
 * and QR scanner use. When created, the model registers with the dispatcher, and each later
 * notification arrives through update and refreshes the UI state. mapTransactions finds a wallet
 * group, either directly or by coin and the test-net flag. It builds that group's rows from the
 * current app state and swaps them into transactionList, while walletAccountId follows the group's
 * newest account. The click and scan handlers read the app state when they are called and invoke
 * their callbacks only once every record they need has been found.
 */
package casa.keys.vault.viewmodel.transactions

import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.redux.impl.composite.coinForWalletAccountId
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.toolbox.UserInputParser
import casa.keys.vault.ui.components.transactions.TransactionClickListeners
import casa.keys.vault.util.firstOrNullForCoin
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.viewmodel.SwipeRefreshViewModel
import casa.keys.vault.safeLet
import casa.keys.vault.safeSwap
import java.math.BigInteger
import java.util.Observable
import java.util.UUID

abstract class TransactionListViewModel : SwipeRefreshViewModel() {
    /**
     * Starts empty and is changed only by mapTransactions. It keeps its previous value if the
     * mapped group has no accounts.
     */
    val walletAccountId = mutableStateOf("")
    /**
     * A Compose snapshot list held by a val. mapTransactions fills it through safeSwap rather than
     * by reassigning the property.
     */
    val transactionList = mutableStateListOf<TransactionComposite.TransactionItemData>()

    /**
     * Delegates to txClickListeners, so each read builds a new TransactionClickListeners bound to
     * this model.
     */
    val transactionClickListeners
        get() = txClickListeners

    override fun onCreate(owner: LifecycleOwner) {
        // Registering as an observer routes later dispatcher notifications to update. The explicit
        // updateUiState below then fills the state once without waiting for a notification.
        dispatcher?.addObserver(this)
        super.onCreate(owner)
        updateUiState()
    }

    /**
     * map transactions for the given coin
     */
    fun mapTransactions(deviceGroupState: DeviceGroupState, coin: Coin = Bitcoin) {
        // Nothing is mapped when there is no app state or no wallet group for the coin on the
        // selected network. The matching group is read again from the app state by its id before
        // it is mapped.
        safeLet(Dispatcher.instance?.appState) { appState ->
            deviceGroupState.deviceGroup.walletGroups.firstOrNullForCoin(
                coin = coin,
                testNetSelected = appState.testNetSelected
            )?.let { coinWalletGroup ->
                appState.walletGroupFromId(coinWalletGroup.id)?.run {
                    mapTransactions(this)
                }
            }
        }
    }

    /**
     * map transactions for the given wallet group
     */
    fun mapTransactions(walletGroup: WalletGroup) {
        safeLet(Dispatcher.instance?.appState) { appState ->
            val txs = TransactionComposite.mapTxsPurchases(walletGroup.id, appState)
            // maxByOrNull picks the account with the latest createdAt. For example, of accounts
            // created at 100 and 250 it picks the one at 250. An empty account list gives null and
            // leaves walletAccountId unchanged.
            walletGroup.walletAccounts.maxByOrNull { it.createdAt }?.let {
                walletAccountId.value = it.id
            }
            // The rows come from mapTxsPurchases for this group id and the current app state.
            safeSwap(transactionList, txs)
        }
    }

    /**
     * Binds the completed and in-progress handlers as function references.
     */
    val txClickListeners: TransactionClickListeners
        get() = TransactionClickListeners(::onSelectCompletedTx, ::onSelectInProgressTx)

    /**
     * The walletAccountId parameter shadows the property. onClick runs only if the account's
     * one-to-many ids give a wallet group id and that group exists in the app state. Otherwise the
     * click does nothing.
     */
    fun onSelectCompletedTx(walletAccountId: String, onClick: () -> Unit) {
        val balancesState: CasaReduxState? = Dispatcher.instance?.appState
        val walletGroupId = appState?.safeWalletAccountOneToManyIds(walletAccountId)
            ?.walletGroupId
        safeLet(balancesState, walletGroupId) { appState, walletGroupId ->
            appState.walletGroupFromId(walletGroupId)?.run {
                onClick()
            }
        }
    }

    fun onSelectInProgressTx(
        tx: CasaTx.TxStub,
        onClick: (
            bitcoinShortCode: String,
            txId: String,
            accountNumber: Int,
            multiSigWalletId: String?,
            multiSigDeviceGroupId: String,
        ) -> Unit,
    ) {
        // Each lookup passes null along, so a missing account or group ends the chain and onClick
        // is never called.
        val appState: CasaReduxState? = Dispatcher.instance?.appState
        val walletAccount: WalletAccount? = appState?.walletAccountFromId(tx.walletAccountId)
        // Takes the id of the first key whose locationType is "a". This can be null and is passed
        // to onClick as it is.
        val multiSigWalletServerId: String? =
            walletAccount?.keys?.find { key -> key.locationType == "a" }?.id
        val walletGroupId = walletAccount?.walletGroupId
        val walletGroup: WalletGroup? = walletGroupId?.let { appState?.walletGroupFromId(it) }
        // onClick receives the group's coinType as the short code and keyPathAccount as the
        // account number.
        safeLet(walletAccount, walletGroup) { walletAccount, walletGroup ->
            onClick(
                walletGroup.coinType,
                tx.id,
                walletAccount.keyPathAccount,
                multiSigWalletServerId,
                walletGroup.deviceGroupId
            )
        }
    }

    /**
     * Turns a scanned payment request into either a send-confirmation transition or an alert. If
     * the scan result, app state, fiat price, balance, account ids or source address is missing,
     * it returns without any alert.
     */
    private fun onScan(
        walletAccountId: String,
        data: Intent?,
        transitionWalletSendConfirmActivity: (
            coinCode: String,
            srcAmount: BigInteger,
            destAddress: String,
            deviceGroupId: String?,
            walletGroupId: String,
            walletAccountId: String,
            srcAddress: String,
            transactionId: String
        ) -> Unit,
        showAlertWithString: (Int, Int) -> Unit,
    ) {
        val rawScanValue = data?.extras?.getString("SCAN_RESULT")
        val balancesState = appState
        val exchangeRate = appState?.let { it.composite() }?.currencyComposite?.currentFiatPrice()
        val currentBalance = appState?.walletBalances?.get(walletAccountId)
        val walletAccountIds = appState?.safeWalletAccountOneToManyIds(walletAccountId)
        val walletAccount = appState?.walletAccountFromId(walletAccountId)
        val srcAddress = walletAccount?.currentAddress?.address
        safeLet(
            rawScanValue,
            balancesState,
            exchangeRate,
            currentBalance,
            walletAccountIds,
            srcAddress,
        ) { rawScanValue, balancesState, exchangeRate, currentBalance, walletAccountIds, srcAddress ->
            val scannedInvoice = UserInputParser.parse(rawScanValue)
            // A null parse result means the scanned text was not recognized. That case is handled
            // by the generic invalid-QR alert in the else branch.
            if (scannedInvoice != null) {
                val coin = balancesState.coinForWalletAccountId(walletAccountId)
                // The calculator caps amounts at the account balance and falls back to USD when no
                // currency composite is available.
                val amountCalculator = AmountCalculator(
                    coin = coin,
                    price = exchangeRate,
                    maxCrypto = currentBalance.balance,
                    fiatCurrency = Dispatcher.currencyComposite?.currentCurrency()
                        ?: FiatCurrency.USD
                )
                // A new id is generated for each scan and passed on to the confirmation step.
                val transactionId = UUID.randomUUID().toString()
                var hasError = false

                // validate
                when {
                    // when runs only the first matching branch, so the balance check happens only
                    // when the invoice's coin matches the account's coin.
                    scannedInvoice.coin != coin -> {
                        hasError = true
                        showAlertWithString(
                            R.string.pay_tab_error_wrong_network_title,
                            R.string.pay_tab_error_wrong_network_body,
                        )
                    }
                    scannedInvoice.amount != null -> {
                        // The comparison is strict. With a balance of 50000, an invoice for 50000
                        // passes and one for 50001 shows the over-balance alert.
                        if (scannedInvoice.amount!! > amountCalculator.maxCrypto) {
                            hasError = true
                            showAlertWithString(
                                R.string.pay_tab_error_amount_more_than_balance_title,
                                R.string.pay_tab_error_amount_more_than_balance_body,
                            )
                        }
                    }
                }

                if (!hasError) {
                    // An amount in the invoice takes priority. Otherwise the calculator's amount
                    // is used if amtIsValid accepts it, converted by toSmallUnits.
                    if (scannedInvoice.amount != null) {

                        transitionWalletSendConfirmActivity(
                            coin.shortCode,
                            scannedInvoice.amount!!,
                            scannedInvoice.address,
                            walletAccountIds.deviceGroupId,
                            walletAccountIds.walletGroupId,
                            walletAccountIds.walletAccountId,
                            srcAddress,
                            transactionId,
                        )
                    } else if (amountCalculator.amtIsValid()) {
                        transitionWalletSendConfirmActivity(
                            coin.shortCode,
                            amountCalculator.toSmallUnits(),
                            scannedInvoice.address,
                            walletAccountIds.deviceGroupId,
                            walletAccountIds.walletGroupId,
                            walletAccountIds.walletAccountId,
                            srcAddress,
                            transactionId,
                        )
                    } else {
                        // no amount in invoice, and invalid amount from user
                        showAlertWithString(
                            R.string.pay_tab_error_no_amount_in_qr_scan_title,
                            R.string.pay_tab_error_no_amount_in_qr_scan_body,
                        )
                    }
                }
            } else {
                showAlertWithString(R.string.error_generic_title,
                    R.string.pay_tab_error_invalid_qr_code)
            }
        }
    }

    /**
     * Observer callback from the registration in onCreate. It ignores the observable and argument
     * and refreshes the whole UI state.
     */
    override fun update(observable: Observable?, arg: Any?) {
        updateUiState()
    }

    companion object : LoggerCompanion(TransactionListViewModel::class)
}
