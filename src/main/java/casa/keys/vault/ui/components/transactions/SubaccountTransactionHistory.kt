/*
 * Draws a subaccount's transaction history screen in Jetpack Compose. Every value comes from the
 * state of SubaccountTransactionHistoryViewModel, and user actions go out through the
 * NavController, activity helpers or the view model's click listeners. The main composable wraps
 * its content in a loading dialog and then a swipe-refresh container. Inside, it stacks a top bar,
 * the subaccount card and optional action buttons, then a box holding the transaction list with
 * bottom controls laid over it. Which buttons appear follows the view model's state values on each
 * recomposition. ArchivedFundsButton is a standalone pill button used by the screen and by its own
 * preview function.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.sendwyre.TxState
import casa.keys.vault.ui.components.CasaSwipeRefresh
import casa.keys.vault.ui.components.NavigationButton
import casa.keys.vault.ui.components.icons.AlertIcon
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.navigation.routes.SubaccountRoute
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.White
import casa.keys.vault.util.toggleViewHideAssetsCompose
import casa.keys.vault.viewmodel.observeLifecycle
import casa.keys.vault.viewmodel.transactions.SubaccountTransactionHistoryViewModel
import org.jetbrains.anko.browse

/**
 * Screen entry point: navController handles forward navigation, popBackStack closes the screen,
 * and the view model supplies every flag and list read below.
 */
@Composable
fun SubaccountTransactionHistory(
    navController: NavController,
    viewModel: SubaccountTransactionHistoryViewModel,
    popBackStack: () -> Unit,
) {
    // This sits in the composable body, so it runs on every recomposition; any guard against
    // registering twice has to live inside observeLifecycle.
    viewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)
    val context = LocalContext.current
    val activity = context.getActivity()


    (activity as MainActivity).setStatusBarColor(R.color.black)

    // The state starts hidden and targets visible at once, so the bottom controls that receive it
    // animate in on first composition; remember keeps the same state across recompositions, so
    // later updates do not replay the animation.
    val expandedTransitionState = remember {
        MutableTransitionState(false).apply {
            // Start the animation immediately.
            targetState = true
        }
    }

    // Both wrappers take the view model, so loading and refresh indicators are driven by its
    // state, not by anything this function tracks.
    LoadingDialogScreen(viewModel) {

        CasaSwipeRefresh(viewModel) {

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.casaColors.backgroundVariant)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    NavigationButton(painterRes = R.drawable.ic_close_icon,
                        onClick = { popBackStack() })

                    // The gear shows only when both checks pass; while subaccount is still null,
                    // the first check is true but the second is false, so the gear stays hidden.
                    if (viewModel.subaccount.value?.isTeamSigning != true && viewModel.subaccount.value?.hasBottomSheetItems == true) {
                        NavigationButton(
                            painterRes = R.drawable.ic_gear_icon,
                            onClick = { navController.safeNavigate(SubaccountRoute.SubaccountSettingsBottomSheet) }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))

                // The card appears only once a subaccount is loaded, and tapping it closes the
                // screen.
                viewModel.subaccount.value?.let {
                    SubaccountItem(subaccount = it) {
                        popBackStack()
                    }
                }

                // The context is captured in composable scope because composition locals cannot be
                // read inside the onClick lambdas below.
                val currentContext = LocalContext.current

                // Compared with true because the value is nullable, so null hides the button just
                // like false.
                if (viewModel.showViewAssetsButton.value == true) {
                    Spacer(modifier = Modifier.height(12.dp))
                    ViewAllAssetsButton(
                        areAssetsShownTemporarily = viewModel.areAssetsShownTemporarily.value,
                        onClick = {
                            val mainActivity =
                                currentContext.getActivity() as ReduxBaseActivity
                            mainActivity.toggleViewHideAssetsCompose(
                                deviceGroupId = (viewModel.subaccount.value)?.ids?.deviceGroupId
                                    ?: ""
                            )
                        })
                }

                if (viewModel.showTransferArchivedBalance.value) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // The wallet account id is passed as a route argument and may be null if
                    // walletAccount is not set.
                    ArchivedFundsButton {
                        navController.safeNavigate(
                            DefaultRoute.ArchivedAccountScreen,
                            viewModel.walletAccount?.id
                        )
                    }
                }

                if (viewModel.showConsolidateUtxosButton.value) {
                    Spacer(modifier = Modifier.height(32.dp))
                    // The safe call means the tap does nothing when no activity can be found from
                    // the context.
                    ConsolidateUtxosButton(onClick = {
                        currentContext.getActivity()?.browse("https://support.example/hc/en-us/articles/4405982348685")
                    })
                }

                Spacer(modifier = Modifier.height(32.dp))

                // weight(1f) gives this box the column's leftover height, so the list and the
                // overlaid controls share the same area.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    TransactionList(
                        transactionList = viewModel.transactionList,
                        listeners = viewModel.transactionClickListeners
                    )

                    // Picks the first transaction still gathering signatures; if none matches,
                    // txToSign is null.
                    val txToSign = viewModel.transactionList.firstOrNull {
                        it.txState is TxState.GatheringSignatures
                    }

                    val showEmptyState = viewModel.transactionList.isEmpty()
                    val subaccountId = viewModel.walletAccount?.id ?: ""
                    // The in-progress click listener is handed over only when such a transaction
                    // exists, so the controls receive null otherwise.
                    val onClickInProgressTransaction = if (txToSign != null) {
                        viewModel.transactionClickListeners.onClickInProgressTransaction
                    } else {
                        null
                    }
                    val isExpired = viewModel.isAccountExpired.value
                    val isReceiveEnabled = viewModel.isReceiveEnabled.value

                    // enabled resolves to false both when the subaccount is inactive and when it
                    // has not loaded yet.
                    TransactionHistoryBottomControls(
                        hasTransactions = showEmptyState,
                        walletAccountId = subaccountId,
                        navController = navController,
                        visible = expandedTransitionState,
                        isAccountExpired = isExpired,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        inProgressTx = txToSign,
                        inProgressTxClickListener = onClickInProgressTransaction,
                        enabled = viewModel.subaccount.value?.subAccountIsActive
                            ?: false,
                        receiveEnabled = isReceiveEnabled
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))
            }
        }
    }
}

