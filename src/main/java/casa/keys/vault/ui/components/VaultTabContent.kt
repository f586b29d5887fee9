/*
 * Composables for the vault tab: the screen itself, the keyset and group buttons, the status
 * badges, the membership chips, small app bar pieces, and the helpers that pick status colours. A
 * DeviceGroupUIModel flows into KeysetContainer, which draws KeysetButton and then either the
 * fixed team-signing badge or KeysetStatusIndicator. KeysetStatusIndicator takes its background,
 * icon and text colours from the group's status through the three colour helpers. Taps go to the
 * hosting MainActivity: status badges open the security review drawer, and membership chips open
 * the settings drawer. VaultTabContent hooks the view model to the lifecycle, sets the status bar
 * colour, and stacks the top bar, nested loading dialogs, the swipe-refresh body and the tour
 * sheet.
 */
package casa.keys.vault.ui.components

import androidx.annotation.StringRes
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.Center
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.components.buttons.CasaOutlinedButton
import casa.keys.vault.ui.components.icons.AlertIcon
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.components.tour.VaultTourBottomSheet
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.LocalAnimationProvider
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.getKeyTitleText
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.theme.Grey01
import casa.keys.vault.ui.theme.Grey03
import casa.keys.vault.ui.theme.Periwinkle01
import casa.keys.vault.ui.theme.RichBlack
import casa.keys.vault.ui.theme.Teal01
import casa.keys.vault.ui.theme.White
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.observeLifecycle
import com.airbnb.lottie.compose.LottieAnimation
import java.util.Locale

// Lays out the keyset button, an optional status strip and the status indicator for a device group.
@Composable
fun KeysetContainer(
    model: DeviceGroupUIModel?,
    modifier: Modifier = Modifier,
    shouldShowStatus: Boolean = true,
    customLottie: Int? = null,
    onClick: () -> Unit,
) {
    // With a null model nothing is drawn, not even the divider, so callers can pass a model that
    // is still loading.
    if (model == null) return
    // Null when the context is not hosted by a MainActivity.
    val maybeActivity = LocalContext.current.getActivity() as? MainActivity
    // The caller's modifier goes on this outer column only; the button and status indicator below
    // each get a fresh Modifier.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping the big circular button calls the caller's onClick, and so does its CTA button
        // when one is shown.
        KeysetButton(Modifier, model, customLottie, onClick)
        // When shouldShowStatus is false, only the button is drawn, with no spacers, divider or
        // indicator under it.
        if (shouldShowStatus) {
            Spacer(modifier = Modifier.height(8.dp))
            // Short vertical divider between the button and the status indicator.
            Spacer(
                modifier = Modifier
                    .height(12.dp)
                    .width(2.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colors.secondary),
            )
            // The two 8dp spacers around the 12dp divider put 28dp between the button and the
            // indicator.
            Spacer(modifier = Modifier.height(8.dp))
            // A team-signing group gets the fixed periwinkle badge, and tapping it calls the same
            // onClick as the button. Any other group gets the colour-coded indicator, whose tap
            // opens the security review drawer instead.
            if (model.isTeamSigning) {
                TeamSigningStatusIndicator(model.statusText, Modifier, onClick)
            } else {
                // numKeysForStatus fills the status string's format argument, and needsHealthCheck
                // only matters for statuses that fall through to the default icon colour.
                KeysetStatusIndicator(model.statusText, model.numKeysForStatus, model.deviceGroupState, model.needsHealthCheck) {
                    // If the context is not a MainActivity, maybeActivity is null and the tap does
                    // nothing.
                    handleStatusIndicatorTap(maybeActivity, model)
                }
            }
        }
    }
}

