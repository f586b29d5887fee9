/*
 * Draws the screen where the user types the amount to send, reading all data from
 * WalletSendViewModel and handing every navigation to its methods. A back bar floats at the top
 * left over a centered column. The column holds a pill naming the source keyset and account
 * collection, the available balance, the number pad, an optional expiry warning and the continue
 * button. getKeysetTitle builds the pill's label from the resolved keyset name and the optional
 * collection name.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.custom.AmountNumberPad
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

@Composable
fun SendAmountContent(viewModel: WalletSendViewModel) {
    // Box stacks its children, so the back bar and the column share the same top area; the 20dp
    // side padding applies to both.
    Box(
        modifier = Modifier
            .background(MaterialTheme.casaColors.backgroundVariant)
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Back navigation only asks the view model to pop its back stack; the screen keeps no
        // navigation state of its own.
        BackNavigationBar(
            modifier = Modifier
                .padding(8.dp)
                .align(Alignment.TopStart),
            onBackPressed = {
                viewModel.popBackStack()
            }
        )
        // The three weighted spacers split the column's leftover height, placing the selector
        // block, the pad and the button in separate bands.
        Column(
            modifier = Modifier
                .wrapContentSize()
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f)) // pushes content to center


            // The clip comes before the background and clickable, so both the fill and the touch
            // ripple follow the rounded shape; RoundedCornerShape(50) means 50 percent, which
            // gives fully round ends.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colors.secondary)
                    .wrapContentWidth()
                    .wrapContentHeight()
                    .clickable(
                        onClick = {
                            viewModel.navigateToSelectFromAddress()
                        }
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .wrapContentWidth()
                        .wrapContentHeight()
                        .align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(8.dp))

                    CasaBoldText(
                        text = stringResource(id = R.string.send_from_caps),
                        fontSize = 12.sp,
                        color = MaterialTheme.colors.onSecondary.copy(alpha = .5f)
                    )
                    Spacer(Modifier.height(5.dp))
                    Row(
                        modifier = Modifier.wrapContentSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The leading 32dp is set against a trailing 6dp gap, 12dp chevron and
                        // 20dp spacer (38dp in all), so the title sits slightly left of the pill's
                        // center.
                        Spacer(Modifier.width(32.dp))
                        // keysetName is a nullable string resource id; null falls back to
                        // R.string.unknown, and the resolved text is then joined with the
                        // collection name.
                        CasaBoldText(
                            text = getKeysetTitle(
                                stringResource(id = viewModel.keysetName ?: R.string.unknown),
                                viewModel.walletAccountCollectionName
                            ),
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.width(6.dp))
                        Image(
                            modifier = Modifier
                                .size(12.dp),
                            painter = painterResource(R.drawable.ic_down_chevron_white),
                            contentDescription = "down icon",
                            alpha = 0.5f
                        )
                        Spacer(Modifier.width(20.dp))

                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(8.dp))

            // The template is formatted with the current availableAmount value as its single
            // argument.
            CasaBodyText(
                text = stringResource(
                    id = R.string.available_template,
                    viewModel.availableAmount.value
                ),
                fontSize = 12.sp,
                color = Color.White.copy(alpha = .4f)
            )

            Spacer(Modifier.weight(1f)) // pushes content to center

            AmountNumberPad(viewModel = viewModel)

            // Passing true repeats the default fill, so this spacer gets the same share as the
            // other two weighted ones.
            Spacer(Modifier.weight(1f, true)) // pushes content to center

            // The notice that only all funds can be sent appears only while the account is marked
            // expired.
            if (viewModel.isAccountExpired.value) {
                CasaBodyText(
                    text = stringResource(R.string.can_only_send_all_funds_expired),
                    fontSize = 14.sp
                )
                Spacer(
                    Modifier
                        .height(8.dp)
                        .padding(horizontal = 8.dp)
                )
            }

            // The click handler checks continueEnabled again, so navigation runs only if the flag
            // is still true when the click is handled, not just when the button was last drawn.
            CasaSolidSurfaceButton(
                text = stringResource(id = R.string.choose_recipient),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = viewModel.continueEnabled.value,
                onClick = {
                    if (viewModel.continueEnabled.value) {
                        viewModel.navigateToNextSendStep()
                    }
                }
            )
            Spacer(Modifier.height(22.dp))
        }
    }
}

/**
 * Example: ("Main", "Savings") gives "Main, Savings" and ("Main", null) gives "Main"; an empty
 * label is not null, so it gives "Main, " with a trailing separator.
 */
fun getKeysetTitle(keysetName: String, walletAccountCollectionLabel: String?): String {
    return walletAccountCollectionLabel?.let { casaLabel ->
        "$keysetName, $casaLabel"
    } ?: keysetName
}

/**
 * The preview wraps nothing inside CasaTheme, so it renders only the theme with no content from
 * SendAmountContent.
 */
@Composable
@Preview
fun SendAmountContentPreview() {
    CasaTheme {
    }
}
