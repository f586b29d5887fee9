/*
 * Runs a multi-step send flow for one wallet account: choosing the amount, the destination,
 * reviewing a draft transaction, signing it and leaving the flow. setup clears all per-send state
 * and loads the account, balance, price, coin and keyset data from appState. setupWithURIData and
 * setupSweepFunds call setup first and only then fill in the address and amount, because setup
 * would wipe them. getNextSendStep picks the screen from whether an address and a positive amount
 * exist, and reaching review means createTransaction, which deletes any earlier draft before
 * building a new one. confirmTransaction signs through an Ethereum action or
 * TransactionSignaturesLogicImpl, and onSuccessfullySignedTx then ends the flow or opens the
 * signature status screen.
 */
package casa.keys.vault.viewmodel.transactions

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.activity.FeeAdjustmentActivity
import casa.keys.vault.crypto.BitcoinJFactory
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.data.toCoin
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.model.AddressBalanceMemos
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.Key
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.safeStore
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.redux.impl.action.FetchWalletAccountAddressBalanceMemosAction
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import casa.keys.vault.redux.impl.action.SignEthereumTxAction
import casa.keys.vault.redux.impl.action.UpdateApplicationStatusAction
import casa.keys.vault.redux.impl.action.UpdateTransactionMemoAction
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.redux.impl.composite.coinForDeviceGroupId
import casa.keys.vault.redux.impl.composite.coinForWalletAccountId
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.redux.impl.composite.latestActiveWalletAccount
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.EnteredInvoice
import casa.keys.vault.ui.components.util.clearBackStackAndNavigateToPay
import casa.keys.vault.ui.components.util.clearBackStackAndNavigateToRoute
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.WalletSendRoute
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.transactionComposite
import casa.keys.vault.viewmodel.AlertModel
import casa.keys.vault.viewmodel.AmountNumberPadViewModel
import casa.keys.vault.safeLet
import casa.keys.vault.feeRateEstimateKey

