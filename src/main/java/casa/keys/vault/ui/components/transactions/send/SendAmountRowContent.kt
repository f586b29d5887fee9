/*
 * Shows the send amount as 18sp gradient bold text inside a row, filling the send amount template
 * with getSendAmount(). That call runs during composition and its value is not remembered.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

@Composable
internal fun RowScope.SendAmountRowContent(
    viewModel: WalletSendViewModel
) {
    CasaUnicornGradientBoldText(
        stringResource(
            R.string.send_amount_template,
            viewModel.getSendAmount()
        ),
        fontSize = 18.sp
    )
}
