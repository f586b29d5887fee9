/*
 * Renders the list of archived wallet accounts for one group, along with previews of the screen
 * and of a single account cell. ArchivedFundsWalletGroupContent reads the title and the accounts
 * from the view model and draws a back bar, a learn-more button and a lazy list of cells. Each
 * ArchivedWalletAccountCell reports its account id through its onClick callback, and the screen
 * turns that id into navigation to the subaccount screen. Back presses pop the navigation back
 * stack.
 */
package casa.keys.vault.ui.components.transactions.archived

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.FullScreenColumn
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.navigation.routes.ArchivedWalletAccountRoute
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.viewmodel.transactions.ArchivedAccountModel
import casa.keys.vault.viewmodel.transactions.ArchivedFundsWalletGroupViewModel
import org.joda.time.DateTime

@Composable
fun ArchivedFundsWalletGroupContent(navController: NavController, viewModel: ArchivedFundsWalletGroupViewModel) {

    FullScreenColumn()
    {
        // When the view model has no title, the header falls back to the primary account string
        // resource.
        BackNavigationBar(onBackPressed = { navController.popBackStack() }, titleContent =
        {
            CasaBoldText(
                text = viewModel.title ?: stringResource(R.string.primary_account_caps),
                fontSize = 24.sp
            )
        })
        Spacer(modifier = Modifier.height(30.dp))
        OnBackgroundOutlinedButton(
            text = stringResource(R.string.learn_more).uppercase(),
            modifier = Modifier.fillMaxWidth()
        )
        { navController.safeNavigate(ArchivedWalletAccountRoute.ArchivedWalletAccountExplanation) }
        Spacer(modifier = Modifier.height(30.dp))

        LazyColumn(
            state = rememberLazyListState()
        )
        {
            // The items are iterated by index, so each slot looks up its account in
            // archivedAcccounts by position.
            items(viewModel.archivedAcccounts.size)
            {
                // The spacer sits inside each item, so it also appears above the first cell rather
                // than only between cells.
                Spacer(modifier = Modifier.height(18.dp))

                // Inside this callback, it is the account id string handed back by the cell, not
                // the list index, and that id is passed along to the subaccount route.
                ArchivedWalletAccountCell(viewModel.archivedAcccounts[it]) { navController.safeNavigate(DefaultRoute.SubaccountScreen, it) }
            }
        }
    }
}

@Composable
fun ArchivedWalletAccountCell(archivedAccount: ArchivedAccountModel, onClick: (String) -> Unit)
{
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clip(RoundedCornerShape(9.dp))
            .background(color = MaterialTheme.colors.secondary)
            .clickable(onClick = remember(onClick, archivedAccount) { { onClick(archivedAccount.id) } }),
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        Spacer(modifier = Modifier.height(12.dp))

        CasaBoldText(text = stringResource(R.string.archived_keyset_titlecase))

        Spacer(modifier = Modifier.height(8.dp))

        CasaBoldText(text = archivedAccount.date, fontSize = 12.sp)

        Spacer(modifier = Modifier.height(8.dp))

        // With a null amount there is no transfer button and no bottom 12dp spacer, so the card
        // ends after the 8dp spacer that follows the date.
        if(archivedAccount.amount != null)
        {
            // The amount is formatted into the transfer template string, and pressing this button
            // does the same thing as tapping the card.
            CasaSolidSurfaceButton(stringResource(id = R.string.transfer_funds_amount_template, archivedAccount.amount), onClick = remember(onClick, archivedAccount) { { onClick(archivedAccount.id) } })

            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

@Preview
@Composable
fun ArchivedFundsWalletGroupContentPreview() {
    CasaTheme {
        FullScreenColumn()
        {
            // The preview uses a fresh nav controller and a view model built with no arguments, so
            // it shows whatever that view model holds by default.
            ArchivedFundsWalletGroupContent(
                rememberNavController(),
                ArchivedFundsWalletGroupViewModel()
            )
        }
    }
}

@Preview
@Composable
fun ArchivedWalletAccountCellPreview() {
    CasaTheme{
        FullScreenColumn()
        {
            // The cell preview uses the Unix epoch as its date and a null amount, so only the
            // title and date rows appear.
            ArchivedWalletAccountCell(
                ArchivedAccountModel(
                    id = "",
                    date = DateTime(0L).toFullDateAndTimeWithDot(),
                    amount = null
                )
            ){}
        }
    }
}
