/*
 * Turns user selections on a wallet account screen into navigation and store actions. Each method
 * reads the current app state and resolves the wallet account, wallet group, collection or coin
 * from ids. It then starts the matching activity from the held ReduxBaseActivity, and does nothing
 * when a lookup comes back empty. The two paths that change data, deleting a transaction and
 * toggling a sub-account's active flag, build an action, attach an observer and only then dispatch
 * it. The observer removes itself and dismisses the progress dialog once the action reports
 * isDone.
 */
package casa.keys.vault.router

import android.content.Intent
import android.net.Uri
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.ArchivedWalletAccountsActivity
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SubAccountNameEntryActivity
import casa.keys.vault.activity.TransactionDetailActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.activity.WalletAccountDetailActivity
import casa.keys.vault.activity.WalletGroupSubAccountsActivity
import casa.keys.vault.activity.WalletReceiveActivity
import casa.keys.vault.activity.WalletSendAmountActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountCollectionAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.SubAccountComposite
import casa.keys.vault.redux.impl.composite.WalletAccountComposite
import casa.keys.vault.redux.impl.composite.coinForWalletAccountId
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletAccountOneToMany
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.EditSubAccountBottomSheetDelegate
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.editSubAccountBottomSheet
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.walletAccountComposite
import java.text.MessageFormat
import java.util.Observer
import casa.keys.vault.REQUEST_CODE_DEFAULT

/**
 * Holds no state besides the activity, which supplies the context for every intent and hosts every
 * dialog and navigation started here.
 */
class WalletAccountDetailRouter(val activity: ReduxBaseActivity) {

    /**
     * Opens the signature status screen for a pending transaction; both the account and its group
     * are looked up from state by the transaction's walletAccountId.
     */
    fun onSelectInProgressTx(tx: CasaTx.TxStub) {
        val appState = Dispatcher.instance?.appState
        val walletAccount = appState?.run { walletAccountFromId(tx.walletAccountId) }
        // The address is the id of the first key whose locationType equals "a"; it stays null when
        // no key matches and is passed to the intent as is, unlike the account and group.
        val address = walletAccount?.keys?.find { key -> key.locationType == "a" }?.id
        val walletGroup = walletAccount?.walletGroupId?.let { appState?.run { walletGroupFromId(it) } }
        // The account and group go through safeLet, so the screen is opened only from inside its
        // block.
        safeLet(walletAccount, walletGroup) { walletAccount, walletGroup ->
            activity.horizStartActivity(
                TransactionSignaturesStatusActivity.intent(
                    activity,
                    walletGroup.coinType,
                    tx.id,
                    walletAccount.keyPathAccount,
                    address,
                    walletGroup.deviceGroupId
                )
            )
        }
    }

    /**
     * Only the group's coin is resolved; the transaction stub itself is handed to the detail
     * screen unchanged.
     */
    fun onSelectCompletedTx(tx: CasaTx.TxStub) {
        val oneToMany = appState?.run { walletAccountOneToManyIds(tx.walletAccountId) }
        val walletGroup = oneToMany?.walletGroupId?.let { appState?.run { walletGroupFromId(it) } }
        // Falls back to Bitcoin when the coin type is unknown
        val coin = walletGroup?.let { Coin.fromShortCode(it.coinType) ?: Bitcoin }
        coin?.let {
            activity.apply {
                horizStartActivity(TransactionDetailActivity.intent(activity, tx, coin))
            }
        }
    }

    fun onSelectReceive(walletAccountId: String) {
        // walletAccount is looked up separately and passed even when null, while the ids and coin
        // go through safeLet.
        val localWalletAccountOneToManyIds = appState?.run { walletAccountOneToManyIds(walletAccountId) }
        val coin = appState?.run { coinForWalletAccountId(walletAccountId) }
        val walletAccount = appState?.run { walletAccountFromId(walletAccountId) }
        safeLet(localWalletAccountOneToManyIds, coin) { oneToMany, coin ->
            activity.startActivity(
                WalletReceiveActivity.intent(
                    context = activity,
                    coin = coin,
                    walletGroupId = oneToMany.walletGroupId,
                    walletAccountId = walletAccountId,
                    deviceGroupId = oneToMany.deviceGroupId,
                    walletAccount = walletAccount
                )
            )
        }
    }

