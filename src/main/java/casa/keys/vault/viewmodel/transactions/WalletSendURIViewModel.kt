/*
 * Turns an incoming URI string into a send flow by parsing it and handing the result to
 * WalletSendViewModel once cached state has loaded. The init block registers this view model as a
 * dispatcher observer and removes it once the URI has been handled or rejected. Any failure shows
 * an alert that leads to the pay screen.
 */
package casa.keys.vault.viewmodel.transactions

import androidx.navigation.NavController
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.toolbox.EnteredInvoice
import casa.keys.vault.toolbox.UserInputParser
import casa.keys.vault.ui.components.util.clearBackStackAndNavigateToPay
import casa.keys.vault.viewmodel.AlertModel
import casa.keys.vault.viewmodel.BaseReduxViewModel

class WalletSendURIViewModel(
    val walletSendViewModel: WalletSendViewModel,
    navController: NavController,
    val backupAuthenticator: BackupAuthenticator,
    val uriString: String?,
    val isPay: Boolean = false
) : BaseReduxViewModel(navController) {
    companion object: LoggerCompanion(WalletSendURIViewModel::class)

    init {
        isLoading.value = true
        dispatcher?.addObserver(this)
        /**
         * Runs once right away in case the cached state is already loaded.
         */
        updateUiState()
    }

    override fun updateUiState() {
        /**
         * Wait for the cached state to load.
         */
        if (!hasLoadedCachedState) {
            return
        }
        // A null uriString skips this block and goes to the invalid-URI alert.
        uriString?.let { uri ->
            logger.debug("handling uri: $uri")
            val uriInput: EnteredInvoice = UserInputParser.parse(uri) ?: return showInvalidURIError()

            logger.debug("invoice: $uriInput")

            val controller = navController ?: return showInvalidURIError()

            // A non-null result is an alert to show; otherwise isLoading stays true here.
            walletSendViewModel.setupWithURIData(uriInput, controller, backupAuthenticator, isPay)?.let {
                // a returned alert model is shown to the user
                isLoading.value = false
                alertModel.value = it
            }

            // Removing the observer here keeps the same URI from being set up again on later
            // updates.
            dispatcher?.deleteObserver(this)
        } ?: showInvalidURIError()
    }

    private fun showInvalidURIError() {
        logger.error("Invalid uri data: $uriString")
        dispatcher?.deleteObserver(this)
        isLoading.value = false
        alertModel.value = AlertModel(
            title = R.string.invalid_bitcoin_uri,
            message = R.string.invalid_bitcoin_uri_msg,
            primaryButtonText = R.string.ok,
            primaryButtonAction = {
                // if we can't parse the URI, take the user to the pay screen
                navController?.clearBackStackAndNavigateToPay()
            }
        )
    }
}
