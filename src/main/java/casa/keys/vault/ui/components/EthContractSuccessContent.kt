/*
 * Shows a full-screen success page built from the ETH setup string resources: a back bar, a square
 * illustration, a centred title and message, and a deposit button near the bottom. The composable
 * keeps no state of its own. Pressing back closes the hosting activity, and the button calls the
 * caller's callback. A preview renders the page with a callback that does nothing.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaButtons
import casa.keys.vault.ui.components.util.Space
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.Grey02
import casa.keys.vault.ui.theme.MaisonNeue
import casa.keys.vault.ui.theme.casaColors

@Composable
fun EthContractSuccessContent(
    depositFundsOnClick: () -> Unit,
) {
    // The context is read here because composition locals can only be read while composing. The
    // back-press lambda runs later, outside composition, and uses this captured value.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .background(color = MaterialTheme.casaColors.backgroundVariant)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // If getActivity returns null, pressing back does nothing.
            BackNavigationBar(
                onBackPressed = { context.getActivity()?.finish() }
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 48.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The image fills the box width, which is the screen width minus 48dp on each
                // side, and aspectRatio(1f) makes its height equal to that width. On a 360dp
                // screen this gives a 264dp square. FillBounds stretches the drawable to fit that
                // square exactly, so artwork that is not square would be distorted.
                Image(
                    painter = painterResource(id = R.drawable.ill_eth_aura),
                    contentScale = ContentScale.FillBounds,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                )
            }

            Text(
                text = stringResource(R.string.successfully_setup_eth),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = 20.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = MaisonNeue,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp
            )

            Text(
                text = stringResource(R.string.successfully_setup_eth_message),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(20.dp),
                color = Grey02,
                fontSize = 18.sp,
                fontFamily = MaisonNeue,
                textAlign = TextAlign.Center,
                lineHeight = 27.sp
            )
            // The Column's height is limited by the full-size Box, so this weighted spacer takes
            // all the leftover height. That pushes the button and the gap below it to the bottom
            // of the screen.
            Spacer(Modifier.weight(1f))
            CasaButtons.LargeSolidWhite(
                stringResource(R.string.deposit_funds_caps),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = { depositFundsOnClick() },
            )
            // Keeps a 20dp margin between the button and the bottom edge.
            Space(dps = 20)
        }
    }
}

/**
 * Renders the page in the IDE preview with an empty deposit callback.
 */
@Preview
@Composable
fun EthContractSuccessContentPreview() {
    EthContractSuccessContent(
        depositFundsOnClick = {

        }
    )
}
