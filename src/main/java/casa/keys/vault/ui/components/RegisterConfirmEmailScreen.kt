/*
 * Shows an email-confirmation notice after registration, layering a background wave image, a
 * centered icon with heading and body text, and a bottom button inside one Box. The nullable
 * isReturningUser flag picks which pair of string resources appears, and both text blocks use the
 * same test, so they always switch together. The button is the only way forward: it navigates to
 * the Pay bottom-navigation route and trims the back stack. A preview renders the screen inside
 * the theme with a locally remembered nav controller.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidButtonLarge
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import unnamed.BottomNavigationRoute

@Composable
fun RegisterConfirmEmailScreen(
    navController: NavController,
    isReturningUser: Boolean? = null,
) {
    // Box draws its children in order, so the wave image stays behind the text column and the
    // button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.casaColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painterResource(id = R.drawable.bg_oscillating_waves),
            contentDescription = "backgound image",
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // The 200dp bottom padding is part of the centered block, so the visible content sits
        // 100dp above the true center and clears the bottom button.
        Column(
            modifier = Modifier
                .padding(bottom = 200.dp)
                .wrapContentSize()
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.glowing_circle_email),
                contentDescription = "circle email icon"
            )

            // Comparing with true is needed because the flag is a nullable Boolean; null and false
            // both fall through to the new-registration wording.
            CasaBoldText(
                text = stringResource(
                    id = if (isReturningUser == true) R.string.confirm_your_email_to_continue
                    else R.string.lastly_we_ve_sent_a_confirmation_email_to_your_inbox
                ),
                modifier = Modifier.padding(horizontal = 24.dp),
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp
            )

            CasaBodyText(
                text = stringResource(
                    id = if (isReturningUser == true)
                        R.string.we_ve_sent_a_confirmation_email_to_your_inbox_please_see_that_email_to_verify_your_address_and_continue
                    else R.string.you_have_24_hours_to_confirm
                ),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 10.dp),
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.casaColors.greyOnBackground,
                lineHeight = 27.sp
            )
        }

        // These colors come from the standard MaterialTheme palette rather than casaColors, giving
        // the button surface and onSurface tones.
        val colors = ButtonDefaults.buttonColors(
            backgroundColor = MaterialTheme.colors.surface,
            contentColor = MaterialTheme.colors.onSurface
        )

        CasaSolidButtonLarge(
            text = stringResource(R.string.got_it_continue_caps),
            colors = colors,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
            onClick = {
                navController.navigate(route = BottomNavigationRoute.Pay.route) {
                    // Popping up to the graph's own id while keeping the graph itself removes this
                    // screen and earlier destinations, so Back from Pay does not return here.
                    popUpTo(navController.graph.id) {
                        this.inclusive = false
                    }
                }
            }
        )
    }
}

/* -------------------------------------------------------------------------------------------------
   PREVIEWS
 * -------------------------------------------------------------------------------------------------
 */

@Preview
@Composable
fun RegisterConfirmEmailScreenPreview() {
    CasaTheme {
        val navController = rememberNavController()
        // isReturningUser is left at its null default, so the preview shows the new-registration
        // text.
        RegisterConfirmEmailScreen(navController = navController)
    }
}
