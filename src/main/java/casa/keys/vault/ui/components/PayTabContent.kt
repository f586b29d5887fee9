/*
 * Builds the pay tab's Compose screen, its row of round scan, send and receive buttons, and
 * helpers for card and transaction clicks. PayTabContent draws nothing until the view model has a
 * device group state. It then stacks a loading dialog, swipe-to-refresh content and an optional
 * tour sheet in one Box. In RoundedTapIconRow the scan button starts a QR capture activity for a
 * result and turns the scanned text into a URI loading route. Send and receive open wallet screens
 * keyed by walletAccountId. RoundedTapIcon runs its onClick only when enabled; otherwise it shows
 * a key error alert.
 */
package casa.keys.vault.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.MobileSetupActivity
import casa.keys.vault.activity.QrCaptureActivity
import casa.keys.vault.activity.TransactionDetailActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.components.box.CasaBadgedBox
import casa.keys.vault.ui.components.tour.PayTourBottomSheet
import casa.keys.vault.ui.components.transactions.TransactionClickListeners
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.White
import casa.keys.vault.util.appState
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.PayViewModel
import casa.keys.vault.viewmodel.observeLifecycle
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Device groups whose setup isn't finished go to mobile setup; otherwise open the coin's history.
fun handlePayCardClick(
    navController: NavController,
    activity: BaseActivity,
    deviceGroupState: DeviceGroupState,
    coin: Coin
) {
    when (deviceGroupState.status) {
        DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete,
        DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
            activity.horizStartActivity(MobileSetupActivity.intent(activity, deviceGroupState.deviceGroup.id))
        }
        else -> {
            // The history route is keyed only by the coin's short code, not by the device group.
            navController.navigate(DefaultRoute.PayTransactionHistory.constructRoute(coin.shortCode))
        }
    }
}

@Composable
fun PayTabContent(
    navController: NavController,
    payViewModel: PayViewModel,
    bottomBarVisibility: MutableState<Boolean>
) {
    // Hands the view model this composition's lifecycle; what it reacts to is decided in
    // observeLifecycle.
    payViewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)

    val context = LocalContext.current
    // The hard cast makes hosting in MainActivity a precondition; any other host, or no activity,
    // throws here.
    val activity = context.getActivity() as MainActivity
    // Runs on every composition, so the status bar is reset to dark grey whenever this screen
    // recomposes.
    activity.setStatusBarColor(R.color.dark_grey_bg)
    val coroutineScope = rememberCoroutineScope()
    // While the device group state is null the function returns before emitting any UI; the
    // non-null value is passed down as res.
    val res = payViewModel.deviceGroupState.value ?: return

    Box(contentAlignment = Alignment.TopStart) {
        LoadingDialogScreen(payViewModel) {
            CasaSwipeRefresh(payViewModel) {
                PayTabTransitionContent(
                    activity,
                    payViewModel,
                    res,
                    coroutineScope,
                    navController,
                    bottomBarVisibility
                )
            }

            // The sheet is aligned to the outer Box's bottom center, so it draws over the refresh
            // content. Its first callback navigates to the chosen route and its second dismisses
            // the tour through the view model.
            if (payViewModel.shouldShowTour.value) {
                PayTourBottomSheet(
                    Modifier.align(Alignment.BottomCenter),
                    { route -> navController.safeNavigate(route) },
                    { payViewModel.dismissTourBottomSheet() }
                )
            }
        }
    }
}

@Composable
fun RoundedTapIconRow(
    walletAccountId: String,
    modifier: Modifier = Modifier,
    navController: NavController,
    isEnabled: Boolean = true,
    shouldShowSend: Boolean = true
) {
    // Remembered without keys, so the flag is read once when the row enters composition. A later
    // verification is not seen until it re-enters. A missing dispatcher, state or user yields
    // null, which the scan button treats as unverified.
    val isUserEmailVerified = remember { Dispatcher.instance?.appState?.user?.verifiedEmail }

    val context = LocalContext.current

    // The launcher survives recomposition and delivers the scanner's result here. A result without
    // a "SCAN_RESULT" string extra is ignored entirely.
    val scanResultLauncher =
        rememberLauncherForActivityResult(
            contract =
            ActivityResultContracts.StartActivityForResult(),
            onResult = { result ->
                val scannedStr = result.data?.extras?.getString("SCAN_RESULT")
                scannedStr?.let {
                    logger.debug("scannedStr: $scannedStr")
                    // A scanned string alone is not enough; the activity must also report
                    // RESULT_OK before anything is navigated.
                    if (result.resultCode == Activity.RESULT_OK) {
                        // The scanned text becomes a route segment, so it is URL-encoded first.
                        // For example, "bitcoin:abc?amount=1" becomes
                        // "bitcoin%3Aabc%3Famount%3D1", so '?' and '=' cannot be read as route
                        // syntax.
                        navController.navigate(DefaultRoute.URILoading.constructRoute(URLEncoder.encode(scannedStr, StandardCharsets.UTF_8.name())))
                    }
                }
            })

    // Full width is applied before the caller's modifier, and the buttons are centered as a group
    // within that width.
    Row(
        Modifier
            .fillMaxWidth()
            .then(modifier),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The scan button uses a solid white fill with black accents, unlike the translucent send
        // and receive buttons. Users not known to be verified are sent to the email confirmation
        // screen instead of the scanner.
        RoundedTapIcon(
            isSelected = false,
            selectedColor = MaterialTheme.casaColors.onTapIconSelected,
            unselectedColor = White,
            selectedAccent = Color.Black,
            unselectedAccent = Color.Black,
            textRes = R.string.pay_tab_scan_caps,
            iconRes = R.drawable.ic_target,
            isEnabled = isEnabled,
            onClick = {
                if (isUserEmailVerified == true) {
                    scanResultLauncher.launch(Intent(context, QrCaptureActivity::class.java))
                } else {
                    navController.safeNavigate(DefaultRoute.RegisterConfirmEmailScreen)
                }
            }
        )

        // The spacer lives inside this branch so hiding send leaves exactly one 28dp gap between
        // scan and receive.
        if (shouldShowSend) {
            Spacer(modifier = Modifier.width(28.dp))

            RoundedTapIcon(
                isSelected = false,
                selectedColor = MaterialTheme.casaColors.onTapIconSelected,
                unselectedColor = White.copy(alpha = .10f),
                selectedAccent = Color.Black,
                unselectedAccent = Color.White,
                textRes = R.string.pay_tab_send_caps,
                iconRes = R.drawable.ic_arrow_up_45,
                isEnabled = isEnabled,
                onClick = {
                    navController.safeNavigate(DefaultRoute.WalletSendScreen, walletAccountId)
                }
            )
        }

        Spacer(modifier = Modifier.width(28.dp))

        RoundedTapIcon(
            isSelected = false,
            selectedColor = MaterialTheme.casaColors.onTapIconSelected,
            unselectedColor = White.copy(alpha = .10f),
            selectedAccent = Color.Black,
            unselectedAccent = Color.White,
            textRes = R.string.pay_tab_receive_caps,
            iconRes = R.drawable.ic_arrow_down,
            isEnabled = isEnabled,
            onClick = {
                navController.safeNavigate(DefaultRoute.WalletReceiveScreen, walletAccountId)
            }
        )
    }
}