/**
 * Renders the button inside CasaTheme with a no-op click so it can be viewed without a screen
 * around it.
 */
@Composable
fun ArchivedFundsButtonPreview() {
    CasaTheme {
        ArchivedFundsButton(onClick = {})
    }
}

/**
 * Builds a pill-shaped button: a fixed 35dp height, a width that wraps its content, and 50 percent
 * rounded corners so the ends are fully round. The clickable sits on the outer box, so a tap
 * anywhere on the pill calls onClick.
 */
@Composable
fun ArchivedFundsButton(onClick: () -> Unit) {
    // One value serves as both the side padding and the alert icon size, so changing it resizes
    // both together.
    val iconPadding = 12.dp
    Box(
        modifier = Modifier
            .height(35.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(White.copy(alpha = .1f))
            .clickable { onClick() }
    ) {
        Row(
            Modifier
                .wrapContentWidth()
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center

        ) {
            Spacer(modifier = Modifier.width(iconPadding))
            AlertIcon(
                color = MaterialTheme.casaColors.pinkRedError,
                modifier = Modifier
                    .size(iconPadding)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = stringResource(id = R.string.archived_funds_btn),
                color = White,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h1

            )
            Spacer(modifier = Modifier.width(4.dp))

            // The chevron is 10dp square and tinted at 35 percent white, so it reads dimmer than
            // the label text.
            Icon(
                painter = painterResource(id = R.drawable.ic_chevron_right_icon),
                contentDescription = "right chev",
                modifier = Modifier
                    .height(10.dp)
                    .width(10.dp),
                tint = White.copy(alpha = .35f)
            )
            Spacer(modifier = Modifier.width(iconPadding))
        }
    }
}
