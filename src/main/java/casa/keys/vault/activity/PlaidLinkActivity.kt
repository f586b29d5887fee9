package casa.keys.vault.activity

import androidx.activity.result.ActivityResultLauncher

import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.action.CreatePlaidLinkAction
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState

import com.github.browep.dsdi.DependencySupplier
import com.plaid.link.OpenPlaidLink
import com.plaid.link.Plaid
import com.plaid.link.configuration.LinkTokenConfiguration
import com.plaid.link.result.LinkExit
import com.plaid.link.result.LinkSuccess

/**
 * Super class for all [com.plaid.link.Plaid] link things
 */
@DependencySupplier.HasInjectees
abstract class PlaidLinkActivity : ReduxBaseActivity() {
    // the link result launcher
    val linkAccountToPlaid: ActivityResultLauncher<LinkTokenConfiguration> =
        registerForActivityResult(OpenPlaidLink()) {
            // handle the link result directly from the launcher
            when (it) {
                is LinkSuccess -> {
                    BuyBitcoinACHStatusActivity.logger.debug("onPlaidSuccess: $it")
                    handleLinkSuccess(it)
                }
                is LinkExit -> {
                    // An exit is only logged. No action is dispatched and the screen stays as it
                    // is.
                    BuyBitcoinACHStatusActivity.logger.error("onPlaidExit: {}", it.error?.errorMessage ?: "plaid exited without an error message")
                }
            }
        }

    // if there is no valid ACH payment method yet, send the linked account to Wyre
    private fun handleLinkSuccess(linkResult: LinkSuccess) {
        // A null anywhere in this chain counts as having no valid ACH payment method, so the
        // linked account is sent to Wyre.
        if (Dispatcher.instance?.appState?.composite()?.buyBitcoinComposite?.achHasValidPaymentMethod() != true) {
            // we have no valid ach payment methods so we need to register a new one
            fullScreenActionProgress(
                SendWyreFieldUpdateAction.SendWyrePlaidStringUpdateAction(
                    achField = ACHField.IndividualSourceOfFunds,
                    publicToken = linkResult.publicToken,
                    accountId = linkResult.metadata.accounts.first().id
                )
            ) {
                BuyBitcoinACHStatusActivity.logger.debug("action.state: ${it.state}")

                if (it.isFailure) {
                    // The failure's error goes to the handler only if it is an Exception. Any
                    // other throwable reaches it as null.
                    this.commonErrorHandler((it.state as Action.State.Finished.Failure).e as? Exception) {
                        // todo what to do here?
                    }
                }
            }
        } else {
            // already has a valid ach payment method
            // open the success screen
            this.horizStartActivity(
                GenericSuccessActivity.intent(
                    this,
                    R.string.new_bank_added,
                    null,
                    R.string.continue_titlecase
                )
            )
        }
    }

    /**
     * This is set just before each launch, so events from the Link session being opened are
     * logged.
     */
    private fun setOptionalEventListener() {
        Plaid.setLinkEventListener {
            BuyBitcoinACHStatusActivity.logger.debug("PlaidEvent: {}", it.eventName)
        }
    }

    /**
     * Creates a Plaid link token and opens Plaid Link with it.
     */
    fun startPlaidLink() {
        fullScreenActionProgress(CreatePlaidLinkAction("casa.keymaster")) {
            // Link opens only on a successful CreatePlaidLinkAction with a non-null token. A null
            // token ends the flow silently.
            if (it.isSuccess && it is CreatePlaidLinkAction) {
                it.plaidLinkToken?.let { token ->
                    setOptionalEventListener()
                    linkAccountToPlaid.launch(
                        LinkTokenConfiguration.Builder()
                            .token(token)
                            .build()
                    )
                }
            } else if (it.isFailure) {
                this.commonErrorHandler((it.state as Action.State.Finished.Failure).e as? Exception) {
                    // todo what to do here?
                }
            }
        }
    }
}
