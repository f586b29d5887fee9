/*
 * Full-screen Compose layout with no state of its own: a back bar, a square illustration with a
 * spinning progress indicator centered over it, then a title and a message taken from string
 * resources. The only action is the back button, which finishes the hosting Activity. The preview
 * function just renders this layout.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.CircularProgressIndicator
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
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.Grey02
import casa.keys.vault.ui.theme.MaisonNeue

@Composable
fun EthContractInterstitialContent() {
    // Read once during composition so the back lambda can reach the hosting Activity when it runs
    // later.
    val context = LocalContext.current

    Box(
        modifier =
            Modifier.background(MaterialTheme.casaColors.backgroundVariant)
                .fillMaxSize()
    ) {
        Column {
            // If getActivity returns null, the safe call makes the back press do nothing.
            BackNavigationBar(
                onBackPressed = { context.getActivity()?.finish() }
            )

            // A Box stacks its children, so the spinner, declared after the image, draws on top of
            // it. The 48dp padding on each side makes the content width the screen width minus
            // 96dp.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 48.dp)

            ) {
                // fillMaxWidth with aspectRatio(1f) makes a square, and FillBounds stretches the
                // drawable to fill it; on a 360dp-wide screen the square is 264dp.
                Image(
                    painterResource(id = R.drawable.ill_concentric_pentagon),
                    contentDescription = null,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                )

                // The 0.25 fraction is taken from the Box's padded width, so a 264dp image gets a
                // 66dp spinner, centered over it.
                CircularProgressIndicator(
                    modifier = Modifier.fillMaxWidth(0.25f).aspectRatio(1f).align(Alignment.Center)
                )

            }

            // align(CenterHorizontally) is available here because this is inside the Column's
            // scope.
            Text(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = stringResource(id = R.string.finalizing_eth_vault),
                color = Color.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp,
                fontFamily = MaisonNeue
            )

            // The padding comes after align, so it adds 20dp on every side around the message.
            Text(
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(20.dp),
                text = stringResource(id = R.string.finalizing_eth_vault_msg),
                color = Grey02,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                lineHeight = 27.sp,
                fontFamily = MaisonNeue
            )
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun EthContractInterstitialContentPreview() {
    EthContractInterstitialContent()
}
