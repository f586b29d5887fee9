/*
 * Groups read-only queries over the app state, repository, secure store, keys, a device-only data
 * store and a parser into topic-specific inner classes, so callers pass only ids, coins or
 * amounts. Most methods forward to a same-named function elsewhere in the package and add the
 * captured dependencies as leading arguments; a few read repository flags directly. Each inner
 * class is created lazily through a property at the bottom of the class and then reused. The
 * composites keep no state of their own, so every call reads appState and the stores at the moment
 * it runs.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.DataStore
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Keys
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.newAccountKey
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.CasaReduxState

import java.math.BigInteger

/**
 * Holds the dependencies that every composite reaches through its outer instance. appState is
 * public and the rest are private. Within this class, parser is passed only by isLoggedIn, keys
 * only by phoneDeviceMatchesLocal, and deviceOnlyDataStore only by shouldPromptInitialKeyDownload.
 */
class ReduxComposite(
  val appState: CasaReduxState,
  private val repository: Repository,
  private val safeStore: SafeStore,
  private val keys: Keys,
  private val deviceOnlyDataStore: DataStore,
  private val parser: Parser,
) {
  /**
   * Keyset and device-group queries. Many members share a name with the function they call, but
   * they take fewer parameters. Because of that, Kotlin skips the member as a candidate and
   * resolves the call to the outer function. If a member were given a parameter list that matches
   * its target, the call would resolve to the member itself and recurse.
   */
  inner class KeysetComposite {
    // Wallet groups for the coin whose device group is OK or only needs a transfer.
    fun getOkWalletGroups(coin: Coin): List<WalletGroup> =
      appState.deviceGroups
        ?.filter { deviceGroup ->
          val status = deviceGroupState(deviceGroup.id)?.status
          // A group is kept only when its state has one of these two statuses, so a group whose
          // deviceGroupState is null is dropped, because null equals neither status. A null
          // deviceGroups list gives an empty list. mapNotNull drops groups that have no wallet
          // group for the coin. Example: groups A (OK), B (TransferRequired, no wallet group for
          // the coin) and C (no state) give only A's wallet group.
          status == DeviceGroupStatus.UnRestricted.OK ||
            status == DeviceGroupStatus.UnRestricted.TransferRequired
        }
        ?.mapNotNull { deviceGroup ->
          appState.walletGroupFromCoinAndDeviceGroupId(deviceGroup.id, coin)
        }
        ?: emptyList()

    /**
     * Passes appState and repository, which the callee needs to resolve ciphertexts for the group
     * id.
     */
    fun getCipherTextsForDeviceGroup(deviceGroupId: String) =
      getCipherTextsForDeviceGroup(appState, repository, deviceGroupId)

    /**
     * Named arguments make this call take the two-parameter form, so it reads the secure store
     * rather than calling itself.
     */
    fun deviceKeyFound(deviceId: String) = deviceKeyFound(
      safeStore = safeStore,
      deviceId = deviceId,
    )

    /**
     * Returns null when the repository holds nothing under the key built by newAccountKey. Callers
     * can therefore tell an unset flag apart from false, which the non-null Boolean methods here
     * cannot do.
     */
    fun deviceGroupIsNew(deviceGroupId: String): Boolean? =
      repository.getBoolean(newAccountKey(deviceGroupId))

    fun deviceGroupSetupWasCompleted(deviceGroupId: String) =
      deviceGroupSetupWasCompleted(appState, repository, deviceGroupId)

    fun mobileKeyFoundForWalletAccount(walletAccountId: String): Boolean =
      mobileKeyFoundForWalletAccount(appState, safeStore, walletAccountId)

    /**
     * Computes states for all device groups from the current app state and both stores.
     */
    fun deviceGroupStates(): List<DeviceGroupState> =
      getDeviceGroupStates(appState, repository, safeStore)

    fun shouldHideBasicMultisig(): Boolean = shouldHideBasicMultisig(appState, repository)

    /**
     * Gives the state used by getOkWalletGroups above. A null result means the callee found no
     * state for that id.
     */
    fun deviceGroupState(deviceGroupId: String): DeviceGroupState? =
      getDeviceGroupState(appState, repository, safeStore, deviceGroupId)

    fun isSilverWithoutOtherDeviceGroups(): Boolean =
      isSilverWithoutOtherDeviceGroups(appState, repository, safeStore)

    fun shouldPromptInitialKeyDownload(): Boolean =
      shouldPromptInitialKeyDownload(appState, safeStore, deviceOnlyDataStore)

    fun shouldShowWelcomeTutorial(): Boolean =
      shouldShowWelcomeTutorial(appState, repository)

    fun shouldShowSendSovereignRecoveryInfo(): Boolean =
      shouldShowSovereignRecoveryInfo(appState, safeStore, repository)

    fun shouldShowKeyshieldSetupNotifications(): Boolean =
      shouldShowKeyshieldSetupNotifications(appState, repository, safeStore)

    fun basicMultisigDeviceGroupHasNonzeroBalance(): Boolean =
      basicMultisigDeviceGroupHasNonzeroBalance(appState)

    fun deviceGroupHasMobileKey(deviceGroupId: String): Boolean =
      deviceGroupHasMobileKey(appState, deviceGroupId)

    fun keysetActions(deviceGroupId: String): List<KeysetAction> =
      keysetActions(appState, repository, deviceGroupId)

    fun getHighestSecurityWalletAccountId(): String? =
      getHighestSecurityWalletAccountId(
        appState,
      )

    /**
     * Reads appState.user on each call, so a user change takes effect without rebuilding the
     * composite.
     */
    fun shouldDisplayDeviceGroup(state: DeviceGroupState): Boolean =
      shouldDisplayDeviceGroup(state, appState.user)

    fun getKeysetAlertState(state: DeviceGroupState): KeysetAlertState =
      getKeysetAlertState(state, appState)

    /**
     * This uses the full package path because, inside ReduxComposite, the simple name
     * AppStatusComposite means the inner class declared below. It reaches the same
     * shouldShowPayTour that AppStatusComposite.shouldShowPayTour calls, so the two methods share
     * one answer.
     */
    fun shouldShowInAppTour(): Boolean {
      return casa.keys.vault.redux.impl.composite.AppStatusComposite.shouldShowPayTour(repository)
    }

    fun hasTeamSigning(): Boolean = hasTeamSigning(appState)

    fun shouldShowPayCardLottie(): Boolean = shouldShowPayCardLottie(repository)

    fun shouldShowEthUpsell(): Boolean = shouldShowEthUpsell(repository, appState)

    fun getEthDeviceGroupUpdateAction(): Action? = getEthDeviceGroupUpdateAction(appState)

    fun deviceGroupIsOkAndUnModified(keysetLabel: String) =
      deviceGroupIsOkAndUnModified(appState, repository, safeStore, keysetLabel)

    /**
     * This is qualified for the same reason as shouldShowInAppTour: the package-level declaration
     * and the inner class share a name.
     */
    fun shouldShowEmailConfirmationPostRegister() =
      casa.keys.vault.redux.impl.composite.AppStatusComposite.shouldShowEmailConfirmationPostRegister(repository)

  }

  /**
   * Purchase and payment-method queries, all called as functions on appState. Only some of them
   * also take the repository: the ACH limit checks, the default payment method, the abandoned-KYC
   * check and the US-only popup.
   */
  inner class BuyBitcoinComposite {
    /**
     * Unlike overAchLimit, this one is not given the repository, so its answer depends only on
     * appState and the two amounts.
     */
    fun overDebitCardLimit(
      minBuyAmountUsd: Double,
      proposedAdditionalBuyAmount: Double,
    ) = appState.overDebitCardLimit(
      minBuyAmountUsd,
      proposedAdditionalBuyAmount,
    )

    fun overAchLimit(
      minBuyAmountUsd: Double,
      proposedAdditionalBuyAmount: Double,
    ) = appState.overAchLimit(
      repository,
      minBuyAmountUsd,
      proposedAdditionalBuyAmount,
    )

    fun achStatus() = appState.achStatus()

    fun achHasValidPaymentMethod() = appState.achHasValidPaymentMethod()

    fun achStatusDigest() = appState.achStatusDigest()

    fun buyBitcoinDefaultPaymentMethod() = appState.buyBitcoinDefaultPaymentMethod(
      repository,
    )

    fun noMoreUserActions() = appState.noMoreUserActions()

    fun hasAbandonedKycProcess() =
      appState.hasAbandonedKycProcess(
        repository,
      )

    fun buyBitcoinTxHistoryFiltered() = appState.buyBitcoinTxHistoryFiltered()

    fun hasPendingBitcoinPurchases() = appState.hasPendingBitcoinPurchases()

    fun hasPendingBitcoinPurchasesForWalletGroup(walletGroupId: String) =
      appState.hasPendingBitcoinPurchasesForWalletGroup(walletGroupId)

    fun hasPendingBitcoinPurchasesForWalletAccount(walletAccountId: String) =
      appState.hasPendingBitcoinPurchasesForWalletAccount(walletAccountId)

    fun achLimits() = appState.achLimits(
      repository,
    )

    fun hasMaximumRepeatBuyOrders() = appState.hasMaximumRepeatBuyOrders()

    fun needsUSOnlyInfoPopup() = appState.needsUSOnlyInfoPopup(repository)
  }

  /**
   * Each call names the package-level TransactionComposite in full, because the simple name
   * resolves to this inner class. Fee helpers live under its nested Fees.
   */
  inner class TransactionComposite {
    /**
     * When the caller gives no custom rate, this passes BigInteger.ZERO on. The meaning of zero is
     * decided by Fees.getFeeDisplayModels.
     */
    fun getFeeDisplayModels(tx: CasaTx.Transaction, customFeeRate: BigInteger = BigInteger.ZERO) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.Fees.getFeeDisplayModels(
        appState,
        repository,
        tx,
        customFeeRate,
      )

    fun recoveryTransactions(deviceGroupId: String) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.recoveryTransactions(appState, deviceGroupId)

    fun availableInternalDestinations(sourceWalletGroupId: String) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.availableInternalDestinations(
        appState,
        sourceWalletGroupId,
      )

    fun hasQRDeviceAvailableToSign(txId: String) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.hasQRDeviceAvailableToSign(appState, txId)

    fun constructTwoOfThreeToThreeOfFiveTransferTransaction(
      deviceGroupId: String,
      coinShortCode: String,
    ) = casa.keys.vault.redux.impl.composite.TransactionComposite.constructTwoOfThreeToThreeOfFiveTransferTransaction(
      appState,
      deviceGroupId,
      coinShortCode,
    )

    fun transactionById(txId: String) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.transactionById(appState, txId)

    fun displayFees(tx: CasaTx.TxStub) =
      casa.keys.vault.redux.impl.composite.TransactionComposite.Fees.displayFees(repository, tx)
  }

  /**
   * Device, recovery-data and prompt queries. assetsHidden and shouldShow2HWBasicMultiSigTutorial
   * read repository flags here directly, while the other methods forward.
   */
  inner class DeviceStatusComposite {
    fun shouldShowInAppReviewPrompt() = shouldShowInAppReviewPrompt(appState)

    fun deviceLabelDisplay(deviceGroupId: String, locationType: String) =
      deviceLabelDisplay(
        appState,
        safeStore,
        deviceGroupId,
        locationType,
      )

    /**
     * An unset key reads as false, so assets show until the flag is stored as true.
     */
    fun assetsHidden(): Boolean {
      return repository.getBoolean("hide_assets") ?: false
    }

    fun shouldShowExcessFundsUpsell() = shouldShowExcessFundsUpsell(appState, repository)

    /**
     * Comparing with true makes both null and false give false, so the tutorial shows only after
     * the flag is set explicitly.
     */
    fun shouldShow2HWBasicMultiSigTutorial(): Boolean =
      repository.getBoolean("needs_bm_2hw_tutorial") == true

    fun canCancelRecoveryDataRequest(deviceGroupId: String, locationType: String) =
      canCancelRecoveryDataRequest(appState, deviceGroupId, locationType)

    fun recoveryDataResetStatus(deviceGroupId: String) =
      recoveryDataResetStatus(appState, deviceGroupId)

    fun activeRdr(deviceGroupId: String) = activeRdr(
      appState,
      deviceGroupId,
    )

    fun phoneDeviceGroupIsComplete() = phoneDeviceGroupIsComplete(appState)

    /**
     * This is the one call in the class that needs the keys dependency, alongside the secure
     * store, to compare the stored label with local data.
     */
    fun phoneDeviceMatchesLocal(deviceGroupLabel: String) =
      phoneDeviceMatchesLocal(
        appState,
        safeStore,
        keys,
        deviceGroupLabel,
      )

    fun shouldShowPayTabReferral(userTier: User.Tier) = shouldShowPayTabReferral(userTier, repository)
  }

  /**
   * Methods take any number of ids and spread them into the target with the * operator. Passing
   * "a" and "b" forwards both, and passing none forwards an empty array.
   */
  inner class WalletListComposite {
    fun walletGroupPendingBalance(vararg walletGroupIds: String) =
      WalletGroupComposite.walletGroupPendingBalance(
        appState,
        *walletGroupIds
      )

    fun walletAccountPendingPurchases(vararg walletAccountIds: String) =
      WalletGroupComposite.walletAccountPendingPurchases(
        appState,
        *walletAccountIds
      )

    fun walletAccountPendingBalance(vararg walletAccountIds: String) =
      WalletGroupComposite.walletAccountPendingBalance(appState, *walletAccountIds)

    fun isCosigningWalletGroup(walletGroupId: String) =
      WalletGroupComposite.isCosigningWalletGroup(appState, walletGroupId)
  }

  /**
   * Account titles, options, send permission, UTXO prompts, address checks and invoice URIs. The
   * calls are fully qualified because this inner class shadows the package-level name.
   */
  inner class WalletAccountComposite {
    fun walletAccountTitleOld(walletGroupId: String) =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.walletAccountTitleOld(
        appState,
        walletGroupId,
      )

    fun walletAccountTitle(walletAccountId: String) =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.walletAccountTitle(
        appState,
        walletAccountId,
      )

    fun getWalletAccountOptions(walletAccountId: String) =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.getWalletAccountOptions(appState, walletAccountId)

    fun userIsAllowedToSend(walletAccountId: String) =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.userIsAllowedToSend(appState, walletAccountId)

    fun shouldShowConsolidateUtxoPrompt(walletAccountId: String) =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.shouldShowConsolidateUtxoPrompt(
        appState,
        walletAccountId,
      )

    /**
     * changeAddressPath defaults to null, and the callee decides what a missing path means. This
     * check uses the repository but not appState.
     */
    fun validAddress(
      walletAccount: WalletAccount,
      walletGroupId: String,
      changeAddressPath: Int? = null,
    ): Boolean =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.validAddress(
        repository,
        walletAccount,
        walletGroupId,
        changeAddressPath,
      )

    /**
     * This needs no dependency from the composite, since it works only from its three arguments.
     */
    fun addressToInvoiceUri(address: String, walletAccount: WalletAccount, amountInSmallDenom: BigInteger): String =
      casa.keys.vault.redux.impl.composite.WalletAccountComposite.addressToInvoiceUri(
        address,
        walletAccount,
        amountInSmallDenom,
      )
  }

  /**
   * Every method passes both appState and repository, because price and currency choice come from
   * the state while display settings come from the store.
   */
  inner class CurrencyComposite {
    fun currentCurrency() = currentCurrency(appState, repository)

    fun buildDisplayBalance(balanceInSats: BigInteger, coin: Coin) =
      buildDisplayBalance(
        appState,
        repository,
        balanceInSats,
        coin,
      )

    fun displayBalanceForWallet(walletAccountOrGroupId: String) =
      displayBalanceForWallet(
        appState,
        repository,
        walletAccountOrGroupId
      )

    /**
     * Accepts a nullable balance, unlike buildDisplayBalance, and leaves null handling to the
     * callee.
     */
    fun displayBalance(balanceInSats: BigInteger?, coin: Coin) =
      displayBalance(
        appState,
        repository,
        balanceInSats,
        coin,
      )

    fun currentFiatPrice(walletAccountId:String) =
      currentFiatPrice(
        appState,
        repository,
        walletAccountId,
      )

    /**
     * The message states why this overload is deprecated. The other overload passes a wallet
     * account id through to the callee.
     */
    @Deprecated(
      "does not account for deprecated appCoin",
      replaceWith = ReplaceWith("currentFiatPriace(walletAccountId)")
    )
    /**
     * Forwards only appState and repository, so no account is involved in picking the price.
     */
    fun currentFiatPrice() = currentFiatPrice(appState, repository)

    /**
     * Pass feeRate together with the vBytes size of the transaction, and the callee turns them
     * into a fiat estimate for the given coin.
     */
    fun getFiatEstimateForFeeRate(feeRate: Int, vBytes: Double, coin: Coin) =
      getFiatEstimateForFeeRate(appState, repository, feeRate, vBytes, coin)
  }

  inner class SubAccountComposite {
    fun canAddSubAccount(walletGroupId: String) =
      casa.keys.vault.redux.impl.composite.SubAccountComposite.canAddSubAccount(appState, walletGroupId)

    fun hasActiveSubAccounts(deviceGroupId: String, coin: Coin) =
      casa.keys.vault.redux.impl.composite.SubAccountComposite.hasActiveSubAccounts(appState, deviceGroupId, coin)

    fun shouldDisplayInactiveSubAccounts(deviceGroupId: String, coin: Coin) =
      casa.keys.vault.redux.impl.composite.SubAccountComposite.shouldDisplayInactiveSubAccounts(
        appState,
        repository,
        deviceGroupId,
        coin,
      )

    fun walletAccountCollection(walletGroupId: String, walletAccountCollectionId: String) =
      casa.keys.vault.redux.impl.composite.SubAccountComposite.walletAccountCollection(
        appState,
        walletGroupId,
        walletAccountCollectionId,
      )
  }

  /**
   * Membership expiration queries. Only shouldShowExpirationPopup also consults the repository;
   * the others read appState alone.
   */
  inner class AccountExpirationComposite {
    fun shouldShowExpirationPopup() =
      casa.keys.vault.redux.impl.composite.AccountExpirationComposite.shouldShowExpirationPopup(appState, repository)

    fun expirationState() =
      casa.keys.vault.redux.impl.composite.AccountExpirationComposite.expirationState(appState)

    fun isExpiringMembership() =
      casa.keys.vault.redux.impl.composite.AccountExpirationComposite.isExpiringMembership(appState)

    fun isExpiredMembership() =
      casa.keys.vault.redux.impl.composite.AccountExpirationComposite.isExpiredMembership(appState)

    fun keysetAlertStateForSubscriptionStatus() =
      casa.keys.vault.redux.impl.composite.AccountExpirationComposite.keysetAlertStateForSubscriptionStatus(appState)
  }

  /**
   * Balance and transfer queries for wallet groups, accounts and account collections, plus balance
   * text that respects the hide setting.
   */
  inner class BalanceComposite {
    fun walletGroupBalanceState(walletGroupId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.walletGroupBalanceState(
        appState,
        walletGroupId
      )

    fun walletAccountBalanceState(walletAccountId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.walletAccountBalanceState(appState, walletAccountId)

    fun walletAccountCollectionBalanceState(walletAccountCollectionId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.walletAccountCollectionBalanceState(
        appState,
        walletAccountCollectionId,
      )

    fun primaryWalletAccountCollectionBalanceState(walletGroupId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.primaryWalletAccountCollectionBalanceState(
        appState,
        walletGroupId,
      )

    fun primaryWalletGroupNeedsTransfer(walletGroupId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.primaryWalletGroupNeedsTransfer(appState, walletGroupId)

    fun walletAccountCollectionNeedsTransfer(walletAccountCollectionId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.walletAccountCollectionNeedsTransfer(
        appState,
        walletAccountCollectionId,
      )

    fun hideAwareBalanceDisplay(balanceInSats: BigInteger, deviceGroupId: String) =
      casa.keys.vault.redux.impl.composite.BalanceComposite.hideAwareBalanceDisplay(
        appState,
        repository,
        balanceInSats,
        deviceGroupId
      )

    /**
     * Returns a non-null string, while the safe variant below returns String?. Pick the safe
     * variant when the account id may not resolve.
     */
    fun hideAwareBalanceDisplayByWalletAccountId(balanceInSats: BigInteger, walletAccountId: String): String {
      return casa.keys.vault.redux.impl.composite.BalanceComposite.hideAwareBalanceDisplayByWalletAccountId(
        appState,
        repository,
        balanceInSats,
        walletAccountId,
      )
    }

    fun safeHideAwareBalanceDisplayByWalletAccountId(balanceInSats: BigInteger, walletAccountId: String): String? {
      return casa.keys.vault.redux.impl.composite.BalanceComposite.safeHideAwareBalanceDisplayByWalletAccountId(
        appState,
        repository,
        balanceInSats,
        walletAccountId,
      )
    }

    /**
     * Returns the repository value without a default, so null means no preference has been stored.
     */
    fun balancesAreHidden(): Boolean? =
      casa.keys.vault.redux.impl.composite.BalanceComposite.balancesAreHidden(repository)

    fun shouldShowKeyshieldFundNotifications(): Boolean =
      casa.keys.vault.redux.impl.composite.BalanceComposite.shouldShowKeyshieldFundNotifications(appState, repository)

    fun deviceGroupHasReceivedTx(deviceGroupId: String): Boolean =
      casa.keys.vault.redux.impl.composite.BalanceComposite.deviceGroupHasReceivedTx(appState, deviceGroupId)

    /**
     * Returns null when the callee finds no set of lowest-security origins that covers sendAmount
     * for the coin.
     */
    fun getLowestSecurityFundingOriginIdsForSendAmount(sendAmount: BigInteger, coin: Coin): WalletAccountOneToManyIds? =
      casa.keys.vault.redux.impl.composite.BalanceComposite.getLowestSecurityFundingOriginIdsForSendAmount(
        appState,
        sendAmount,
        coin,
      )
  }

  /**
   * Both methods pass the same string literal, in different argument positions. If you change it,
   * change it in both places.
   */
  inner class AppUpdateComposite {
    fun shouldShowAppUpdateBanner() =
      casa.keys.vault.redux.impl.composite.AppUpdateComposite.shouldShowAppUpdateBanner(
        repository,
        "3.13.0",
        true
      )

    fun saveHasShownUpdateBanner() =
      casa.keys.vault.redux.impl.composite.AppUpdateComposite.saveHasShownUpdateBanner(
        "3.13.0",
        repository
      )
  }

  /**
   * isLoggedIn is the only method that passes the parser, together with all three other
   * dependencies.
   */
  inner class AppStatusComposite {
    fun isLoggedIn() = casa.keys.vault.redux.impl.composite.AppStatusComposite.isLoggedIn(
      appState,
      repository,
      safeStore,
      parser,
    )

    fun shouldShowPayTour() =
      casa.keys.vault.redux.impl.composite.AppStatusComposite.shouldShowPayTour(repository)

    fun shouldShowVaultTour() =
      casa.keys.vault.redux.impl.composite.AppStatusComposite.shouldShowVaultTour(repository)

  }

  /**
   * This holds no state and forwards to checkCodeEntryString, which has a different name from this
   * method.
   */
  inner class TwoFaComposite {
    fun checkCodeEntry(code: String) =
      casa.keys.vault.redux.impl.composite.TwoFaComposite.checkCodeEntryString(code)
  }

  /**
   * The Feature type is qualified by its package path because the simple name FeatureFlagComposite
   * resolves to this inner class. isFeatureEnabled reads appState and the repository, while
   * toggleFeature writes through the repository only.
   */
  inner class FeatureFlagComposite {
    fun isFeatureEnabled(feature: casa.keys.vault.redux.impl.composite.FeatureFlagComposite.Feature) =
      casa.keys.vault.redux.impl.composite.FeatureFlagComposite.isFeatureEnabled(
        appState,
        repository,
        feature,
      )

    fun toggleFeature(feature: casa.keys.vault.redux.impl.composite.FeatureFlagComposite.Feature, enabled: Boolean) =
      casa.keys.vault.redux.impl.composite.FeatureFlagComposite.toggleFeature(
        repository,
        feature,
        enabled,
      )
  }

  /**
   * Returns the stored Boolean when one exists and otherwise returns default, which can be of any
   * type, so callers must cast the result. Example: flag("x", 0) with nothing stored returns the
   * Int 0, and with true stored returns true.
   */
  fun flag(
    flag: String,
    default: Any = false,
  ): Any = repository.getBoolean(flag) ?: default

  /**
   * Each composite is built on first access and reused after that; Kotlin's default lazy is
   * synchronized. The composites hold only a reference to this outer instance, so laziness just
   * avoids building the ones that are never used.
   */
  val keysetComposite by lazy { KeysetComposite() }
  val buyBitcoinComposite by lazy { BuyBitcoinComposite() }
  val deviceStatusComposite by lazy { DeviceStatusComposite() }
  val walletListComposite by lazy { WalletListComposite() }
  val transactionComposite by lazy { TransactionComposite() }
  val walletAccountComposite by lazy { WalletAccountComposite() }
  val currencyComposite by lazy { CurrencyComposite() }
  val subAccountComposite by lazy { SubAccountComposite() }
  val accountExpirationComposite by lazy { AccountExpirationComposite() }
  val balanceComposite by lazy { BalanceComposite() }
  val appUpdateComposite by lazy { AppUpdateComposite() }
  val appStatusComposite by lazy { AppStatusComposite() }
  val twoFaComposite by lazy { TwoFaComposite() }
  val featureFlagComposite by lazy { FeatureFlagComposite() }
}
