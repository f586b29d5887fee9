/*
 * Shows a purple-gradient bottom sheet that invites the user into the in-app pay tour, with a
 * close button and one call-to-action button. On first composition it reads the stored
 * "shown_welcome" flag and the current user's tier, then derives whether the button should open
 * the tour. The private helpers turn those values into the title text, the button text and a
 * route. Tapping the button sets the tour flag on AppTourViewModel, then either passes a route to
 * navCallback or calls dismissCallback; the close button only calls dismissCallback.
 */
package casa.keys.vault.ui.components.tour

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.model.User
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.navigation.routes.AppTourRoute
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.verticalPurpleGradientBrush
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.tour.AppTourViewModel

@Composable
fun PayTourBottomSheet(modifier: Modifier = Modifier, navCallback: (AppTourRoute) -> Unit, dismissCallback: () -> Unit) {
    // isNewUser is true when the flag is false or missing, including when repository is null.
    // remember keeps the value for the life of this composition, so a flag written later does not
    // update the sheet.
    val isNewUser = remember { (repository?.getBoolean("shown_welcome") ?: false).not() }
    // Falls back to Silver when the dispatcher, its state or the user is null, which makes
    // shouldNavigateToPayTour true in that case.
    val tier = remember { Dispatcher.instance?.appState?.user?.tier ?: User.Tier.Silver }
    val shouldNavigateToPayTour =
        remember { shouldNavigateToPayTour(tier, isNewUser) }

    Box(
        modifier = modifier
            .background(
                brush = verticalPurpleGradientBrush,
                shape = RoundedCornerShape(6)
            )
            .wrapContentHeight()
            .fillMaxWidth()
    ) {
        // Gives a 44dp touch target around the 32dp close icon, pinned to the top end above the
        // centred column.
        Box(
            modifier = Modifier
                .size(44.dp)
                .align(Alignment.TopEnd)
                .clickable { dismissCallback() },
        ) {
            Image(
                painter = painterResource(R.drawable.ic_rounded_close),
                contentDescription = "close button",
                modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.Center)
            )
        }

        Column(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            Spacer(modifier = Modifier.height(40.dp))

            CasaUnicornGradientBoldText(
                text = stringResource(id = stringResForAppTourTitle(isNewUser, shouldNavigateToPayTour)),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 28.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The click handler calls shouldNavigateToPayTour again with the same remembered tier
            // and isNewUser, so it gets the same answer as the remembered value used for the text.
            CasaSolidSurfaceButton(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(336.dp)
                    .height(55.dp),
                text = stringResource(id = stringResForAppTourCTA(isNewUser, shouldNavigateToPayTour)),
                onClick = {
                    AppTourViewModel.isShowingTour = true

                    if (shouldNavigateToPayTour(tier, isNewUser))
                        navCallback(routeForTour(tier))
                    else
                        dismissCallback()
                }
            )

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

@StringRes
private fun stringResForAppTourCTA(isNewUser: Boolean, shouldNavigateToPayTour: Boolean): Int {
    // Branch order matters: shouldNavigateToPayTour is true whenever isNewUser is. So the second
    // branch only matches a returning Silver user, and the else branch only matches a returning
    // user on any other tier.
    return when {
        isNewUser -> R.string.pay_tour_bottom_sheet_cta_new_user
        shouldNavigateToPayTour -> R.string.pay_tour_bottom_sheet_cta
        else -> R.string.got_it_caps
    }
}

@StringRes
private fun stringResForAppTourTitle(isNewUser: Boolean, shouldNavigateToPayTour: Boolean): Int {
    // Uses the same ordering as the button text. For example, a returning user on a non-Silver
    // tier gets the premium welcome-back title and a got-it button that just dismisses.
    return when {
        isNewUser -> R.string.in_app_tour_pay_title
        shouldNavigateToPayTour -> R.string.in_app_tour_welcome_back_title
        else -> R.string.in_app_tour_premium_pay_tab_welcome_back
    }
}

/**
 * For example, a returning Silver user gives true and the tour opens. A returning user on any
 * other tier gives false, so the button dismisses the sheet.
 */
private fun shouldNavigateToPayTour(tier: User.Tier, isNewUser: Boolean): Boolean {
    return isNewUser || tier == User.Tier.Silver
}

/**
 * Both branches return PayTour, so every tier maps to the same route.
 */
private fun routeForTour(tier: User.Tier): AppTourRoute =
    when(tier) {
        User.Tier.Silver -> AppTourRoute.PayTour
        else -> AppTourRoute.PayTour
    }

@Preview(showBackground = true)
@Composable
private fun TourBottomSheetPreview() {
    CasaTheme {
        // Passes no-op callbacks. The sheet still reads the repository and dispatcher, falling
        // back to new-user and Silver when they are null.
        PayTourBottomSheet(modifier = Modifier.padding(16.dp), {}, {})
    }
}