    /**
     * Returns null when there is no app state and Unit otherwise, whether or not a screen was
     * opened.
     */
    fun onSelectWalletGroup(walletGroupId: String): Unit? =
        appState?.run {
            walletGroupFromId(walletGroupId)?.let { walletGroup ->
                val latestWalletAccount = walletGroup.walletAccounts.maxByOrNull { it.createdAt }
                // Active sub-accounts take priority, so the list screen opens and
                // latestWalletAccount is ignored; otherwise the newest account's detail screen
                // opens, or an error is logged when there is none.
                if (SubAccountComposite.hasActiveSubAccounts(this, walletGroupId)) {
                    transitionToSubAccountList(walletGroupId)
                } else {
                    if (latestWalletAccount != null) {
                        activity.startActivity(WalletAccountDetailActivity.intent(activity, latestWalletAccount.id))
                    } else {
                        logger.error("no sub accounts, could not get latestWalletAccount")
                    }
                }
            }
            Unit
        }

    fun transitionToSubAccountList(walletGroupId: String) {
        activity.startActivity(WalletGroupSubAccountsActivity.intent(activity, walletGroupId))
    }

    /**
     * Asks for confirmation first; only the confirm callback creates and dispatches the delete
     * action, and the other callback does nothing.
     */
    fun onDeleteTx(transaction: CasaTx.TxStub) {
        activity.apply {
            alertDialog(getString(R.string.are_you_sure),
                getString(R.string.cancel_tx_msg),
                R.string.cancel_sending,
                {
                    val action = DeleteTransactionAction(transaction)

                    val progress = showProgress(
                        this,
                        getString(
                            R.string.updating_ellipse
                        )
                    )
                    // Dismisses the progress dialog once the action is done
                    lateinit var observer: Observer
                    // The observer is declared lateinit before it is assigned so the lambda can
                    // refer to itself when unregistering; notifications that arrive before isDone
                    // change nothing.
                    observer = Observer { _, _ ->
                        if (action.isDone) {
                            main {
                                action.deleteObserver(observer)
                                progress.dismiss()
                            }
                        }
                    }
                    // Registered before dispatch so that a completion reported during dispatch is
                    // still seen.
                    action.addObserver(observer)
                    dispatcher.dispatch(action)
                },
                R.string.dont_cancel,
                {})
        }
    }

    /**
     * vendor is not read; only vendorId is placed into the coin's purchaseExplorerTemplate.
     */
    fun onSelectPurchase(walletAccountId: String, vendor: String, vendorId: String): Unit? =
        appState?.run {
            Intent(Intent.ACTION_VIEW).apply {
                // MessageFormat.format puts vendorId in place of the {0} placeholder, so a
                // template "x/{0}" with vendorId "42" gives "x/42". Single quotes in the template
                // are taken as quoting by MessageFormat. The result is opened with ACTION_VIEW.
                data = Uri.parse(
                    MessageFormat.format(
                        coinForWalletAccountId(walletAccountId).purchaseExplorerTemplate,
                        vendorId
                    )
                )
            }.also {
                activity.startActivityForResult(it, REQUEST_CODE_DEFAULT)
            }
            Unit
        }

    /**
     * Gathers five values from state, and the send screen is opened only inside safeLet with all
     * of them, including balance, fiat price and device group state.
     */
    fun onSelectSend(walletAccountId: String) {
        val oneToMany = appState?.run { walletAccountOneToManyIds(walletAccountId) }
        val balance = appState?.run { walletBalances?.get(walletAccountId) }
        val fiatPrice = appState?.run { this.composite() }?.currencyComposite?.currentFiatPrice()
        val coin = appState?.run { coinForWalletAccountId(walletAccountId) }
        val deviceGroupState = appState?.run { this.composite() }?.keysetComposite?.deviceGroupState(oneToMany?.deviceGroupId ?: "")
        // isExpired is true only when the device group status is KeysetAccessExpired; any other
        // status sends false.
        safeLet(
            balance,
            oneToMany,
            fiatPrice,
            coin,
            deviceGroupState
        ) { balance, oneToMany, fiatPrice, coin, deviceGroupState ->
            activity.horizStartActivity(
                WalletSendAmountActivity.intent(
                    context = activity,
                    walletBalance = balance.balance,
                    deviceGroupId = oneToMany.deviceGroupId,
                    walletGroupId = oneToMany.walletGroupId,
                    walletAccountId = walletAccountId,
                    price = fiatPrice,
                    coinShortCode = coin.shortCode,
                    isExpired = deviceGroupState.status is DeviceGroupStatus.UnRestricted.KeysetAccessExpired
                )
            )
        }
    }