// Pill-shaped keyset status label: a key icon followed by a key count text,
// colored by the device group status. Tapping it calls onClick.
@Composable
fun KeysetStatusIndicator(
    @StringRes statusTextRes: Int,
    numKeys: Int,
    state: DeviceGroupState,
    needsHealthCheck: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {

    // The modifier order matters: clip comes before background, so the fill is pill-shaped, and
    // before clickable, so the ripple stays inside the pill. The caller's modifier is chained
    // last, inside the clip and the click area.
    Box(
        modifier = Modifier
            .height(38.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(
                color = getBackgroundStatusColor(state.status)
            )
            .clickable(onClick = onClick)
            .then(modifier),
        contentAlignment = Alignment.TopStart

    ) {
        // fillMaxHeight stretches the row to the box's 38dp, which lets CenterVertically centre
        // the icon and text in the pill.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxHeight() // fill Box
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Background, icon tint and text colour are each chosen separately from the same
            // status. For example, KeyMissing gives an error background with RichBlack icon and
            // text.
            Icon(
                painter = painterResource(id = R.drawable.ic_vault_safe_key_icon),
                contentDescription = "key status image",
                modifier = Modifier
                    .size(18.dp),
                tint = getStatusIconColor(state.status, needsHealthCheck)
            )


            // statusTextRes is formatted with numKeys as its single argument, so the resource must
            // accept one format argument.
            Text(
                text = stringResource(id = statusTextRes, numKeys),
                style = MaterialTheme.typography.h1,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp),
                color = getStatusTextColor(state.status)
            )
        }

    }

}

// Status indicator and colour helpers for the vault tab: a tappable badge,
// the tap handler, and the background, icon and text colours chosen from a
// device group status.

@Composable
fun TeamSigningStatusIndicator(
  @StringRes statusTextRes: Int,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  // Same pill shape and modifier order as KeysetStatusIndicator. Here the background and ink are
  // fixed (Periwinkle01 and RichBlack) and do not depend on any status.
  Box(
    modifier = Modifier
      .height(38.dp)
      .wrapContentWidth()
      .clip(RoundedCornerShape(50))
      .background(Periwinkle01)
      .clickable(
        onClick = onClick
      )
      .then(modifier)
  ) {
    // Uses the same 16dp side padding and full-height row as the keyset indicator, so both badges
    // have the same size and alignment.
    Row(
      Modifier
        .padding(horizontal = 16.dp)
        .fillMaxHeight()
        .wrapContentWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
        painter = painterResource(id = R.drawable.ic_vault_safe_key_icon),
        contentDescription = "key status image",
        modifier = Modifier.size(18.dp),
        tint = RichBlack
      )
      // The format argument is fixed at 1, so the text never shows the group's real key count.
      Text(
        text = stringResource(
          statusTextRes, 1
        ),
        modifier = Modifier.padding(start = 8.dp),
        color = RichBlack,
        fontSize = 12.sp,
        style = MaterialTheme.typography.h1
      )
    }
  }
}


/**
 * Opens the security review drawer for the model's device group
 */
fun handleStatusIndicatorTap(
  mainActivityInterface: MainActivity?,
  model: DeviceGroupUIModel
) {
  // The safe call turns a missing MainActivity into a no-op. The drawer receives the device group
  // held in the model's state, not the UI model.
  mainActivityInterface?.showSecurityReviewDrawer(
    model.deviceGroupState.deviceGroup
  )
}


/**
 * Exact equality checks: KeyMissing, Incomplete.KeyRotation and Incomplete.Empty get the theme
 * error colour. Every other status, KeysetAccessExpired included, gets the secondary colour.
 */
@Composable
fun getBackgroundStatusColor(status: DeviceGroupStatus): Color {
  return when {
    // The branches are checked top to bottom, and the first equal status wins.
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      MaterialTheme.colors.error
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      MaterialTheme.colors.error
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      MaterialTheme.colors.error
    }
    else -> {
      // The explicit return inside the else branch returns the same value the when expression
      // would produce.
      return MaterialTheme.colors.secondary
    }
  }
}

/**
 * The three error-background statuses get a RichBlack icon so it stands out on the error fill.
 * KeysetAccessExpired gets an error-coloured icon on the secondary fill.
 */
@Composable
fun getStatusIconColor(
  status: DeviceGroupStatus,
  isYellowWarning: Boolean = false
): Color {
  return when {
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      RichBlack
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      RichBlack
    }
    // This status has no special background or text colour, so only the icon marks it.
    status == DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> {
      MaterialTheme.colors.error
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      RichBlack
    }
    else -> {
      // isYellowWarning is read only here. For example, KeyMissing with a pending health check
      // still gets RichBlack, while a status outside the listed cases with a pending health check
      // gets yellowWarning instead of Teal01.
      return if (isYellowWarning) {
        MaterialTheme.casaColors.yellowWarning
      } else {
        Teal01
      }
    }
  }
}

/**
 * Matches getBackgroundStatusColor case for case: dark text on the three error-background statuses
 * and White on the secondary background for everything else.
 */
