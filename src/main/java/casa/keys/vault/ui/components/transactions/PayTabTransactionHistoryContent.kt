/*
 * Builds the scrollable body of the pay tab's transaction history: a navigation row, the balance
 * card, conditional notice blocks, and the transaction list with optional bottom controls. Every
 * branch reads the view model's state values, so the layout recomposes when they change. Offsets,
 * alpha and background come from the transition state object. Each conditional block sits in an
 * AnimatedVisibility keyed on the target state of exitTransitionVisibleState, with no enter or
 * exit animation, so blocks appear or vanish at once when that target flips.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.NavigationButton
import casa.keys.vault.ui.components.custom.PayCard
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

/**
 * Pay Tab Transaction History Composable
 *
 * Displays the wallet balance card, status notices and the transaction list.
 *
 * @param transitionAnimationAsState Animation values for the enter and exit transitions
 * @param viewModel PayTransactionHistoryViewModel containing transaction and wallet state
 * @param mainActivity MainActivity used by the settings actions
 * @param navController Navigation controller for app navigation
 */
@Composable
fun PayTabTransactionHistoryContent(
    transitionAnimationAsState: PayTxHistoryTransitionAnimationState,
    viewModel: PayTransactionHistoryViewModel,
    mainActivity: MainActivity,
    navController: NavController
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .background(
                transitionAnimationAsState.backgroundColorAnimation
            )
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Top spacing
        Spacer(modifier = Modifier.height(20.dp))

        /*
         * Header Section
         * Contains navigation buttons and total balance display
         */

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            /*
             * Navigation buttons row components.
             *
             * List of [NavigationButton] components:
             * - Close history button.
             * - Settings button.
             *
             * @see [NavigationButton].
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .offset(y = transitionAnimationAsState.topControlsOffsetYAnimation)
                    .alpha(alpha = transitionAnimationAsState.exitAlphaAnimation),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The close button hands the transition state to its action object and has no
                // other input.
                NavigationButton(
                    painterRes = R.drawable.ic_close_icon,
                    iconSize = 18.dp,
                    onClick = HideExitTransitionAction(transitionAnimationAsState)
                )
                // The gear button and the card's keyStatusOnClick both build
                // ShowSecurityReviewDrawerAction from the same activity and view model, so both
                // open the same action.
                NavigationButton(
                    painterRes = R.drawable.ic_gear_icon,
                    onClick = ShowSecurityReviewDrawerAction(mainActivity, viewModel)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // A missing balance shows as empty strings through orEmpty. A missing device group
            // state shows the status as OK here, even though the checks below treat a null state
            // as not OK. The key count is fixed at 1.
            PayCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = transitionAnimationAsState.payCardOffsetYAnimation),
                topAmountFiat = viewModel.balance.value?.fiatBalance.orEmpty(),
                amountCoin = viewModel.balance.value?.coinBalance.orEmpty(),
                topTitleRes = viewModel.payTitleRes.value,
                keyStatus = viewModel.deviceGroupState.value?.status ?: DeviceGroupStatus.UnRestricted.OK,
                numberOfKeys = 1,
                dgId = viewModel.deviceGroupState.value?.deviceGroup?.id.orEmpty(),
                coin = viewModel.coin,
                keyStatusOnClick = ShowSecurityReviewDrawerAction(mainActivity, viewModel),
                onClickTop = HideExitTransitionAction2(transitionAnimationAsState)
            )
        }
        // True only for OK or BackupMissing. A null device group state compares unequal to both,
        // so it gives false and hides the consolidate block and the bottom controls.
        val showBackupActions = viewModel.deviceGroupState.value?.status == DeviceGroupStatus.UnRestricted.OK ||
                viewModel.deviceGroupState.value?.status == DeviceGroupStatus.UnRestricted.BackupMissing

        // Read once during composition and shared by the view-assets and consolidate blocks.
        val context: Context = LocalContext.current

        // Comparing with true means the block stays hidden unless the flag is exactly true.
        if (viewModel.showViewAssetsButton == true) {
            Spacer(modifier = Modifier.height(16.dp))
            // Starts false and lives only while this branch is composed. If the flag turns off and
            // on again, a fresh false state is created.
            val isClickable = remember { mutableStateOf(false) }
            AnimatedVisibility(
                visible = transitionAnimationAsState.exitTransitionVisibleState.targetState,
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                // Builds the content object on each recomposition and calls its invoke inside the
                // AnimatedVisibility scope.
                with(ViewAllAssetsContent(isClickable, context, viewModel)) { invoke() }
            }
        }

        // Shows the pill for any status other than OK, including a null state, unless the
        // archived-transfer block is showing. For example, BackupMissing with no archived transfer
        // shows the pill, and the consolidate block can also appear if its flag is set.
        if (viewModel.deviceGroupState.value?.status != DeviceGroupStatus.UnRestricted.OK
            && !viewModel.showTransferArchivedBalance.value
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            AnimatedVisibility(
                visible = transitionAnimationAsState.exitTransitionVisibleState.targetState,
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                with(KeyStatusPillContent(viewModel)) { invoke() }
            }
        }

        // Requires both an OK or BackupMissing status and the view model's consolidate flag.
        if (showBackupActions && viewModel.showConsolidateUtxosButton.value) {
            Spacer(modifier = Modifier.height(30.dp))
            AnimatedVisibility(
                visible = transitionAnimationAsState.exitTransitionVisibleState.targetState,
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                // Passes the outer Column's scope, so the content can use ColumnScope modifiers of
                // that column.
                with(ConsolidateUtxosContent(this@Column, context)) { invoke() }
            }
        }

        // When this flag is true, the key status pill above is suppressed by its own condition.
        if (viewModel.showTransferArchivedBalance.value) {
            Spacer(modifier = Modifier.height(30.dp))
            AnimatedVisibility(
                visible = transitionAnimationAsState.exitTransitionVisibleState.targetState,
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                with(ArchivedFundsContent(navController, viewModel)) { invoke() }
            }
        }

        // Transaction List - Always visible
        Spacer(modifier = Modifier.height(32.dp))
        // Uses the same Y offset as the pay card, so the list moves with the card. It also uses
        // the same exit alpha as the navigation row.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .offset(y = transitionAnimationAsState.payCardOffsetYAnimation)
                .alpha(alpha = transitionAnimationAsState.exitAlphaAnimation)
                .weight(1f)
        ) {
            /*
             * Transaction list with animation support.
             *
             * @see [TransactionList]
             */
            TransactionList(
                transactionList = viewModel.transactionList,
                listeners = viewModel.transactionClickListeners
            )

            // The controls are placed inside the Box aligned to its bottom centre, so they draw
            // over the list rather than below it. They receive the whole visibility state object,
            // not just its target, and always get isAccountExpired as false.
            if (showBackupActions) {
                TransactionHistoryBottomControls(
                    hasTransactions = viewModel.transactionList.isEmpty(),
                    walletAccountId = viewModel.walletAccountId.value,
                    navController = navController,
                    visible = transitionAnimationAsState.exitTransitionVisibleState,
                    isAccountExpired = false,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
        // Ends the column with fixed spacing below the list area.
        Spacer(modifier = Modifier.height(18.dp))
    }
}
