/*
 * Builds the list of wallet destinations that can receive the given coin, and checks a chosen
 * destination before moving on to transaction creation. refresh runs on the IO dispatcher inside a
 * scope backed by a lazily created supervisor job. It picks signing or co-signing wallet groups,
 * depending on whether the device group id resolves, maps the matching groups to display models,
 * and hands them to the display on the main context. onWalletGroupSelected loads the account
 * through repository callbacks, validates its address, and then either transitions with the
 * current address or shows an error.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.getCoSigningWalletGroups
import casa.keys.vault.getWalletGroups
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WalletSendDestinationLogicImpl(
  val display: WalletSendDestinationLogic.Display,
  val repository: Repository,
  val appState: AppState,
  val coin: Coin,
  val deviceGroupId: String,
  val mainCoroutineContext: CoroutineContext
) : WalletSendDestinationLogic {

  /**
   * A supervisor job keeps one failed refresh child from cancelling the scope or its other
   * children.
   */
  val supervisorJob: CompletableJob by lazy {
    SupervisorJob()
  }

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(Dispatchers.Main + supervisorJob)
  }

  override fun refresh(): Deferred<Unit> {
    return coroutineScope.async(Dispatchers.IO) {
      // The lookup reads Dispatcher.instance's state, not the appState field; if the instance, its
      // state or the group is null, the co-signing branch below runs.
      val deviceGroup = Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)

      val list = deviceGroup?.let {
        // signing
        repository.getWalletGroups()
      } ?: run {
        // co-signing
        repository.getCoSigningWalletGroups()
      }

      // Keeps only groups whose coinType equals coin.shortCode and uses only the first account of
      // each; a group with no accounts is shown disabled with a null walletAccountId.
      val res = list.mapNotNull {
        if (it.coinType == coin.shortCode) {
          val account = it.walletAccounts.firstOrNull()

          WalletSendDestinationLogic.DisplayDestinationModel(
            enabled = account?.active ?: false,
            coin = coin,
            walletGroupId = it.id,
            deviceGroupId = it.deviceGroupId,
            walletAccountId = account?.id,
            displayNamePair = if (deviceGroup == null) {
              // Only wallet groups without a local device group carry an external signer label
              it.deviceGroup?.let { group ->
                group.externalDisplayLabel?.let { externalLabel ->
                  Pair(externalLabel, group.label)
                }
              }
            } else null
          )
        } else {
          null
        }
      }.toMutableList()

      // The list is built off the main thread, so the display is updated only after switching back
      // to mainCoroutineContext.
      withContext(mainCoroutineContext) {
        display.displayDestination(res)
      }
    }
  }

  override fun onWalletGroupSelected(displayDestinationModel: TransactionComposite.InternalDestinationDisplayModel) {
    repository.getWalletAccount(
      walletAccountId = displayDestinationModel.walletAccount.id,
      onSuccess = { walletAccount ->
        val outcome: Boolean? = BitcoinAddressLogicImpl(
          repository = repository
        ).addressIsValid(
          walletAccount = walletAccount,
          walletGroupId = displayDestinationModel.walletGroup.id
        )
        if (outcome == true) {
          // If the account has no current address, neither the transition nor the error happens.
          walletAccount.currentAddress?.address?.let {
            display.transitionToTxCreate(it)
          }
        } else {
          // Both a false and a null validation result land here.
          display.showAddressVerificationError()
        }
      },
      onFailure = onFailure
    )
  }

  companion object : WalletSendDestinationLogic.Factory {

    val logger: Logger = LoggerFactory.getLogger(WalletSendDestinationLogicImpl::class.java)

    /**
     * Repository failures are only logged, with the exception's message and stack trace; the
     * display is not notified.
     */
    val onFailure: (Exception) -> Unit =
      { it: Exception ->
        logger.error(it.message, it)
      }

    /**
     * mainCouroutineContext is passed on as mainCoroutineContext; every other argument maps by the
     * same name.
     */
    override fun get(
      display: WalletSendDestinationLogic.Display,
      appState: AppState,
      repository: Repository,
      deviceGroupId: String,
      coin: Coin,
      mainCouroutineContext: CoroutineContext
    ): WalletSendDestinationLogicImpl {
      return WalletSendDestinationLogicImpl(
        display = display,
        appState = appState,
        repository = repository,
        deviceGroupId = deviceGroupId,
        coin = coin,
        mainCoroutineContext = mainCouroutineContext
      )
    }
  }
}