@Composable
fun getStatusTextColor(
  status: DeviceGroupStatus
): Color {
  return when {
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      RichBlack
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      RichBlack
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      RichBlack
    }
    else -> {
      White
    }
  }
}

/**
 * Part of the vault tab content: draws the account-expiring button, a rounded
 * tappable chip that shows the expiry message, a renew hint and a chevron, and
 * opens the settings drawer of the hosting main activity when tapped.
 */
@Composable
fun AccountExpiringButton(modifier: Modifier = Modifier) =
    MembershipChip(White, R.string.vault_your_membership_is_expiring, modifier)

/**
 * The expired counterpart of [AccountExpiringButton]: the same chip on the error colour, telling
 * that the membership has expired; tapping it opens the settings drawer.
 */
@Composable
fun AccountExpiredButton(modifier: Modifier = Modifier) =
    MembershipChip(MaterialTheme.casaColors.pinkRedError, R.string.membership_expired, modifier)

/** The membership chip of both buttons: [title] and a renew hint on [background]. */
@Composable
private fun MembershipChip(background: Color, @StringRes title: Int, modifier: Modifier) {
    // The hard cast needs the composable to be hosted in a MainActivity. Unlike KeysetContainer,
    // there is no null fallback.
    val context = LocalContext.current
    val activity = context.getActivity() as MainActivity

    // A 60dp-high pill whose width follows its content. The click is a bound reference to
    // showSettingsDrawer on the activity captured at composition.
    Box(
        modifier = Modifier
            .height(60.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = activity::showSettingsDrawer)
            .then(modifier),
    ) {
        // The row fills the chip's height so the text column and chevron can be centred
        // vertically.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // The 28dp before the text and the 22dp after the chevron act as the chip's side
            // padding, since the box itself has none.
            Spacer(modifier = Modifier.width(28.dp))

            // The column centres the title and the renew hint as a pair within the 60dp height.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title sits in its own wrap-width row, so it sets its width independently of
                // the hint below it.
                Row(
                    modifier = Modifier.wrapContentWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = title),
                        color = MaterialTheme.colors.onSurface,
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.body1,
                    )
                }
                // The renew hint is the same on both chips; only the title and background vary.
                Text(
                    text = stringResource(id = R.string.vault_renew_today),
                    color = MaterialTheme.colors.onSurface,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.body1,
                )
            }

            // A 10dp gap separates the text block from the 10dp chevron.
            Spacer(modifier = Modifier.width(10.dp))

            Icon(
                painter = painterResource(id = R.drawable.ic_chevron_right_icon),
                contentDescription = "right chev",
                modifier = Modifier
                    .height(10.dp)
                    .width(10.dp),
                tint = MaterialTheme.colors.onSurface,
            )

            // Closing padding; together with the 28dp lead spacer it makes the chip slightly
            // heavier on the left.
            Spacer(modifier = Modifier.width(22.dp))
        }
    }
}

// Pill-shaped badge with a membership-expired message; tapping it opens the settings drawer.
@Composable
fun AccountExpiredPill(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Same hard cast as MembershipChip, so this pill also needs a MainActivity host.
    val activity = context.getActivity() as MainActivity
    // Only 20dp high, with the same 28dp and 22dp side spacers as the larger chips, and the
    // caller's modifier chained after the click.
    Box(
        modifier = Modifier
            .height(20.dp)
            .wrapContentWidth()
            .clip(shape = RoundedCornerShape(percent = 50))
            .background(color = MaterialTheme.casaColors.pinkRedError)
            .clickable { activity.showSettingsDrawer() }
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Fills the 20dp height so the 12sp text centres vertically in the pill.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.width(28.dp))
            Text(
                text = stringResource(id = R.string.membership_expired),
                color = MaterialTheme.colors.onSurface,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h1
            )
            Spacer(modifier = Modifier.width(22.dp))
        }
    }
}