import java.math.BigDecimal
import java.math.BigInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WalletSendViewModel : AmountNumberPadViewModel() {

    /**
     * Observable wallet group id, taken from the account's one-to-many ids in setup.
     */
    var walletGroupId: MutableState<String?> = mutableStateOf(null)
    /**
     * True only when the account expiration state is PostGracePeriod, as computed in setup.
     */
    val isAccountExpired = mutableStateOf(false)
    var isAccessExpired = false
    /**
     * Recomputed in setup from isAccountExpired, the account's device group and isAccessExpired.
     */
    var isBehaviorEnabled = true

    var backupAuthenticator: BackupAuthenticator? = null
    var walletAccount: WalletAccount? = null

    /**
     * An explicit amount from a URI or sweep; when non-null it takes precedence over whatever the
     * number pad holds.
     */
    var amount: BigInteger? = null

    var sendShortcuts: List<TransactionComposite.InternalDestinationDisplayModel> = listOf()
    /**
     * The current draft transaction; while non-null, createTransaction and popBackStack delete it
     * by its stub before replacing or leaving it.
     */
    var tx = mutableStateOf<CasaTx.Transaction?>(null)
    var memo: String? = null
        set(value) { // handleUpdateMemo skips null memos
            field = value
            handleUpdateMemo()
        }
    /**
     * Set from the fee adjustment result in handleLauncherResult right before the draft is
     * rebuilt, and cleared by setup.
     */
    var manualFeeRate: BigInteger? = null

    /**
     * Selected source addresses; null and an empty set both count as nothing selected, and each
     * change assigns a new set so observers see it.
     */
    val fromAddresses = mutableStateOf<Set<AddressBalanceMemos>?>(null)
    /**
     * Filled by navigateToSelectFromAddress just before the address selection screen is opened.
     */
    var balanceAddressMemos: List<AddressBalanceMemos>? = null

    val sendAddress = mutableStateOf<String?>(null)
    var keysetName: Int? = null
    var walletAccountCollectionName: String? = null

    val isDialogOpen = mutableStateOf(false)
    var isFromURI = false

    val coroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

    companion object : LoggerCompanion(WalletSendViewModel::class) {
        /**
         * Maps a fee speed to its wait-time label; Custom shares the cheapest label.
         */
        val TransactionComposite.Fees.Speed.timeTextResource: Int
            get() = when (this) {
                TransactionComposite.Fees.Speed.Fast    -> R.string.fast_fee_time
                TransactionComposite.Fees.Speed.Normal  -> R.string.normal_fee_time
                TransactionComposite.Fees.Speed.Slow    -> R.string.slow_fee_time
                TransactionComposite.Fees.Speed.Custom  -> R.string.cheapest_fee_time
            }
    }

    /**
     * Prepares a send from a scanned or entered invoice and returns an alert only when the invoice
     * amount exceeds the balance; otherwise it moves straight to the next needed step.
     */
    fun setupWithURIData(
        invoice: EnteredInvoice,
        navController: NavController,
        backupAuthenticator: BackupAuthenticator,
        isPay: Boolean
    ): AlertModel? {
        // For a pay flow the account is the latest active one of the device group labelled "Phone"
        // for the invoice coin; otherwise the lowest-security funding origin that covers the
        // amount (a missing amount counts as zero), falling back to the first active account.
        val walletAccountId = when (isPay) {
            true -> {
                val phoneDeviceGroup = appState?.deviceGroupForLabel("Phone")
                val walletAccount = appState
                    ?.let { appState -> phoneDeviceGroup?.let { appState.latestActiveWalletAccount(it.id, invoice.coin) } }
                walletAccount?.id
            }

            false -> {
                val walletAccountId = appState?.let { it.composite() }?.balanceComposite
                    ?.getLowestSecurityFundingOriginIdsForSendAmount(invoice.amount ?: 0.toBigInteger(), invoice.coin)
                    ?.walletAccountId
                walletAccountId ?: appState?.walletAccounts?.firstOrNull { it.active }?.id
            }
        }

        // With no usable account the flow falls back to the pay screen and no alert is returned.
        if (walletAccountId.isNullOrEmpty()) {
            navController.clearBackStackAndNavigateToPay()
            return null
        }

        // setup clears isFromURI, sendAddress, amount and memo, so the flag and the invoice values
        // must be assigned after it, not before.
        setup(walletAccountId, navController, backupAuthenticator)
        // isFromURI makes finishSendTransactionWizard return to the pay screen.
        isFromURI = true
        sendAddress.value = invoice.address
        amount = invoice.amount
        // Example: amount 150000 against a walletBalance of 100000 returns the alert; the memo is
        // not set and no navigation happens.
        if (amount != null && amount!! > walletBalance) {
            return AlertModel(
                title = R.string.invalid_bitcoin_uri,
                message = R.string.insufficient_funds_msg,
                primaryButtonText = R.string.ok,
                primaryButtonAction = { navController.clearBackStackAndNavigateToPay() }
            )
        }
        // setup already cleared tx, so the memo setter has no draft to update at this point; the
        // memo only goes along with the later transaction.
        memo = invoice.memo
        // Address plus positive amount goes straight to building the draft; otherwise the back
        // stack is cleared to the first missing step.
        val nextStep = getNextSendStep()
        if (nextStep == WalletSendRoute.WalletSendReview) createTransaction()
        else navController.clearBackStackAndNavigateToRoute(nextStep)
        return null
    }

    /**
     * Resets every per-send field, then loads the account data; all the setup variants go through
     * here, so anything they prefill must come after this call.
     */
    fun setup(walletAccountId: String, navController: NavController, backupAuthenticator: BackupAuthenticator) {
        this.navController = navController
        this.backupAuthenticator = backupAuthenticator

        tx.value = null
        sendShortcuts = listOf()
        memo = null
        manualFeeRate = null
        amount = null
        sendAddress.value = null
        isDialogOpen.value = false
        keysetName = null
        walletAccountCollectionName = null
        balanceAddressMemos = null
        fromAddresses.value = null
        isFromURI = false

        val oneToManyIds = appState?.safeWalletAccountOneToManyIds(walletAccountId)
        val walletBalance = appState?.walletBalances?.get(walletAccountId)
        // Falls back to a price of 1.0 when no fiat price is known for the account.
        val price = appState?.let { it.composite() }?.currencyComposite?.currentFiatPrice(walletAccountId) ?: 1.0
        val coin = appState?.coinForWalletAccountId(walletAccountId)
        val state =
            appState?.let { it.composite() }?.keysetComposite?.deviceGroupState(oneToManyIds?.deviceGroupId ?: "")

        // Account fields are assigned inside this block from the five looked-up values: balance,
        // ids, price, coin and device group state.
        safeLet(walletBalance, oneToManyIds, price, coin, state) { balance, ids, fiatPrice, accountCoin, deviceGroupState ->
            isAccountExpired.value = appState?.let { it.composite() }?.accountExpirationComposite?.expirationState() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod
            this.walletAccount = appState?.walletAccountFromId(walletAccountId)
            this.walletBalance = balance.balance
            this.deviceGroupId = ids.deviceGroupId
            this.walletGroupId.value = ids.walletGroupId
            this.price = fiatPrice
            this.coin = accountCoin
            isAccessExpired = deviceGroupState.status is DeviceGroupStatus.UnRestricted.KeysetAccessExpired
            // Behaviour is disabled when keyset access has expired, or when the account is not
            // expired and its device group is a known group other than the phone's. Example: a
            // non-expired account on a listed non-phone keyset gives false; the phone group gives
            // true unless access expired.
            isBehaviorEnabled = !((!isAccountExpired.value && appState?.phoneDeviceGroupId != deviceGroupId &&
                    appState?.let { it.deviceGroupForId(deviceGroupId) } != null) || isAccessExpired)

            // Shortcuts stay the empty list from the reset when the composite returns nothing.
            Dispatcher.transactionComposite?.availableInternalDestinations(ids.walletGroupId)
                ?.let { sendShortcuts = it }
            // Title resource built from the keyset label and the account's coin; the collection
            // name is looked up by the wallet group id and then the collection id.
            keysetName = keysetLabelAndTierToTitleResGeneric(deviceGroupState.deviceGroup.label, accountCoin)
            walletAccountCollectionName =
                appState?.walletGroups?.firstOrNull { it.id == ids.walletGroupId }?.walletAccountCollections?.firstOrNull { it.id == ids.walletAccountCollectionId }?.label

            keysetName = keysetLabelAndTierToTitleResGeneric(deviceGroupState.deviceGroup.label, accountCoin)
            walletAccountCollectionName =
                appState?.walletGroups?.firstOrNull { it.id == ids.walletGroupId }?.walletAccountCollections?.firstOrNull { it.id == ids.walletAccountCollectionId }?.label
        }

        super.setup()
    }

    /**
     * Sets up a transfer of the device group's funds to the destination wallet account,
     * with the destination address and amount filled in.
     */
    fun setupSweepFunds(
        deviceGroupId: String,
        navController: NavController,
        backupAuthenticator: BackupAuthenticator,
    ) {
        // Falls back to Bitcoin when no coin is known for the device group.
        val coin = Dispatcher.instance?.appState?.coinForDeviceGroupId(deviceGroupId) ?: Bitcoin
        this.coin = coin
        // Builds the transfer for the device group's funds; if it is null nothing else happens and
        // no state is reset.
        val reingestTxDisplayModel = Dispatcher.instance?.appState?.let { it.composite() }?.transactionComposite
            ?.constructTwoOfThreeToThreeOfFiveTransferTransaction(deviceGroupId, coin.shortCode)
        reingestTxDisplayModel?.let {
            // Fetches the destination account's current address first; setup then runs for the
            // source account, and only afterwards are address and amount filled in, since setup
            // clears both.
            dispatchAndObserve(GetWalletAccountAddressAction(it.toWalletAccountId)) { action ->
                if (action is GetWalletAccountAddressAction && action.walletAccount?.currentAddress != null) {
                    action.walletAccount?.currentAddress?.let { currentAddress ->
                        setup(reingestTxDisplayModel.walletAccountId, navController, backupAuthenticator)
                        sendAddress.value = currentAddress.address
                        amount = reingestTxDisplayModel.amount
                    }
                } else {
                    // Shown when the callback gets a different action or the destination has no
                    // current address; setup is not run in that case.
                    showError(
                        title = R.string.address_validation_failure,
                        message = R.string.address_validation_failure,
                    )
                }
            }
        }
    }

    /**
     * Returns a formatted string for the text input, dependent on the display type. Ex: "1.00000 BTC"
     * An amount set explicitly, from a URI or a sweep, is shown as it is sent.
     */
    fun getSendAmount(): String = amount?.let { "${CurrencyFormatter.format(it, coin)} ${coin.shortCode}" } ?: if (displayType == AmountCalculator.DisplayType.CRYPTO)
        "${amountCalculator.topAmount} ${coin.shortCode}"
    else
        amountCalculator.bottomAmount

    /**
     * Smallest-unit amount used for step selection; the explicit amount wins over the number pad
     * value.
     */
    internal fun getSendAmountBigInt(): BigInteger {
        return amount ?: amountCalculator.toSmallUnits()
    }

    /**
     * Shows the subaccount title when this destination has a collection or any shortcut in the
     * same wallet group has one. Example: a plain account whose sibling in the same group sits in
     * a collection still returns true.
     */
    fun shouldShowSendShortcutSubaccountTitle(destinationModel: TransactionComposite.InternalDestinationDisplayModel): Boolean {
        if (destinationModel.walletAccountCollection != null) return true
        sendShortcuts.forEach {
            if (it.walletAccountCollection != null && it.walletGroup.id == destinationModel.walletGroup.id) return true
        }
        return false
    }

    /**
     * Loads the destination's current address, then moves on; if the account has no current
     * address the previous sendAddress is kept and the step is chosen from it.
     */
    fun onSendShortcutSelected(destinationModel: TransactionComposite.InternalDestinationDisplayModel) {
        isLoading.value = true
        dispatchAndObserve(GetWalletAccountAddressAction(destinationModel.walletAccount.id)) {
            isLoading.value = false
            if (it is GetWalletAccountAddressAction) {
                val account = it.walletAccount
                if (account != null) {
                    account.currentAddress?.address?.let { address -> sendAddress.value = address }
                    navigate(getNextSendStep())
                } else this.showError(
                    title = R.string.address_validation_failure,
                    message = R.string.address_validation_failure
                )
            }
        }
    }

    /**
     * Only the invoice address is taken here; the scanned amount and memo are not used.
     */
    override fun handleScannedInvoice(invoice: EnteredInvoice) {
        sendAddress.value = invoice.address
        navigate(getNextSendStep())
    }

    /**
     * Closes the paste dialog before moving on.
     */
    fun onAddressPasted(address: String) {
        sendAddress.value = address
        isDialogOpen.value = false
        navigate(getNextSendStep())
    }

    fun navigateToNextSendStep() {
        navigate(getNextSendStep())
    }

    /**
     * Example: address set and amount 0 gives WalletSendAmount; amount 5000 with no address gives
     * WalletSendDestination; both give WalletSendReview.
     */
    private fun getNextSendStep(): WalletSendRoute {
        val hasAddress: Boolean = sendAddress.value != null
        val hasSendAmount: Boolean = getSendAmountBigInt() > BigInteger.valueOf(0)
        return if (hasSendAmount && hasAddress) WalletSendRoute.WalletSendReview
        else if (hasSendAmount) WalletSendRoute.WalletSendDestination
        else WalletSendRoute.WalletSendAmount
    }

    /**
     * The review route is never navigated to here; reaching it builds the draft transaction
     * instead.
     */
    private fun navigate(route: WalletSendRoute) {
        if (route == WalletSendRoute.WalletSendReview) {
            createTransaction()
        } else {
            navController?.safeNavigate(route)
        }
    }

    /**
     * Runs only with a dispatcher, an account id and a destination address; the status update is
     * dispatched and SyncAndCreateTxHandler observes it with this view model.
     */
    private fun syncAndCreateTx() {
        safeLet(Dispatcher.instance, walletAccount?.id, sendAddress.value) { _, walletAccountId, sendAddress ->
            dispatchAndObserve(UpdateApplicationStatusAction(), SyncAndCreateTxHandler(this, walletAccountId, sendAddress))
        }
    }

    /**
     * An existing draft is deleted before a new one is made so only one draft remains; tx is
     * cleared in the callback whether or not the delete reported success.
     */
    private fun createTransaction() {
        isLoading.value = true
        if (tx.value != null) {
            dispatchAndObserve(DeleteTransactionAction(tx.value!!.stub)) {
                tx.value = null
                syncAndCreateTx()
            }
        } else {
            syncAndCreateTx()
        }
    }

    /**
     * Signs the draft with the account key whose locationType is "a"; with no such key the wizard
     * ends without signing.
     */
    fun confirmTransaction(onBroadcastMobileKeyTx: () -> Unit) {
        isLoading.value = true
        val key = walletAccount?.keys?.firstOrNull { it.locationType == "a" }
        if (key == null) {
            isLoading.value = false
            finishSendTransactionWizard()
            return
        }

        safeLet(tx.value, walletAccount, key) { transaction, account, phoneKey ->
            when (account.coinType) {
                // Ethereum accounts sign through a dispatched action and report success as signed
                // and posted.
                Ethereum.shortCode, TestEthereum.shortCode -> {
                    Dispatcher.instance?.dispatchAndObserve(SignEthereumTxAction(transaction.id)) { action ->
                        if (action.isSuccess) {
                            onSuccessfullySignedTx(true, account, onBroadcastMobileKeyTx)
                        } else {
                            isLoading.value = false
                            showUnknownError()
                        }
                    }
                }

                else -> doLegacyMobileSign(phoneKey, onBroadcastMobileKeyTx)
            }
        }
    }

    /**
     * Builds the signing logic bound to this view model's display and runs it off the main thread;
     * if any required value is missing no job is launched and an error is logged and shown.
     */
    private fun doLegacyMobileSign(phoneKey: Key, onBroadcastMobileKeyTx: () -> Unit) {
        val job = safeLet(
            tx.value,
            walletAccount,
            phoneKey,
            repository,
            Dispatcher.instance?.appState,
            safeStore,
        ) { transaction, account, signerKey, repository, _, safeStore ->
            val logic = TransactionSignaturesLogicImpl(
                display = SigDisplay(this),
                repository = repository,
                bitcoinFactory = BitcoinJFactory(),
                safeStore = safeStore,
                mainCoroutineContext = coroutineScope.coroutineContext,
                deviceGroupId = deviceGroupId,
                txId = transaction.id,
                coin = coin,
                keyPathAccount = account.keyPathAccount,
                keyId = signerKey.id,
            )
            // Signing runs on the IO dispatcher. The result is passed on even when false, which
            // routes to the signature status screen.
            coroutineScope.launch(Dispatchers.IO) {
                signLegacyMobileTx(logic, transaction, account, onBroadcastMobileKeyTx)
            }
        }

        if (job == null) {
            logger.error("could not sign, tx: ${tx.value}, walletAccount: $walletAccount")
            showUnknownError()
        }
    }

    /**
     * Forces a high-priority re-ingest of the account, then on the main scope either runs the
     * broadcast callback and closes the wizard (phone wallet and posted) or opens the signature
     * status screen.
     */
    internal fun onSuccessfullySignedTx(
        signedAndPosted: Boolean,
        walletAccount: WalletAccount,
        onBroadcastMobileKeyTx: () -> Unit
    ) {
        Dispatcher.instance?.dispatchHighPriority(ForceIngestWalletAccountAction(walletAccount.id))
        coroutineScope.launch {
            val isPhoneWallet = deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId
            if (isPhoneWallet && signedAndPosted) {
                onBroadcastMobileKeyTx()
                finishSendTransactionWizard()
            } else navigateToWalletSigStatus()
        }
    }

    /**
     * URI sends return to the pay screen; otherwise the stack is popped through the amount screen,
     * and if that screen is not on the stack a single pop is done.
     */
    fun finishSendTransactionWizard() {
        if (isFromURI) {
            navController?.clearBackStackAndNavigateToPay()
        } else if (navController?.popBackStack(WalletSendRoute.WalletSendAmount.route, true) == false) {
            navController?.popBackStack()
        }
    }

    internal fun navigateToWalletSigStatus() {
        navController?.safeNavigate(WalletSendRoute.WalletSigStatus)
    }

    /**
     * Opens the selection screen only after the balances load successfully; the loading flag is
     * cleared in both cases.
     */
    fun navigateToSelectFromAddress() {
        walletAccount?.id?.let {
            isLoading.value = true
            dispatchAndObserve(FetchWalletAccountAddressBalanceMemosAction(it)) { action ->
                if (action.isSuccess && action is FetchWalletAccountAddressBalanceMemosAction) {
                    balanceAddressMemos = action.addressBalanceMemos
                    navController?.safeNavigate(WalletSendRoute.WalletSelectAddress)
                }
                isLoading.value = false
            }
        }
    }

    /**
     * Toggles the address: removing it when present, adding it otherwise, each time publishing a
     * new set.
     */
    fun onAddressSelected(addressModel: AddressBalanceMemos) {
        if (fromAddresses.value?.contains(addressModel) == true) {
            val addresses = fromAddresses.value?.toMutableSet()
            addresses?.remove(addressModel)
            fromAddresses.value = addresses?.toSet()
        } else {
            val addresses = mutableSetOf<AddressBalanceMemos>()
            fromAddresses.value?.let { addresses.addAll(it) }
            addresses.add(addressModel)
            fromAddresses.value = addresses.toSet()
        }
    }

    fun isAnyAddressSelected(): Boolean = fromAddresses.value?.isNotEmpty() == true

    fun clearSelectedAddresses() {
        fromAddresses.value = null
    }

    /**
     * For Ethereum the fee is baseGas times the stored fee rate moved 18 decimal places left.
     * Example: 21000 × 20000000000 = 420000000000000, shown as 0.00042; a missing value shows 0.
     * Other coins show the speed label and the absolute fee.
     */
    fun transactionSpeedText(context: Context): String {
        val coin = currentToCoin()
        return if (coin == Ethereum || coin == TestEthereum) {
            val baseGas = tx.value?.txMetaData?.baseGas
            val ethGasStation = repository?.getString(feeRateEstimateKey(tx.value?.walletAccountId!!))
            val fee = safeLet(baseGas, ethGasStation) { gas, feeRate ->
                gas.toBigDecimal().multiply(feeRate.toBigDecimal()).movePointLeft(18).toPlainString()
            }
            return "~15 sec (${fee ?: BigDecimal.ZERO} ${coin?.shortCode} fee)"
        } else {
            "${context.getString(speed.timeTextResource)} (${tx.value?.fee?.abs()} sat fee)"
        }
    }

    /**
     * Opens fee adjustment only when fees are adjustable and a draft exists; the result comes back
     * through handleLauncherResult.
     */
    fun handleFeeRowClick(
        context: Context,
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
    ) {
        if (canAdjustFees()) {
            tx.value?.let {
                val intent = FeeAdjustmentActivity.intent(context, it)
                launcher.launch(intent)
            }
        }
    }

    /**
     * False only for Ethereum and TestEthereum; an unknown coin still allows adjustment.
     */
    fun canAdjustFees(): Boolean {
        val coin = currentToCoin()
        return !(coin == Ethereum || coin == TestEthereum)
    }

    /**
     * Resolves the coin from the draft's wallet account, not from the coin field; null when there
     * is no draft.
     */
    private fun currentToCoin(): Coin? {
        return Dispatcher.instance?.appState?.let { appState ->
            appState
                .walletAccountFromId(tx.value?.walletAccountId ?: "")
                ?.coinType?.toCoin
        }
    }

    /**
     * Sends the memo to the current draft only when both the draft id and the memo are present.
     */
    private fun handleUpdateMemo() {
        safeLet(tx.value?.id, memo) { txId, memo ->
            isLoading.value = true
            dispatcher?.dispatchAndObserve(UpdateTransactionMemoAction(txId, memo)) {
                isLoading.value = false
            }
        }
    }

    /**
     * Speed of the fee option marked current for the draft, defaulting to Normal when there is no
     * draft or no match.
     */
    val speed: TransactionComposite.Fees.Speed
        get() = tx.value?.let { transaction ->
            Dispatcher.transactionComposite
                ?.getFeeDisplayModels(transaction)
                ?.firstOrNull { it.isCurrent }
                ?.speed
        } ?: TransactionComposite.Fees.Speed.Normal

    /**
     * Deletes the draft before leaving; on a failed delete an error is shown, tx is kept, and the
     * screen is still popped. Always reports the back press as handled.
     */
    override fun popBackStack(): Boolean {
        val tx = tx.value
        if (tx != null) {
            isLoading.value = true
            dispatchAndObserve(DeleteTransactionAction(tx.stub)) {
                isLoading.value = false
                if (it is DeleteTransactionAction && it.isSuccess) {
                    this.tx.value = null
                } else {
                    showError(
                        title = R.string.delete_tx_error_title,
                        message = R.string.delete_tx_error_message,
                    )
                }
                super.popBackStack()
            }
        } else {
            super.popBackStack()
        }
        return true
    }

    /**
     * Non-OK results and OK results without a manual fee rate go to the base handling; a manual
     * rate rebuilds the draft with it.
     */
    override fun handleLauncherResult(result: ActivityResult) {
        val intent = result.data
        if (result.resultCode != Activity.RESULT_OK) {
            return super.handleLauncherResult(result)
        }

        if (intent?.extras?.containsKey("manual_fee_rate") == true) {
            // The integer extra is widened to a BigInteger fee rate.
            manualFeeRate = intent.extras?.getInt("manual_fee_rate").let { BigInteger.valueOf(it!!.toLong()) }
            createTransaction()
        } else {
            super.handleLauncherResult(result)
        }
    }
}
