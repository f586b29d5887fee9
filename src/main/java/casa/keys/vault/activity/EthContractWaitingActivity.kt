/*
 * Shows an interstitial screen, then polls app state for the active wallet account of the device
 * group whose label came in the launch intent. Every pass re-reads Dispatcher.instance and its
 * appState, and the loop ends silently if either is missing, no group matches the label, or no
 * wallet list is returned. While the account has no current address, each pass dispatches
 * UpdateWalletAccountAction and reads again, with no delay between passes. Once an address exists,
 * the same ComposeView switches to the success content, whose callback swaps in the
 * receive-address screen.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.viewmodel.compose.viewModel
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite.activeWalletAccountsForDeviceGroups
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.ui.components.EthContractInterstitialContent
import casa.keys.vault.ui.components.EthContractSuccessContent
import casa.keys.vault.ui.components.transactions.receive.ReceiveAddressContent
import casa.keys.vault.ui.components.util.LocalScaffoldStateProvider
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.transactions.WalletReceiveViewModel
import org.jetbrains.anko.intentFor

class EthContractWaitingActivity : ReduxBaseActivity() {

    override fun render() {}


    companion object : LoggerCompanion(EthContractWaitingActivity::class) {

        private const val KEYSET_LABEL = "keyset_label"

        /**
         * Stores the label under KEYSET_LABEL, the key keysetLabel reads back, so callers must
         * launch through this builder.
         */
        fun intent(context: Context, keysetLabel: String): Intent = context.intentFor<EthContractWaitingActivity>(
            KEYSET_LABEL to keysetLabel
        )
    }

    private val keysetLabel by lazy {
        // Lazy, so the extra is first read inside the polling loop; a missing extra makes the cast
        // to String throw.
        intent.extras?.get(KEYSET_LABEL) as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity_compose layout supplies the single compose_view whose content is replaced
        // at each later stage.
        setContentView(R.layout.activity_compose)
        val composeView = findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent { EthContractInterstitialContent() }
    }

    override fun onResume() {
        super.onResume()

        // Polling is started from onResume, so every resume starts a new loop.
        io {
            // poll until the active wallet account has an address, refreshing the account meanwhile
            while (true) {
                val dispatcher = Dispatcher.instance ?: return@io
                val appState = dispatcher.appState ?: return@io

                // find the device group that matches the keyset label
                val deviceGroup: DeviceGroup = appState.deviceGroupForLabel(keysetLabel)
                    ?: return@io

                val dispatcher2 = Dispatcher.instance ?: return@io
                val appState2 = dispatcher2.appState ?: return@io
                val activeWallets = appState2.activeWalletAccountsForDeviceGroups(deviceGroup.id)
                    ?: return@io
                // The size check only logs; the first entry is used anyway, and with an empty list
                // activeWallet is null, so the loop repeats without dispatching anything.
                if (activeWallets.size != 1) {
                    logger.error("there was more than 1 active wallet group for $keysetLabel")
                }
                val activeWallet = activeWallets.firstOrNull()
                val address = activeWallet?.currentAddress?.address

                if (address == null) {
                    if (activeWallet != null) {
                        // The action needs the account id; without one nothing is dispatched and
                        // the next pass reads the state again.
                        if (activeWallet.id != null) {
                            val dispatcher3 = Dispatcher.instance
                            dispatcher3?.dispatchSync(
                                UpdateWalletAccountAction(activeWallet.id)
                            )
                        }
                    }
                } else {
                    // show the success content (views are set on the main thread) and exit the loop
                    val composeView2 = findViewById<ComposeView>(R.id.compose_view)
                    main { composeView2.setContent {
                        EthContractSuccessContent(
                            {
                                val composeView3 = findViewById<ComposeView>(R.id.compose_view)
                                composeView3.setContent {
                                    // Finishing the activity is the cancel action for both the
                                    // view model and the receive screen.
                                    val onCancelPress = {
                                        finish()
                                    }
                                    // viewModel() here resolves against the activity's
                                    // ViewModelStore, so recompositions get the same instance.
                                    val receiveVM: WalletReceiveViewModel = viewModel()
                                    // The non-null assertion holds because reaching this branch
                                    // required a non-null address, which needs a non-null
                                    // activeWallet.
                                    receiveVM.setup(activeWallet!!.id, onCancelPress)
                                    CasaTheme {
                                        CompositionLocalProvider(LocalScaffoldStateProvider provides rememberScaffoldState()) {
                                            ReceiveAddressContent(
                                                onCancelPress,
                                                receiveVM,
                                            )
                                        }
                                    }
                                }
                            },
                        )
                    } }
                    // Ends the polling after the success content has been queued.
                    return@io
                }
            }
        }

    }
}
