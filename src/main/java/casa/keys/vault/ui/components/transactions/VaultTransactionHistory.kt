/*
 * Builds the vault tab's transaction history screen and the buttons shown around it. The screen
 * hands its view model to a loading wrapper and a swipe-refresh wrapper, and keeps one transition
 * state that controls the bottom buttons. That state starts hidden with a target of visible, so
 * the buttons animate in. When the state settles at hidden after an exit, the screen pops itself
 * off the back stack once. The bottom buttons send every click to two handlers: one goes to the
 * receive screen or the expiration prompt, and the other opens an in-progress transaction or the
 * send screen. The remaining composables are translucent pill buttons and their previews.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.AccountExpirationPromptActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.safeLet
import casa.keys.vault.ui.components.CasaSwipeRefresh
import casa.keys.vault.ui.components.buttons.CasaOutlinedButton
import casa.keys.vault.ui.components.buttons.SendReceiveRow
import casa.keys.vault.ui.components.buttons.navigateToTxDeatils
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.White
import casa.keys.vault.viewmodel.observeLifecycle
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel
import org.jetbrains.anko.startActivity

@Composable
fun VaultTabTransactionHistory(
    navController: NavController,
    viewModel: VaultTransactionHistoryViewModel,
) {
    // This runs on every recomposition and passes in the lifecycle of whatever owner is current at
    // that time.
    viewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)
    val context = LocalContext.current
    // The host must be a MainActivity, because an unchecked cast to any other activity throws a
    // ClassCastException.
    val activity = context.getActivity() as MainActivity
    // This sits in the composable body rather than in an effect, so the status bar color is set
    // again on each recomposition.
    activity.setStatusBarColor(R.color.black)
    // `remember` keeps one transition state across recompositions, and the state starts with
    // current=false and target=true so the enter animation runs on first show. It is not saveable,
    // so a recreated screen animates in again.
    val animateInState = remember {
        MutableTransitionState(false).apply { targetState = true }
    }
    // This flag is saveable so it survives recreation, and it guarantees that the back stack is
    // popped at most once.
    var doneAnimatingState by rememberSaveable { mutableStateOf(false) }
    // Leave the screen once the controls have finished animating out
    if (animateInState.isIdle && !animateInState.currentState && !doneAnimatingState) {
        // The flag is set before popping so that a recomposition while the state is still idle and
        // hidden cannot pop a second time. The condition does not fire on first show:
        // current=false and target=true means the state is not idle. It also does not fire after
        // entering, because current is then true. It fires only after the target becomes false and
        // the exit finishes.
        doneAnimatingState = true
        navController.popBackStack()
    }
    // The loading dialog and the pull-to-refresh wrapper both receive the same view model, and
    // they wrap the content in that order.
    LoadingDialogScreen(viewModel) {
        CasaSwipeRefresh(viewModel) {
            VaultTabTransactionHistoryContent(
                viewModel = viewModel,
                controlsVisible = animateInState,
                navController = navController,
                mainActivity = activity,
            )
        }
    }
}

/**
 * Sends an expired account to the expiration prompt instead of the receive screen, so receiving
 * stays blocked until the account is dealt with.
 */
fun handleReceiveClick(
    navController: NavController,
    context: Context,
    walletAccountId: String,
    isAccountExpired: Boolean,
) {
    if (isAccountExpired) {
        (context as MainActivity).startActivity<AccountExpirationPromptActivity>()
    } else {
        // The wallet account id is passed as the route argument of the receive screen.
        navController.safeNavigate(DefaultRoute.WalletReceiveScreen, walletAccountId)
    }
}

/**
 * The listener's second parameter is a callback that takes (String, String, Int, String?, String).
 * It is passed through unchanged to navigateToTxDeatils.
 */