/**
 * Empty body, so this preview renders nothing.
 */
@Preview(showBackground = true)
@Composable
fun PayTabContentPreview() {
}

/**
 * Draws an 86dp circular button whose background and accent colors come from the selected or
 * unselected pair. The caller's modifier is applied after the clip, background and click handler.
 */
@Composable
fun RoundedTapIcon(
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    selectedAccent: Color,
    unselectedAccent: Color,
    textRes: Int,
    iconRes: Int,
    isEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(86.dp)
            .clip(CircleShape)
            .background(if (isSelected) selectedColor else unselectedColor)
            .clickable {
                // Disabled buttons still receive taps. They show a key error alert whose OK action
                // does nothing, and nothing at all happens if no activity can be found.
                if (isEnabled) {
                    onClick()
                } else {
                    context.getActivity()?.alertDialog(
                        R.string.pay_tab_key_error_title,
                        R.string.pay_tab_key_error_body,
                        R.string.ok_caps,
                        { }
                    )
                }
            }
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The icon tint and the label color always match.
        val elementColor = if (isSelected) selectedAccent else unselectedAccent

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = "roundedTapIcon",
                modifier = Modifier.size(22.dp),
                tint = elementColor
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = stringResource(id = textRes),
                color = elementColor,
                fontSize = 11.sp,
                letterSpacing = 0.92.sp,
                style = MaterialTheme.typography.h1
            )
        }
    }
}

/**
 * Shows the selected state on a dark grey background so the light selected fill is visible.
 */
@Preview(showBackground = true, backgroundColor = 0x4f4f4f)
@Composable
fun RoundedTapIconPreview() {
    RoundedTapIcon(
        isSelected = true,
        selectedColor = MaterialTheme.casaColors.onTapIconSelected,
        unselectedColor = White.copy(alpha = .10f),
        selectedAccent = Color.Black,
        unselectedAccent = Color.White,
        textRes = R.string.pay_tab_scan_caps,
        iconRes = R.drawable.ic_target,
        onClick = {}
    )
}

/**
 * Returns a transaction detail intent only when the completed-transaction listener invokes its
 * callback before returning. The intent is captured in a local var, so a later invocation leaves
 * the result null. A null listener, null rawTx or missing activity also gives null.
 */
fun getConfirmedSendReceiveIntent(transactionItemData: TransactionComposite.TransactionItemData, transactionClickListeners: TransactionClickListeners?, context: Context): Intent? {
    var intent: Intent? = null
    transactionClickListeners?.onClickCompletedTransaction?.let {
        // The listener receives the wallet account id plus a callback, and decides whether the
        // callback runs at all.
        it(transactionItemData.walletAccountId) {
            // When the item has no coin, Bitcoin is used for the detail screen.
            transactionItemData.rawTx?.let { rawTx ->
                context.getActivity()?.let { activity ->
                    intent = TransactionDetailActivity.intent(activity, rawTx, transactionItemData.coin ?: Bitcoin)
                }
            }
        }
    }

    return intent
}

/**
 * Draws an icon at iconSize with an optional 8dp circular badge. The box wraps its content, so the
 * badge sits at the icon's top-end corner.
 */
@Composable
fun CasaBadgedBox(
    icon: Painter,
    iconTint: Color,
    badgeColor: Color,
    isBadgeVisible: Boolean,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp
) {
    Box(
        modifier = Modifier
            .wrapContentSize()
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = icon,
            contentDescription = "badgeIcon",
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )

        // When isBadgeVisible is false only the tinted icon is drawn.
        if (isBadgeVisible) {
            Box(
                Modifier
                    .clip(CircleShape)
                    .size(8.dp)
                    .background(badgeColor)
                    .align(Alignment.TopEnd)
                    .offset { IntOffset(0, 0) }
            )
        }
    }
}

@Preview
@Composable
fun CasaBadgedBoxPreview() {
    // Previews the badge visible on a white-tinted sent-arrow icon.
    CasaBadgedBox(icon = painterResource(id = R.drawable.ic_sent_arrow), iconTint = Color.White, badgeColor = MaterialTheme.casaColors.tealBadge, isBadgeVisible = true)
}