// Vault tab: top bar, loading dialog with the tab content, and the tour sheet.
@Composable
fun VaultTabContent(
    viewModel: VaultTabViewModel,
    navController: NavController
) {
    // Called from the composable body, so it runs again on every recomposition of this screen.
    viewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)
    // The scope is tied to this composition and handed to the body, so its coroutines are
    // cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val mainActivity = LocalContext.current.getActivity() as MainActivity
    // The status bar colour is set during composition, so it is reapplied on each recomposition.
    mainActivity.setStatusBarColor(
        R.color.dark_grey_bg
    )

    // The list state is remembered here, above the refresh and loading wrappers, so the scroll
    // position survives their recompositions.
    val lazyState = rememberLazyListState()

    // The outer loading dialog wraps the whole tab, top bar included.
    LoadingDialogScreen(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The left badge colour comes from the view model's account alert state, and tapping
            // the left action opens the settings drawer.
            TopNavigationBar(
                titleRes = R.string.vault_tab_title,
                leftAction = ShowSettingsDrawerRef(mainActivity),
                leftBadgeColor = viewModel.accountAlertColor,
                // The end action is only offered while the ETH option is shown
                addAction = if (viewModel.shouldShowEth.value) HandleAddRef(viewModel) else null
            )
            // weight(1f) gives this box the height left below the top bar. The tour sheet is a
            // later child, so it is drawn over the body.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                // A second loading dialog bound to the same view model wraps only the area below
                // the top bar.
                LoadingDialogScreen(
                    viewModel = viewModel,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colors.background)
                ) {
                    // VaultTabBody(...) returns a composable function that is invoked at once. It
                    // gets the nearest receiver in scope plus the shared list state, activity,
                    // scope and nav controller.
                    CasaSwipeRefresh(viewModel) { VaultTabBody(lazyState, viewModel, this, mainActivity, scope, navController)() }
                }
                // The sheet is shown while shouldShowTour is true. Dismissing it goes through the
                // view model, which decides whether the flag changes.
                if (viewModel.shouldShowTour.value) {
                    VaultTourBottomSheet(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        navCallback = { route ->
                            navController.safeNavigate(route)
                        },
                        dismissCallback = {
                            viewModel.dismissTourBottomSheet()
                        }
                    )
                }
            }
        }
    }
}

/**
 * The fixed height of CustomTopBar's row.
 */
val APP_BAR_HEIGHT = 56.dp
/**
 * The horizontal padding CustomTopBar applies to its title row.
 */
val DefaultContentHorizontalSpacing = 24.dp
/**
 * The padding InfoButton puts around its icon and label.
 */
val DefaultIconPadding = 4.dp
/**
 * The size of the initials drawn over ProfileImage's circle.
 */
val InitialsTextSize = 14.sp

/**
 * The alpha parameter lets callers fade the title without changing its colour or layout.
 */
@Composable
fun AppBarTitleText(title: String, alpha: Float) {
    Text(
        text = title,
        modifier = Modifier.alpha(alpha),
        color = MaterialTheme.colors.onBackground,
        fontSize = 26.sp,
        style = MaterialTheme.typography.h1
    )
}

// A filled circle, with the profile icon drawn on it when iconEnabled.
@Composable
fun Profile(solidColor: Color, iconEnabled: Boolean) {
    // A 40dp circle. The 24dp icon is centred on it only when iconEnabled; otherwise only the
    // filled circle is drawn.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(solidColor),
        contentAlignment = Alignment.Center
    ) {
        if (iconEnabled) {
            Icon(
                painter = painterResource(id = R.drawable.ic_profile),
                contentDescription = "profile",
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colors.onSecondary
            )
        }
    }
}

// The keyset animation: the custom one when given and found, else the one for the group's state.
@Composable
fun Lottie(model: DeviceGroupUIModel, customLottie: Int?) {
    (customLottie?.let {
        // If customLottie is set but the provider returns null for it, the elvis falls back to the
        // state animation. If both are null, nothing is drawn.
        LocalAnimationProvider.current.getLottieAnimation(it)
    } ?: LocalAnimationProvider.current.getAnimationForDeviceGroupState(model.deviceGroupState))?.let {
        // Progress is passed as a lambda, so the current value is read when the animation draws
        // rather than when Lottie composes.
        LottieAnimation(
            composition = it.composition,
            progress = { it.progress.value },
            modifier = Modifier.size(86.dp),
            alignment = Alignment.Center
        )
    }
}

@Composable
fun CustomTopBar(
    title: String,
    color: Color,
    alpha: Float,
    onClickInfo: () -> Unit,
    onClickProfile: () -> Unit
) {
    // Only the title is drawn, in a full-width row of APP_BAR_HEIGHT with the default horizontal
    // padding on both sides.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(APP_BAR_HEIGHT)
            .padding(horizontal = DefaultContentHorizontalSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppBarTitleText(title = title, alpha = alpha)
    }
}