fun handleSendClick(
    navController: NavController,
    context: Context,
    walletAccountId: String,
    inProgressTx: TransactionComposite.TransactionItemData? = null,
    inProgressTxClickListener: ((CasaTx.TxStub, (String, String, Int, String?, String) -> Unit) -> Unit)? = null
) {
    // Opens the in-progress transaction if there is one, otherwise the send screen
    val didNavigate = safeLet(inProgressTx, inProgressTxClickListener) { pendingTx, clickListener ->
        navigateToTxDeatils(
            context,
            pendingTx,
            clickListener
        )
    }

    // A null result from safeLet means no in-progress transaction was opened, so the handler falls
    // back to the send screen for this wallet account.
    if (didNavigate == null) navController.safeNavigate(DefaultRoute.WalletSendScreen, walletAccountId)
}

/**
 * Picks one of three layouts. If there are transactions, only a deposit button is shown, and
 * receiveEnabled is ignored. With no transactions and receiveEnabled=false, only a send button is
 * shown. With no transactions and receiveEnabled=true, a send/receive row is shown. `enabled`
 * reaches only the two single buttons, not the row.
 */
@Composable
fun TransactionHistoryBottomControls(
    hasTransactions: Boolean,
    walletAccountId: String,
    navController: NavController,
    visible: MutableTransitionState<Boolean>,
    isAccountExpired: Boolean,
    modifier: Modifier = Modifier,
    inProgressTx: TransactionComposite.TransactionItemData? = null,
    inProgressTxClickListener: ((CasaTx.TxStub, (String, String, Int, String?, String) -> Unit) -> Unit)? = null,
    enabled: Boolean = true,
    receiveEnabled: Boolean = true
) {
    // The offset lambda returns the full height, so the controls start exactly one height below
    // their resting place and slide up into view.
    val enterAnimationSpecs = slideInVertically(initialOffsetY = { fullHeight -> fullHeight })
    // The exit fades over 200 ms to 10% alpha rather than to zero. The screen treats the end of
    // this exit as its cue to pop the back stack.
    val exitAnimationSpecs = fadeOut(animationSpec = tween(200), targetAlpha = 0.1f)
    // `visible` is the caller's transition state. Driving it here is what moves its idle/current
    // flags, which VaultTabTransactionHistory reads.
    AnimatedVisibility(
        visibleState = visible,
        modifier = modifier,
        enter = enterAnimationSpecs,
        exit = exitAnimationSpecs

    ) {
        // This context is captured for the click lambdas. The receive handler casts it to
        // MainActivity when the account is expired.
        val context = LocalContext.current
        if (hasTransactions) {
            // The caller's modifier is already applied to AnimatedVisibility and is chained here
            // again after the 90% width.
            CasaOutlinedButton(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .then(modifier),
                onClick = {
                    handleReceiveClick(
                        navController,
                        context,
                        walletAccountId,
                        isAccountExpired
                    )
                },
                text = stringResource(id = R.string.pay_tab_deposit_funds),
                enabled = enabled
            )

        } else {
            if (!receiveEnabled) {
                CasaOutlinedButton(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .then(modifier),
                    onClick = {
                        handleSendClick(
                            navController,
                            context,
                            walletAccountId,
                            inProgressTx,
                            inProgressTxClickListener
                        )
                    },
                    text = stringResource(id = R.string.pay_tab_send_caps),
                    enabled = enabled
                )
            } else {
                // The row gets only the caller's modifier, with no width fraction and no enabled
                // flag.
                SendReceiveRow(
                    modifier = modifier,
                    onSendClick = {
                        handleSendClick(
                            navController,
                            context,
                            walletAccountId,
                            inProgressTx,
                            inProgressTxClickListener
                        )
                    },
                    onReceiveClick = {
                        handleReceiveClick(
                            navController,
                            context,
                            walletAccountId,
                            isAccountExpired
                        )
                    }
                )
            }
        }
    }
}

/**
 * A 38 dp pill with fully rounded ends and a 10% white fill. It holds a safe-key icon and a dimmed
 * chevron, padded by 13 dp on each side.
 */
