/*
 * Collects small Compose UI and navigation helpers used across the app's screens. A click-debounce
 * function keeps its state in a timestamp the caller holds, and a few layout wrappers and spacers
 * apply fixed styling. Text helpers shorten strings or bold the ends of a chunked address, and
 * other helpers pick a resource by coin or device group type. Composition locals throw if they are
 * read where no value is provided. The navigation helpers build route strings, log and swallow
 * navigation failures, and pop the current destination when replacing it; the email-verification
 * gate uses the run-once effect to redirect through safeNavigate.
 */
package casa.keys.vault.ui.components.util

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.SystemClock

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.composable

import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.crypto.BitcoinUriUtils
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.model.DeviceGroupType
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.navigation.NavigationRoute
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.LightPurple01
import casa.keys.vault.util.appState
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.DeviceGroupUIModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.BottomNavigationRoute

/**
 * The caller owns the timestamp and must start it at -1 so the first click runs. After that a
 * click runs only if strictly more than interval ms have passed. With the last click at 1000 and
 * an interval of 500, a click at 1500 is dropped and one at 1501 runs.
 */
fun debounceClicks(
    lastClickTimeStamp: MutableState<Long>,
    interval: Int,
    onClick: () -> Unit,
) {
    // Uptime is monotonic, so changes to the wall clock can't open or close the window.
    val nowMs =
        SystemClock.uptimeMillis()

    // Check if this is the first click or if enough time has passed
    val shouldExecute =
        lastClickTimeStamp.value == -1L || nowMs - lastClickTimeStamp.value > interval

    if (shouldExecute) {
        // The stamp is updated only for executed clicks, so dropped clicks don't extend the
        // window.
        lastClickTimeStamp.value = nowMs
        onClick()
    }
}

@Composable
fun FullScreenColumn(
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes after the background, fill and padding, so anything it adds acts
    // inside the padded area.
    Column(
        modifier =
            Modifier
                .background(MaterialTheme.casaColors.backgroundVariant)
                .fillMaxSize()
                .padding(horizontal = horizontalPadding, vertical = 0.dp)
                .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

@Composable
fun BitmapImage(
    bitmap: Bitmap,
    modifier: Modifier = Modifier,
) {
    // The content description is the same for every bitmap passed here.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "qrCode",
        modifier = modifier,
    )
}

/**
 * The result can be up to maxLength + 3 characters long; for example, "abcdef" with a maxLength of
 * 4 gives "abcd...". maxLength must not be negative, or substring throws.
 */
fun truncateText(
    text: String,
    maxLength: Int,
): String =
    if (text.length > maxLength) {
        text.substring(0, maxLength) + "..."
    } else {
        text
    }

/**
 * These are raw Int timings and offsets for bottom-navigation and pay-card transitions; their
 * units depend on how callers use them.
 */
const val BOTTOM_NAV_CONTENT_FADE_IN_DURATION = 220
const val PAY_TAB_CARD_VERTICAL_SLIDE_OFFSET = 40
const val BOTTOM_NAV_SLIDE_IN_OFFSET = -100
const val BOTTOM_BAR_FADE_OUT_DURATION = 300
const val PAY_TX_TOP_CONTROLS_OFFSET = -40
const val PAY_TX_CARD_VERTICAL_SLIDE_OFFSET = 31
const val PAY_TX_CONTROLS_TRANSITION_DURATION = 200
const val PAY_CARD_TRANSITION_DURATION = 300

/**
 * Both Ethereum variants map to the ETH card, and every other coin falls through to the BTC one.
 */
fun getLottieResForCoin(coin: Coin): Int =
    when (coin) {
        TestEthereum, Ethereum -> R.raw.pay_card_eth_full
        else -> R.raw.pay_card_btc_full
    }

@Composable
fun Space(dps: Int) = Spacer(modifier = Modifier.height(dps.dp))

@Composable
fun getKeyTitleText(model: DeviceGroupUIModel): String {
    // remember has no keys, so the count is computed once and later changes to the model are not
    // picked up. Team signing prefers the wallet group's device group and falls back to the
    // state's device group when that is null.
    val numToOrder = remember {
        val deviceGroup =
            (if (model.isTeamSigning) model.walletGroup?.deviceGroup else null)
                ?: model.deviceGroupState.deviceGroup
        deviceGroup.expectedLocationTypes.size
    }
    // A group with no expected locations yields an empty title instead of a zero count.
    return if (numToOrder > 0) {
        stringResource(R.string.number_key, numToOrder)
    } else {
        ""
    }
}

/**
 * Only the two ETH group types get the ETH illustration.
 */
fun getDeviceGroupIconRes(deviceGroupType: DeviceGroupType): Int =
    when (deviceGroupType) {
        DeviceGroupType.ETH_TWO_OF_THREE,
        DeviceGroupType.ETH_THREE_OF_FIVE,
        -> R.drawable.ill_eth_aura

        else -> R.drawable.vault_icon
    }

/**
 * A dynamic local only recomposes its readers when the value changes, while the two static locals
 * below recompose the whole provided subtree. Reading any of the three without a provider throws.
 */
val LocalAnimationProvider =
    compositionLocalOf<LottieAnimationProvider> { error("No LottieAnimationCache provided") }

val LocalBackupAuthenticatorOwner =
    staticCompositionLocalOf<BackupAuthenticator> { error("No BackupAuthenticator provided") }
val LocalScaffoldStateProvider =
    staticCompositionLocalOf<ScaffoldState> { error("No ScaffoldState provided") }

/**
 * Walks down the chain of baseContext links until it finds an activity. It returns null once it
 * reaches a context that is not a wrapper.
 */
fun Context.getActivity(): AppCompatActivity? {
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is AppCompatActivity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}

// Address Buidler
@Suppress("MagicNumber")
fun buildChunkedAnnotatedAddressString(address: String): AnnotatedString =
    try {
        // The first and last five characters of the chunked text are bolded in purple. Any
        // exception is logged, and the plain, unchunked address is returned unstyled.
        buildAnnotatedString {
            append(BitcoinUriUtils.chunkAddress(address))
            addStyle(
                style =
                    SpanStyle(
                        color = LightPurple01,
                        fontWeight = FontWeight.Bold,
                    ),
                start = 0,
                end = 5,
            )
            // Here length is the builder's length, meaning the chunked text, not the raw address.
            addStyle(
                style =
                    SpanStyle(
                        color = LightPurple01,
                        fontWeight = FontWeight.Bold,
                    ),
                start = length - 5,
                end = length,
            )
        }
    } catch (e: Exception) {
        logger.error(e.safeMessage)
        AnnotatedString(address)
    }

@Composable
fun HandleEmailVerifiedRoute(
    navController: NavController,
    emailIsVerifiedBlock: @Composable () -> Unit,
) {
    // The flag is read once per composition. A missing dispatcher, state or user counts as not
    // verified.
    val isVerified =
        remember {
            Dispatcher.instance?.appState?.user?.verifiedEmail
        }
    if (isVerified == true) {
        emailIsVerifiedBlock()
    } else {
        // Navigation runs in an effect instead of during composition, so it fires once per entry
        // into the composition; the "returning" value is passed to constructRoute.
        LaunchedEffectSingle {
            navController.safeNavigate(DefaultRoute.RegisterConfirmEmailScreen, "returning")
        }
    }
}

@Composable
fun VerticalSpacer(height: Dp) = Spacer(modifier = Modifier.height(height))

@Composable
fun HorizontalSpacer(width: Dp) = Spacer(modifier = Modifier.width(width))

fun ScaffoldState.showSnackbar(
    coroutineScope: CoroutineScope,
    message: String,
    duration: SnackbarDuration,
) {
    // showSnackbar suspends until the snackbar is dismissed, so it is launched in the given scope
    // and the caller doesn't wait; cancelling that scope ends it early.
    coroutineScope.launch {
        snackbarHostState.showSnackbar(message = message, duration = duration)
    }
}

// Destination whose content animates in with the given enter and exit transitions
fun NavGraphBuilder.animatedComposable(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    enter: EnterTransition = fadeIn() + expandIn(),
    exit: ExitTransition = fadeOut() + shrinkOut(),
    content: @Composable (NavBackStackEntry) -> Unit,
) {
    // The state starts invisible with a target of visible, so the enter transition plays on first
    // composition. remember keeps recompositions from replaying it.
    composable(
        route = route,
        arguments = arguments,
        deepLinks = deepLinks,
    ) { backStackEntry ->
        val transitionState = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = transitionState,
            enter = enter,
            exit = exit,
        ) {
            content(backStackEntry)
        }
    }
}