@Composable
fun StartSetupButton(
    modifier: Modifier,
    text: String,
    isEnabled: Boolean,
    onStartSetupClick: () -> Unit
) {
    // A thin pass-through: isEnabled becomes the outlined button's enabled flag, and the caller's
    // modifier and text are forwarded as given.
    CasaOutlinedButton(
        text,
        modifier,
        enabled = isEnabled,
        onClick = onStartSetupClick
    )
}

@Composable
fun InfoButton(
    textColor: Color,
    onInfoClick: () -> Unit,
    modifier: Modifier
) {

    // The caller's modifier comes first, so anything it sets is applied outside the padding, clip,
    // half-transparent Grey01 fill and click area.
    Row(
        modifier
            .padding(end = 2.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(casa.keys.vault.ui.theme.Grey01.copy(0.5f))
            .clickable(onClick = onInfoClick),
    ) {
        // The icon has start, top and end padding but no bottom padding; the row's vertical
        // centring positions it.
        Icon(
            modifier = Modifier
                .padding(start = DefaultIconPadding, top = DefaultIconPadding, end = DefaultIconPadding)
                .size(24.dp)
                .align(Alignment.CenterVertically),
            painter = painterResource(id = R.drawable.ic_info_outlined),
            tint = textColor,
            contentDescription = ""
        )
        // The icon takes textColor, but the label is always White whatever textColor is.
        Text(
            modifier = Modifier
                .padding(DefaultIconPadding)
                .align(Alignment.CenterVertically),
            text = stringResource(R.string.vault_security),
            style = MaterialTheme.typography.h2,
            textAlign = TextAlign.Center,
            color = casa.keys.vault.ui.theme.White
        )
    }
}

@Composable
fun ProfileImage(
    initials: String,
    initialsAlpha: Float,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // The circle clip comes before clickable, so the ripple is round. The caller's modifier is
    // applied outside both.
    Box(
        modifier
            .clip(CircleShape)
            .clickable(onClick = onClick)
    ) {
        // Profile is drawn with its icon off so the initials drawn next are the only content on
        // the circle.
        Profile(solidColor = MaterialTheme.colors.secondary, iconEnabled = false)
        // Centred over the circle. Up to two lines are allowed, so long initials wrap rather than
        // ellipsize.
        Text(
            initials,
            color = MaterialTheme.colors.onSecondary,
            fontSize = InitialsTextSize,
            modifier = Modifier.align(Center),
            maxLines = 2,
            style = MaterialTheme.typography.body2
        )
    }
}

@Composable
fun GroupButton(
    modifier: Modifier = Modifier,
    model: DeviceGroupUIModel,
    customLottie: Int? = null,
    onClick: () -> Unit
) {
    // Inside with, this is the caller's modifier, so the row's modifiers extend it rather than a
    // fresh Modifier.
    with(modifier) {
        // Layout left to right: the 86dp animation, a text column weighted to take the free width,
        // then the coin balance.
        Row(
            this
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colors.secondary.copy(0.035f))
                .clickable(onClick = onClick)
        ) {
            Lottie(model, customLottie)
            Column(
                Modifier
                    .weight(1.0f)
                    .padding(top = 16.dp, bottom = 16.dp)
                    .height(86.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // uppercase() without a locale is locale-invariant, while KeysetButton uppercases
                // with the default locale.
                Text(
                    getKeyTitleText(model).uppercase(),
                    style = MaterialTheme.typography.h2,
                    color = Grey01
                )
                Spacer(Modifier.height(8.dp))
                // The external display label is used when the wallet group, its device group and
                // the label are all non-null; otherwise the model's title resource is used.
                Text(
                    model.walletGroup?.deviceGroup?.externalDisplayLabel ?: stringResource(id = model.titleRes),
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.body1
                )
                // The fiat line and its spacer are left out when assets are hidden.
                if (!model.balance.assetsHidden) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        model.balance.fiatBalance,
                        color = MaterialTheme.colors.onSecondary.copy(0.5f),
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body1
                    )
                }
            }

            Column(Modifier.padding(16.dp)) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = CenterVertically) {
                    // Unlike KeysetButton, the coin balance is shown even when assets are hidden;
                    // no hidden-assets text replaces it here.
                    val balance = model.balance.coinBalance
                    Text(
                        balance,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body1
                    )
                    // The alert dot appears only when the balance carries a state colour.
                    model.balance.balanceStateColor?.let {
                        Spacer(modifier = Modifier.width(2.dp))
                        AlertIcon(color = it, modifier = Modifier.size(10.dp))
                    }
                }
            }
        }
    }
}

