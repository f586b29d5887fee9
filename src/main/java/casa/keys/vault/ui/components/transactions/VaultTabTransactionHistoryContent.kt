/*
 * Draws the vault tab's transaction history screen as one vertically scrolling column. The view
 * model supplies every piece of state shown, and click actions are built from the view model, nav
 * controller and activity, then handed to child composables. A header box puts close, keyset,
 * security review and add buttons at its corners. Optional asset, archived funds and consolidate
 * buttons come next. A weighted box then shows either the transaction list with bottom controls or
 * the subaccount summary list.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.model.sendwyre.TxState
import casa.keys.vault.ui.components.KeysetContainer
import casa.keys.vault.ui.components.NavigationButton
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel

@Composable
internal fun VaultTabTransactionHistoryContent(
  viewModel: VaultTransactionHistoryViewModel,
  controlsVisible: MutableTransitionState<Boolean>,
  navController: NavController,
  mainActivity: MainActivity,
) {
  // rememberScrollState keeps the scroll offset across recompositions of this column.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(color = MaterialTheme.casaColors.backgroundVariant)
      .verticalScroll(state = rememberScrollState()),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Spacer(modifier = Modifier.height(height = 20.dp))
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(
          start = 32.dp,
          end = 16.dp
        ),
    ) {
      // The group can be null, so each header child below handles a missing group itself.
      val deviceGroup = viewModel.deviceGroup.value

      // Toggles the same transition state later passed to the bottom controls as visible, so this
      // close icon shows and hides those controls.
      NavigationButton(
        painterRes = R.drawable.ic_close_icon,
        onClick = ToggleControlsVisibility(
          controlsVisible = controlsVisible
        ),
        modifier = Modifier.align(alignment = Alignment.TopStart),
      )
      // With no group loaded, the status is hidden through the false fallback; tapping the keyset
      // pops the back stack.
      KeysetContainer(
        model = deviceGroup,
        modifier = Modifier
          .align(alignment = Alignment.TopCenter),
        shouldShowStatus = deviceGroup?.shouldShowStatus ?: false,
        onClick = PopBackStackAction(
          navController = navController
        ),
      )
      // Only a non-null group that is not team-signing gets the security review button; the null
      // check smart-casts deviceGroup for the action.
      if (deviceGroup != null && !deviceGroup.isTeamSigning) {
        SecurityReviewButton(
          modifier = Modifier
            .align(alignment = Alignment.TopEnd),
          onClick = SecurityReviewAction(mainActivity = mainActivity, selectedDeviceGroup = deviceGroup),
        )
      }

      if (viewModel.canAdd) {
        NavigationButton(
          painterRes = R.drawable.ic_plus,
          onClick = OpenSubaccountsInfoAction(mainActivity, viewModel),
          modifier = Modifier.align(alignment = Alignment.BottomEnd),
        )
      }
    }
    Spacer(modifier = Modifier.height(height = 32.dp))
    val context = LocalContext.current

    // Comparing with true hides the button when the flag is false or, if it can be null, null.
    if (viewModel.showViewAssetsButton == true) {
      // run lets areAssetsShownTemporarily resolve on the view model; the context read above is
      // used to build the toggle action.
      viewModel.run { ViewAllAssetsButton(
        areAssetsShownTemporarily = areAssetsShownTemporarily.value,
        onClick = ToggleHideAssetsAction(
          currentContext = context,
          viewModel = viewModel
        ),
      ) }
      Spacer(modifier = Modifier.height(height = 32.dp))
    }
    if (viewModel.showTransferArchivedBalance.value) {
      // Inside run, this is the view model itself, passed to the navigation action.
      viewModel.run { ArchivedFundsButton(
        onClick = ArchivedAccountNavigation(
          navController = navController,
          viewModel = this
        ),
      ) }
      Spacer(modifier = Modifier.height(height = 24.dp))
    }
    // The consolidate button appears only in transaction-list mode, not while subaccounts are
    // listed.
    if (!viewModel.shouldShowSubaccountList.value && viewModel.showConsolidateUtxosButton.value) {
      ConsolidateUtxosButton(
        onClick = OpenSupportArticleAction(
          currentContext = context
        ),
        modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
      )
      Spacer(modifier = Modifier.height(height = 24.dp))
    }
    // weight(1f) gives this box the column's leftover height, so the bottom controls can anchor to
    // its BottomCenter.
    Box(
      modifier = Modifier
        .fillMaxHeight()
        .fillMaxWidth()
        .weight(weight = 1f)
    ) {
      if (!viewModel.shouldShowSubaccountList.value) {
        TransactionList(
          transactionList = viewModel.transactionList,
          listeners = viewModel.transactionClickListeners,
        )
        // Picks the first transaction still gathering signatures; when none exists, the listener
        // below is also passed as null.
        val inProgressTx = viewModel.transactionList.find { it.txState is TxState.GatheringSignatures }
        viewModel.run {
          // hasTransactions receives true exactly when transactionList is empty.
          TransactionHistoryBottomControls(
            hasTransactions = transactionList.isEmpty(),
            walletAccountId = walletAccountId.value,
            navController = navController,
            visible = controlsVisible,
            isAccountExpired = isAccountExpired.value,
            modifier = Modifier
              .align(alignment = Alignment.BottomCenter),
            inProgressTx = inProgressTx,
            inProgressTxClickListener = if (inProgressTx != null) transactionClickListeners.onClickInProgressTransaction else null,
            receiveEnabled = isReceiveEnabled.value
          )
        }
      } else {
        // Subaccount mode replaces both the transaction list and its bottom controls.
        SubaccountSummaryList(
          subaccountList = viewModel.subaccountList,
          subaccountClickListener = SubaccountNavigation(
            navController = navController
          ),
        )
      }
    }
    Spacer(modifier = Modifier.height(height = 18.dp))
  }
}
