/*
 * Builds the UI state for one wallet account's transaction history screen by recomputing Compose
 * state holders from the global app state. setup picks the account by id and calls updateUiState,
 * which reads the account's id mapping, team-signing flag, balances and action options, then
 * refills the inherited transaction list and rebuilds the subaccount header data. handleRefresh
 * dispatches a forced ingest for the selected account and clears the refreshing flag once the
 * observed action reports done. Several flags are seeded at construction and overwritten on each
 * update.
 */
package casa.keys.vault.viewmodel.transactions

import androidx.compose.runtime.mutableStateOf

import casa.keys.vault.safeLet
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.redux.impl.composite.WalletAccountComposite
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromId
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.withAppState

class SubaccountTransactionHistoryViewModel : TransactionListViewModel() {

  var walletAccount: WalletAccount? = null

  val subaccount = mutableStateOf<SubaccountItemData?>(null)

  val showTransferArchivedBalance = mutableStateOf(false)
  val showConsolidateUtxosButton = mutableStateOf(false)
  /**
   * True only when the expiration state is PostGracePeriod; a missing dispatcher or composite
   * yields false. updateUiState never reassigns it.
   */
  val isAccountExpired = mutableStateOf(Dispatcher.instance?.appState?.composite()?.accountExpirationComposite?.expirationState() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod)
  val isReceiveEnabled = mutableStateOf(false)

  /**
   * Holds null when the dispatcher or any composite in the chain is absent.
   */
  val showViewAssetsButton = mutableStateOf(Dispatcher.instance
    ?.appState
    ?.composite()
    ?.balanceComposite
    ?.balancesAreHidden())

  val areAssetsShownTemporarily =
    mutableStateOf(
      when {
        // At construction the account's device group is not yet known, so with assets hidden this
        // checks only whether any device group is temporarily unhidden.
        Dispatcher
          .instance
          ?.appState
          ?.composite()
          ?.deviceStatusComposite
          ?.assetsHidden() == true -> Dispatcher
          .instance
          ?.appState
          ?.tempUnHiddenDeviceGroupId != null
        else -> true
      }
    )

  fun setup(walletAccountId: String) {
    // Skips reloading when the same account is already selected; an id with no match leaves
    // walletAccount null, so a later call with that id looks it up again.
    if (walletAccount != null && walletAccountId == walletAccount?.id) return
    walletAccount = appState?.walletAccounts?.firstOrNull { it.id == walletAccountId }
    updateUiState()
  }

  override fun updateUiState() = withAppState {
    // With no account the lookup uses an empty id, and isLoading stays true while the mapping is
    // unavailable.
    val oneToManyIds = it.safeWalletAccountOneToManyIds(walletAccount?.id ?: "")
    isLoading.value = oneToManyIds == null
    val hasTeamSigning = it.composite()?.keysetComposite?.hasTeamSigning()
    // The body runs only when all three values are non-null; otherwise every other state holder
    // keeps its previous value.
    safeLet(walletAccount, oneToManyIds, hasTeamSigning) { walletAccount, oneToManyIds, hasTeamSigning ->

      val walletAccountCollection = it.walletAccountCollectionFromId(oneToManyIds.walletAccountCollectionId ?: "")

      val txs = TransactionComposite.mapTxsPurchases(walletAccount, it)
      this.transactionList.apply {
        clear()
        addAll(txs)
      }
      // For active accounts the collection check takes precedence over the primary wallet group
      // check; inactive accounts never show the transfer prompt.
      showTransferArchivedBalance.value = when {
        walletAccount.active && walletAccountCollection != null -> {
          Dispatcher.balanceComposite
            ?.walletAccountCollectionNeedsTransfer(walletAccountCollection.id) == true
        }
        walletAccount.active -> {
          Dispatcher.balanceComposite
            ?.primaryWalletGroupNeedsTransfer(oneToManyIds.walletGroupId) == true
        }
        else -> false
      }
      // Suppressed whenever the transfer prompt shows, so the two buttons never appear together.
      showConsolidateUtxosButton.value =
        it.composite()?.walletAccountComposite?.shouldShowConsolidateUtxoPrompt(walletAccount.id) == true && !showTransferArchivedBalance.value

      // When assets are hidden, they show only while this account's device group is temporarily
      // unhidden; otherwise they always show.
      areAssetsShownTemporarily.value = when {
        Dispatcher
          .instance
          ?.appState
          ?.composite()
          ?.deviceStatusComposite
          ?.assetsHidden() == true -> Dispatcher
          .instance
          ?.appState
          ?.tempUnHiddenDeviceGroupId == oneToManyIds.deviceGroupId
        else -> true
      }
      showViewAssetsButton.value = Dispatcher.instance
        ?.appState
        ?.composite()
        ?.balanceComposite
        ?.balancesAreHidden()

      val totalBalanceRaw = Dispatcher.instance?.appState?.walletBalances?.get(walletAccount.id)?.combinedBalance
      val options = Dispatcher.walletAccountComposite?.getWalletAccountOptions(walletAccount.id)
        ?: WalletAccountComposite.WalletAccountActionOptions.AllFalse

      // A missing device group state counts as disabled, just like one with a missing key.
      isReceiveEnabled.value =
        Dispatcher.keysetComposite
          ?.deviceGroupState(oneToManyIds.deviceGroupId)
          .let { ds -> ds != null && !ds.isMissingKey }

      subaccount.value = SubaccountItemData(
        title = walletAccountCollection?.label,
        btcAmt = totalBalanceRaw?.let {
          // When the balance or its display is null the amount falls back to zero in the app
          // coin's short code, e.g. "0 BTC" if that is the short code.
          Dispatcher
            .balanceComposite
            ?.hideAwareBalanceDisplayByWalletAccountId(it, walletAccount.id)
        } ?: "0 ${it.appCoin.shortCode}",
        fiatAmt = totalBalanceRaw?.let { balance ->
          Dispatcher
            .currencyComposite
            ?.displayBalance(balance, it.appCoin)
        } ?: "",
        state = Dispatcher.balanceComposite
          ?.walletAccountBalanceState(walletAccount.id),
        id = walletAccount.id,
        canEditName = options.canEditSubAccountName,
        hasArchivedKeysets = showTransferArchivedBalance.value,
        canAddSubAccount = options.canAddSubAccount,
        subAccountIsActive = walletAccountCollection?.active ?: true,
        canToggleSubAccountActive = options.canToggleSubAccountActive,
        ids = oneToManyIds,
        isTeamSigning = hasTeamSigning,
        hasBottomSheetItems = options.let {
          // Here it is the options object, not the app state; with AllFalse this yields false.
          it.canAddSubAccount || it.canEditSubAccountName || it.canToggleSubAccountActive
        }
      )
    }
  }

  override fun handleRefresh() {
    // Refreshing is flagged only when an account exists to ingest; the observer clears it once the
    // dispatched action is done.
    refreshState.isRefreshing = walletAccount != null
    walletAccount?.let {
      dispatchAndObserve(ForceIngestWalletAccountAction(it.id)) {
        if (it.isDone) {
          refreshState.isRefreshing = false
        }
      }
    }
  }
}