fun NavController.safeNavigate(
    route: NavigationRoute,
    arg: String? = null,
) {
    try {
        // A null arg uses the bare route; otherwise constructRoute fills in the argument.
        val routeToNavigate = when (arg) {
            null -> route.route
            else -> route.constructRoute(arg)
        }

        logger.debug("navigating to: $routeToNavigate")

        navigate(routeToNavigate)
    } catch (e: Exception) {
        // Any failure, such as an unknown route, is only logged, so callers can't tell that
        // navigation didn't happen.
        logger.error("Failed to navigate to requested composable: ", e.safeMessage)
    }
}

/**
 * If there is no current entry or route, nothing is popped and the new destination is simply
 * pushed.
 */
fun NavOptionsBuilder.popUpToTop(navController: NavController) {
    // Pop up to and including the current destination.
    navController.currentBackStackEntry?.destination?.route?.let { currentRoute ->
        popUpTo(currentRoute) {
            inclusive = true
        }
    }
}

/**
 * Navigates to the Pay route, popping the current destination off the back stack.
 */
fun NavController.clearBackStackAndNavigateToPay() = clearBackStackAndNavigateToRoute(BottomNavigationRoute.Pay)

/**
 * Navigates to any route, popping the current destination off the back stack.
 */
fun NavController.clearBackStackAndNavigateToRoute(route: NavigationRoute) {
    // The options lambda reads the current entry before the navigation happens, so the new route
    // replaces the destination that was showing.
    navigate(route.route) {
        popUpToTop(this@clearBackStackAndNavigateToRoute)
    }
}

// Runs block once, when first composed.
@Composable
fun LaunchedEffectSingle(block: suspend CoroutineScope.() -> Unit) {
    // Unit never changes, so a new block passed on recomposition is ignored. The coroutine is
    // cancelled when this leaves the composition.
    LaunchedEffect(Unit, block)
}
