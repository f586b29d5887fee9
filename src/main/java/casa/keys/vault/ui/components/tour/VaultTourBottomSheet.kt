/*
 * Shows a card that invites the user into the vault tour, with a close control and a single
 * call-to-action button. A stored boolean, read once, decides whether the user counts as new, and
 * that choice selects both the title and the button text. Closing is left to the caller through
 * dismissCallback. The button first sets AppTourViewModel.isShowingTour and then asks the caller
 * to navigate to the VaultTour route.
 */
package casa.keys.vault.ui.components.tour

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.navigation.routes.AppTourRoute
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.verticalPurpleGradientBrush
import casa.keys.vault.viewmodel.tour.AppTourViewModel

/**
 * remember reads the stored flag only once while this sheet stays in composition. A null
 * repository falls back to false, so the user is then treated as new.
 */
@Composable
fun VaultTourBottomSheet(
    modifier: Modifier = Modifier,
    navCallback: (AppTourRoute) -> Unit,
    dismissCallback: () -> Unit
) {
    // A user who has not seen the welcome screen yet counts as new
    val isNewUser = remember { !(repository?.getBoolean("shown_welcome") ?: false) }

    // Children are placed inside this outer box, so the close box can sit at the top-end corner
    // above the column. The integer passed to RoundedCornerShape is a percentage of the corner
    // size, not dp.
    Box(
        modifier = modifier
            .background(verticalPurpleGradientBrush, shape = RoundedCornerShape(6))
            .wrapContentHeight()
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The clickable area is 44 dp, larger than the 32 dp icon centred inside it, which gives a
        // bigger touch target than the icon alone.
        Box(
            Modifier
                .size(44.dp)
                .align(Alignment.TopEnd)
                .clickable { dismissCallback.invoke() },
            Alignment.TopStart
        ) {
            Image(
                painter = painterResource(R.drawable.ic_rounded_close),
                contentDescription = "close button",
                Modifier
                    .size(32.dp)
                    .align(Alignment.Center)
            )
        }
        Column(
            modifier =
                Modifier
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This 40 dp gap pushes the title down below most of the 44 dp close area above it.
            Spacer(modifier = Modifier.height(40.dp))
            CasaUnicornGradientBoldText(
                text = stringResource(
                    stringResForAppTourTitle(
                        isNewUser = isNewUser
                    )
                ),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 28.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(32.dp))
            // The button text comes from the same isNewUser flag as the title, so the two always
            // describe the same case.
            CasaSolidSurfaceButton(
                text = stringResource(
                    stringResForAppTourCTA(
                        isNewUser = isNewUser
                    )
                ),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(336.dp)
                    .height(55.dp),
                onClick = {
                    AppTourViewModel.isShowingTour = true
                    navCallback.invoke(AppTourRoute.VaultTour)
                }
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}


/**
 * The preview passes no-op callbacks, so tapping close or the button there does nothing.
 */
@Preview
@Composable
private fun TourBottomSheetPreview() {
    CasaTheme {
        VaultTourBottomSheet(navCallback = {}, dismissCallback = {})
    }
}


/**
 * For example, isNewUser = true gives pay_tour_bottom_sheet_cta_new_user, and false gives
 * pay_tour_bottom_sheet_cta.
 */
private fun stringResForAppTourCTA(isNewUser: Boolean): Int =
    if (isNewUser) R.string.pay_tour_bottom_sheet_cta_new_user else R.string.pay_tour_bottom_sheet_cta

/**
 * For example, isNewUser = true gives in_app_tour_vault_title, and false gives
 * in_app_tour_welcome_back_title.
 */
private fun stringResForAppTourTitle(isNewUser: Boolean): Int =
    if (isNewUser) R.string.in_app_tour_vault_title else R.string.in_app_tour_welcome_back_title
