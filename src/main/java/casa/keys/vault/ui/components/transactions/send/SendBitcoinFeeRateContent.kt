/*
 * Shows the fee-rate explanation for sending bitcoin inside a loading-dialog wrapper tied to the
 * send view model, with a back bar, a 20 dp gap and then the body text in one column.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import casa.keys.vault.R
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.util.FullScreenColumn
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

@Composable
fun SendBitcoinFeeRateContent(viewModel: WalletSendViewModel) {
    LoadingDialogScreen(
        viewModel = viewModel,
        content = {
            FullScreenColumn(horizontalPadding = 0.dp) {
                BackNavigationBar {
                    // Back navigation goes through the view model rather than a NavController, so
                    // this screen holds no controller of its own.
                    viewModel.popBackStack()
                }

                Spacer(modifier = Modifier.height(20.dp))

                CasaBodyText(stringResource(R.string.fees_are_estimated_based_on))
            }
        },
    )
}