/**
 * A 288dp circle with three stacked children: the title block aligned TopCenter, the animation and
 * CTA centred, and the balances aligned BottomCenter. The caller's modifier is applied after the
 * clip and click.
 */
@Composable
fun KeysetButton(modifier: Modifier = Modifier, model: DeviceGroupUIModel, customLottie: Int? = null, onClick: () -> Unit) = Box(
    modifier = Modifier
        .size(288.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colors.secondary.copy(0.1f))
        .clickable { onClick() }
        .then(modifier), contentAlignment = Alignment.Center
) {

    Column(
        modifier = Modifier.align(Alignment.TopCenter),
        horizontalAlignment = CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(31.dp))
        val text = getKeyTitleText(model).uppercase(Locale.getDefault())
        // Groups expecting more than three location types get the gradient title. For example,
        // four types use the gradient text, and three use the plain Grey03 bold text.
        if (model.deviceGroupState.deviceGroup.expectedLocationTypes.size > 3) {
            CasaUnicornGradientBoldText(text = text, fontSize = 12.sp)
        } else {
            CasaBoldText(text, fontSize = 12.sp, color = Grey03)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Same fallback as GroupButton: the external label when the whole chain is non-null, else
        // the title resource.
        val title = model.walletGroup?.deviceGroup?.externalDisplayLabel ?: stringResource(id = model.titleRes)
        CasaBoldText(text = title)
        Spacer(modifier = Modifier.height(20.dp))
    }

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center
    ) {
        // A custom animation takes precedence; fall back to the state animation when it is missing
        (customLottie?.let {
            // Uses the same lookup and fallback as the Lottie composable, but draws the animation
            // at 140dp instead of 86dp.
            LocalAnimationProvider.current
                .getLottieAnimation(it)
        } ?: LocalAnimationProvider.current
            .getAnimationForDeviceGroupState(model.deviceGroupState))?.let {
            LottieAnimation(
                composition = it.composition,
                progress = { it.progress.value },
                modifier = Modifier.size(140.dp),
                alignment = Alignment.Center
            )
        }

        // The CTA is aligned to the centre of this box, so it is drawn over the middle of the
        // animation. Its tap calls the same onClick as the circle.
        if (model.shouldShowCTA) {
            Spacer(modifier = Modifier.height(20.dp))
            CasaOutlinedButton(
                text = stringResource(model.ctaText),
                onClick = { onClick() },
                modifier = Modifier
                    .height(35.dp)
                    .align(Alignment.Center),
                showChevron = model.showCTAChevron,
                fontSize = 12.sp,
                textStyle = MaterialTheme.typography.h1
            )
        }
    }

    Column(
        modifier = Modifier.align(Alignment.BottomCenter),
        horizontalAlignment = CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = CenterVertically,
        ) {
            // With assets hidden, the top line shows the hidden-assets string instead of the coin
            // balance.
            val topValue = if (model.balance.assetsHidden) {
                stringResource(id = model.balance.hiddenAssetsRes)
            } else {
                model.balance.coinBalance
            }
            Text(
                topValue,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colors.onSecondary,
                fontSize = 16.sp,
                style = MaterialTheme.typography.body1
            )
            // The alert dot follows the top line, even when that line is the hidden-assets text.
            model.balance.balanceStateColor?.let {
                Spacer(modifier = Modifier.width(4.dp))
                AlertIcon(color = it, modifier = Modifier.size(10.dp))
            }
        }

        // The fiat line is shown only when assets are visible, so hidden groups show a single
        // line.
        if (!model.balance.assetsHidden) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                model.balance.fiatBalance,
                color = MaterialTheme.colors.onSecondary.copy(alpha = 0.5f),
                fontSize = 11.sp,
                style = MaterialTheme.typography.body1
            )
        }
        // Mirrors the 31dp top spacer, keeping the title and balances equally far from the
        // circle's edge.
        Spacer(modifier = Modifier.height(31.dp))
    }
}