    fun onSelectWalletAccountOptions(walletAccountId: String?) {
        // A null id returns before any lookup.
        walletAccountId ?: return
        // Falls back to AllFalse, so without the composite every option flag passed to the sheet
        // is false.
        val options = Dispatcher.walletAccountComposite?.getWalletAccountOptions(walletAccountId)
            ?: WalletAccountComposite.WalletAccountActionOptions.AllFalse

        val oneToMany = appState?.run { walletAccountOneToMany(walletAccountId) } ?: return
        // Only the wallet group and the optional collection are used; a null collection changes
        // several branches below.
        val (_, walletGroup, _, collection) = oneToMany
        val editSubAccountDelegate = object : EditSubAccountBottomSheetDelegate {
            override fun onEdit() {
                // Without a collection, editing does nothing.
                collection?.run {
                    activity.horizStartActivity(SubAccountNameEntryActivity.intentEdit(activity, id))
                }
            }

            override fun onViewArchivedAccounts() {
                // With a collection, archived accounts are listed for that collection; without
                // one, they are listed for the wallet group.
                collection?.run {
                    activity.horizStartActivity(
                        ArchivedWalletAccountsActivity.intentWalletAccountCollection(
                            activity,
                            wallAccountCollectionId = id
                        )
                    )
                } ?: activity.horizStartActivity(
                    ArchivedWalletAccountsActivity.intentWalletGroup(
                        activity,
                        walletGroup.id
                    )
                )
            }

            // Hands off to KeysetViewRouter, built on the same activity.
            override fun onAddSubAccount() {
                KeysetViewRouter(activity).apply {
                    transitionToAddSubAccount(walletAccountId)
                }
            }

            override fun onToggleSubAccountActive() {
                // Toggling needs a collection; without one the callback returns before any
                // progress is shown.
                collection ?: return
                val action =
                    UpdateWalletAccountCollectionAction(collection.id, null, collection.active.not())

                val progress = showProgress(
                    activity,
                    activity.getString(
                        R.string.updating_ellipse
                    )
                )
                // Reports the result on each update and dismisses the progress dialog once the action is done
                lateinit var observer: Observer
                // Runs on every notification: a Success state opens a success screen, any other
                // state goes to commonErrorHandler, and cleanup waits for isDone.
                observer = Observer { _, _ ->
                    (action.state is Action.State.Finished.Success).let {
                        if (it) {
                            collection.apply {
                                // collection is the snapshot taken before the toggle, so active ==
                                // true means it was just deactivated. For example, active true
                                // sends false and shows the deactivated message; active false
                                // shows the reactivated title with no message.
                                if (active) {
                                    activity.horizStartActivity(
                                        GenericSuccessActivity.intent(
                                            activity,
                                            title = R.string.successfully_deactivated_subaccount,
                                            message = R.string.successfully_deactivated_subaccount_msg,
                                            buttonText = R.string.continue_titlecase
                                        )
                                    )
                                } else {
                                    activity.horizStartActivity(
                                        GenericSuccessActivity.intent(
                                            activity,
                                            title = R.string.successfully_reactivated_subaccount,
                                            message = null,
                                            buttonText = R.string.continue_titlecase
                                        )
                                    )
                                }
                            }
                        } else {
                            // The exception is passed only when the state is a Failure whose e is
                            // an Exception; otherwise the handler receives null.
                            activity.commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                        }
                    }
                    // Cleanup is kept apart from the result branch and runs only once isDone is
                    // true.
                    if (action.isDone) {
                        activity.main {
                            action.deleteObserver(observer)
                            progress.dismiss()
                        }
                    }
                }
                // Added before dispatch so the first update is observed.
                action.addObserver(observer)

                activity.dispatcher.dispatch(action)
            }
        }

        activity.apply {
            // subAccountIsActive is false when there is no collection, since null == true is
            // false.
            editSubAccountBottomSheet(
                this,
                canEditName = options.canEditSubAccountName,
                hasArchivedKeysets = options.canViewArchivedAccounts,
                canAddSubAccount = options.canAddSubAccount,
                subAccountIsActive = collection?.active == true,
                canToggleSubAccountActive = options.canToggleSubAccountActive,
                delegate = editSubAccountDelegate
            )
        }
    }

    /**
     * Routes the same way as onViewArchivedAccounts without opening the options sheet, and returns
     * early when the account is not found in state.
     */
    fun transitionToArchivedKeysets(walletAccountId: String) {
        val oneToMany = appState?.run { walletAccountOneToMany(walletAccountId) } ?: return
        val (_, walletGroup, _, collection) = oneToMany
        collection?.run {
            activity.horizStartActivity(
                ArchivedWalletAccountsActivity.intentWalletAccountCollection(
                    activity,
                    wallAccountCollectionId = id
                )
            )
        } ?: activity.horizStartActivity(ArchivedWalletAccountsActivity.intentWalletGroup(activity, walletGroup.id))
    }

    /**
     * Provides the logger used when a wallet group has no accounts.
     */
    companion object : LoggerCompanion(WalletAccountDetailRouter::class)
}