@Composable
fun SecurityReviewButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .height(38.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(White.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .then(modifier)
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(13.dp))
            Icon(
                modifier = Modifier
                    .size(20.dp),
                painter = painterResource(R.drawable.ic_vault_safe_key_icon),
                contentDescription = "right chev",
                tint = White
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                modifier = Modifier
                    .height(10.dp)
                    .width(10.dp),
                painter = painterResource(R.drawable.ic_chevron_right_icon),
                contentDescription = "right chev",
                tint = White.copy(alpha = 0.35f)
            )
            Spacer(Modifier.width(13.dp))
        }
    }
}

/**
 * The icon and label both swap on one flag. When balances are shown temporarily, the button offers
 * to hide them with a crossed-out eye; otherwise it offers to show them with an open eye.
 */
@Composable
fun ViewAllAssetsButton(
    areAssetsShownTemporarily: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Padding is applied before clickable, so the click area covers the content inside the 12 dp
    // and 7 dp padding.
    Row(
        modifier = Modifier
            .wrapContentSize()
            .clip(RoundedCornerShape(50))
            .background(White.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 7.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(if (areAssetsShownTemporarily) R.drawable.ic_eye_icon_crossed_out else R.drawable.ic_eye_icon),
            contentDescription = "viewAssetsIcon",
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(
                if (areAssetsShownTemporarily) R.string.vault_tab_hide_balances
                else R.string.vault_tab_show_balances
            ),
            color = Color.White,
            fontSize = 11.sp,
            style = MaterialTheme.typography.h1
        )
    }
}

/**
 * Draws the button on a full-screen black backdrop so the translucent white pill is visible in the
 * preview.
 */
@Preview(showSystemUi = true)
@Composable
fun ViewAllAssetsButtonPreview() {
    CasaTheme {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .background(Color.Black)
                .fillMaxSize()
        ) {
            ViewAllAssetsButton(
                areAssetsShownTemporarily = false,
                onClick = { }
            )
        }
    }
}

/**
 * A pill with a yellow warning dot, a consolidate label and a half-opacity chevron. It uses the
 * same 12 dp by 7 dp padding and 10% white fill as ViewAllAssetsButton.
 */
@Composable
fun ConsolidateUtxosButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .wrapContentSize()
            .clip(RoundedCornerShape(50))
            .background(White.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 7.dp)
            .clickable(onClick = onClick)
            .then(modifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 10 dp dot is clipped to a circle before its background is drawn, so the warning
        // color fills a round shape.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .size(10.dp)
                .background(MaterialTheme.casaColors.yellowWarning)
                .align(Alignment.CenterVertically)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            modifier = Modifier
                .align(Alignment.CenterVertically),
            text = stringResource(
                R.string.vault_tab_consolidate_utxos
            ),
            color = Color.White,
            fontSize = 12.sp,
            style = MaterialTheme.typography.h1
        )
        Spacer(Modifier.width(6.dp))
        Icon(
            modifier = Modifier
                .size(9.dp)
                .align(Alignment.CenterVertically),
            painter = painterResource(R.drawable.ic_chevron_right_icon),
            contentDescription = "consolidateUtxosChevron",
            tint = Color.White.copy(alpha = 0.5f)
        )
    }
}

/**
 * Uses the same black full-screen backdrop as the other button preview, so the translucent pill
 * shows up.
 */
@Preview(showSystemUi = true)
@Composable
fun ConsolidateUtxosButtonPreview() {
    CasaTheme {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .background(Color.Black)
                .fillMaxSize()
        ) {
            ConsolidateUtxosButton(onClick = { })
        }
    }
}

/**
 * Renders only an empty themed box on black, with its content aligned to the top start.
 */
@Preview(showSystemUi = true)
@Composable
fun PreviewVaultTabTransactionHistory() {
    CasaTheme {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.background(Color.Black)
        ) {
        }
    }
}
