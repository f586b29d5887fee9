/*
 * Renders an amount-entry screen with two amount lines, a currency-switch button, an optional
 * send-max button and a 4x3 keypad, all backed by one AmountNumberPadViewModel. Data flows one
 * way: the composables read topAmount, bottomAmount and displayTypeShortCode through .value during
 * composition, and each tap calls back into the view model. Every keypad key, including the two
 * special keys, sends its label string to the same onNumberClick, so the view model alone decides
 * what a digit, the delimiter or delete does. NumberEntryButton uses those same labels only to
 * choose between an icon and text.
 */
package casa.keys.vault.ui.components.custom

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidSecondaryButton
import casa.keys.vault.ui.components.text.CasaNumericText
import casa.keys.vault.ui.components.text.CasaUnicornGradientNumericText
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.viewmodel.AmountNumberPadViewModel

@Composable
fun AmountNumberPad(
    viewModel: AmountNumberPadViewModel,
    modifier: Modifier = Modifier,
){
    // The caller's modifier is chained with then after fillMaxWidth and wrapContentHeight, so it
    // adds to these defaults rather than replacing them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .then(modifier),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The top line is drawn at 40sp with the gradient style and the bottom line at 18sp in
        // plain numeric style; both take their text straight from view model values on each
        // composition.
        CasaUnicornGradientNumericText(text = viewModel.topAmount.value, fontSize = 40.sp)
        Spacer(modifier = Modifier.height(18.dp))
        CasaNumericText(text = viewModel.bottomAmount.value, fontSize = 18.sp)
        Spacer(modifier = Modifier.height(40.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The label formats the switch_to_coin string resource with the current short code, so
            // the button text follows whatever displayTypeShortCode holds.
            CasaSolidSecondaryButton(
                text = stringResource(R.string.switch_to_coin, viewModel.displayTypeShortCode.value),
                onClick = {
                    viewModel.onSwapInputType()
                },
            )
            // isSendMaxEnabled is read as a plain property, not through .value; when it is false
            // the send-max button is left out entirely rather than shown disabled.
            if (viewModel.isSendMaxEnabled) {
                CasaSolidSecondaryButton(
                    text = stringResource(R.string.send_max),
                    onClick = {
                        viewModel.onSendMax()
                    },
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // The keypad gets the same view model instance, so key presses change the amounts shown
        // above.
        NumberPad(
            viewModel,
        )
    }

}

@Composable
fun NumberPad(
    viewModel: AmountNumberPadViewModel
){
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every key in a row has weight(1f), so the three keys split the row width equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NumberEntryButton(text = "1", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "2", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "3", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NumberEntryButton(text = "4", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "5", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "6", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NumberEntryButton(text = "7", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "8", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "9", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // These labels are sentinel values rather than visible text; they must match exactly
            // the strings NumberEntryButton compares against, otherwise the key falls through and
            // is drawn as literal text.
            NumberEntryButton(text = "SYMBOL_DELIMITER", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "0", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
            NumberEntryButton(text = "SYMBOL_DELETE", onClick = viewModel::onNumberClick, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun NumberEntryButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: (value: String) -> Unit,
){
    // clickable sits on the whole Box, so a tap anywhere in the key's area reports the key's
    // label, and for the special keys that is the sentinel string.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .clickable {
                onClick(text)
            }
            .then(modifier)
    ){
        // The Box takes its size from its largest child, so this 74dp spacer fixes every key's
        // height no matter whether it shows an icon or a digit.
        Spacer(modifier = Modifier
            .height(74.dp)
            .align(Alignment.Center))

        // Special keys are drawn as icons, everything else as text
        if (text == "SYMBOL_DELIMITER") {
            Image(painter = painterResource(id = R.drawable.ic_circle_white), contentDescription = "delimiter", modifier = Modifier
                .size(9.dp)
                .align(Alignment.Center))
        } else if (text == "SYMBOL_DELETE") {
            Image(painter = painterResource(id = R.drawable.ic_number_entry_chevron), contentDescription = "delete", modifier = Modifier
                .width(11.dp)
                .height(19.dp)
                .align(Alignment.Center))
        } else {
            // Any label other than the two sentinels, which here means a single digit, is drawn as
            // 24sp gradient text centred in the key.
            CasaUnicornGradientNumericText(text = text, fontSize = 24.sp, lineHeight = 40.sp, modifier = Modifier
                .align(Alignment.Center))
        }

    }
}

@Preview()
@Composable
fun SendAmountContentPreview(){
    CasaTheme {
    }
}
