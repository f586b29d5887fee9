/*
 * Builds the send-flow screen where the user picks where funds go: scan a QR code, type or paste
 * an address, or tap a saved shortcut. SendDestinationContent wraps DestinationContent in the
 * loading overlay and layers PasteAddressDialog on top while the view model's isDialogOpen flag is
 * true. The dialog's dismiss clears that flag, and its text goes to onAddressPasted. The scanner
 * activity's result goes through the activity-result launcher to handleLauncherResult.
 * SendActionButton draws the round tile for the two main actions, and the preview shows one tile
 * alone.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.FullScreenColumn
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.numericBody1
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel


/**
 * The dialog is placed after the content in the same Box so it draws above it. Reading
 * isDialogOpen.value here makes this composable recompose whenever the view model flips the flag.
 */
@Composable
fun SendDestinationContent(viewModel: WalletSendViewModel) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        LoadingDialogScreen(viewModel) {
            DestinationContent(viewModel)
        }

        // Dismiss only clears the flag; confirm hands the text to onAddressPasted, and this code
        // leaves it to that method whether the flag is cleared.
        if (viewModel.isDialogOpen.value) {
            PasteAddressDialog(
                coinDisplay = viewModel.coin.shortCode,
                onDismiss = { viewModel.isDialogOpen.value = false },
                onConfirm = viewModel::onAddressPasted
            )
        }
    }
}

@Composable
private fun DestinationContent(model: WalletSendViewModel) {
    val context = LocalContext.current

    // The launcher is registered during composition so it survives recomposition. Its
    // ActivityResult is passed as-is to handleLauncherResult, so this composable never reads the
    // scanner's output itself.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        model::handleLauncherResult
    )

    FullScreenColumn {
        // The title slot shows the amount row, and back presses go to SendPopBackStackAction with
        // the same model.
        BackNavigationBar(
            titleContent = { SendAmountRowContent(model) },
            onBackPressed = SendPopBackStackAction(model)
        )
        Spacer(modifier = Modifier.height(37.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The launcher and context are handed to SendQrScanAction, which builds the click
            // handler that starts the scan.
            SendActionButton(
                imageRes = R.drawable.ic_qr_code,
                textRes = R.string.scan_address_titlecase,
                onClick = SendQrScanAction(launcher, context)
            )
            SendActionButton(
                imageRes = R.drawable.ic_exit_to_app,
                textRes = R.string.enter_address_titlecase,
                onClick = SendDialogOpenAction(model)
            )
        }
        Spacer(modifier = Modifier.height(40.dp))
        CasaBoldText(
            text = stringResource(id = R.string.send_shortcuts_caps),
            color = MaterialTheme.casaColors.greyPrimaryText
        )
        Spacer(modifier = Modifier.height(27.dp))

        // Two fixed columns, one item per send shortcut; a click selects that shortcut.
        LazyVerticalGrid(
            modifier = Modifier.fillMaxSize(),
            columns = GridCells.Fixed(2),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The item count comes from sendShortcuts.size. Each cell gets the model plus its
            // index, and SendShortcutItemContent looks up its own shortcut.
            items(model.sendShortcuts.size) { SendShortcutItemContent(model, it) }
        }

    }
}

@Composable
fun PasteAddressDialog(
    coinDisplay: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The text is remembered inside the dialog, so it starts empty each time the dialog enters
    // composition and is discarded on dismiss.
    val textFieldState = remember { mutableStateOf(TextFieldValue()) }

    val focusRequester = remember { FocusRequester() }

    // The clipboard is read only when Paste is pressed, not when the dialog opens.
    val manager = LocalClipboardManager.current

    // With usePlatformDefaultWidth set to false, the column can fill the whole window instead of
    // the platform's default dialog width.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Tapping blank space in this full-screen column dismisses the dialog, in the same way as
        // Cancel or a back press.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
                .clickable { onDismiss() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(62.dp))
            CasaBoldText(
                text = stringResource(R.string.paste_below, coinDisplay),
                fontSize = 24.sp
            )
            Spacer(Modifier.height(200.dp))

            TextField(
                value = textFieldState.value,
                colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.Transparent),
                modifier = Modifier.focusRequester(focusRequester),
                textStyle = MaterialTheme.typography.numericBody1().copy(fontSize = 44.sp),
                onValueChange = { textFieldState.value = it },
            )
            Spacer(Modifier.height(12.dp))
            CasaSolidSurfaceButton(
                text = stringResource(R.string.paste),
                modifier = Modifier
                    .width(105.dp)
                    .height(35.dp)
            ) {
                // If the clipboard holds text, it replaces the field and the cursor collapses to
                // the end. For example, a 34-character address gives TextRange(34). If getText
                // returns null, the field keeps whatever was typed.
                manager.getText()
                    ?.text
                    ?.let { clipboardText ->
                        textFieldState.value = TextFieldValue(
                            text = clipboardText,
                            selection = TextRange(clipboardText.count())
                        )
                    }
                // Paste both fills and submits in one tap. The state write above takes effect at
                // once, so this call sees the pasted text; with nothing on the clipboard it
                // submits the current field, which may be empty.
                onConfirm(textFieldState.value.text)
            }

            // Keyed on Unit, so it runs once per entry into composition and focuses the field so
            // typing can start right away.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }

            // The weighted spacer takes the leftover height and pushes Cancel and Confirm to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))

            OnBackgroundOutlinedButton(
                text = stringResource(id = R.string.cancel_caps),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                onClick = onDismiss
            )
            Spacer(Modifier.height(12.dp))
            CasaSolidSurfaceButton(
                text = stringResource(id = R.string.confirm_caps),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                // Confirm passes the field text unchanged; any trimming or address checking is
                // left to onConfirm.
                onConfirm(textFieldState.value.text)
            }
            Spacer(Modifier.height(22.dp))
        }
    }
}

/**
 * RoundedCornerShape(50) means a 50 percent corner radius, so the 148 dp square is clipped to a
 * circle. Because clickable comes after clip and background, the click ripple stays inside the
 * circle.
 */
@Composable
fun SendActionButton(
    @DrawableRes imageRes: Int,
    @StringRes textRes: Int,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(148.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colors.secondaryVariant)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentHeight()
                .wrapContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both tiles share this fixed content description, whichever action they stand for.
            Image(
                painter = painterResource(imageRes),
                contentDescription = "action button",
                modifier = Modifier.size(40.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            CasaBoldText(text = stringResource(textRes))
        }
    }
}

/**
 * Renders a single scan tile with a no-op click inside the theme, so it needs no view model.
 */
@Composable
@Preview
fun SendDestinationContentPreview() {
    CasaTheme {
        SendActionButton(
            imageRes = R.drawable.ic_qr_code,
            textRes = R.string.scan_address_titlecase,
            onClick = {}
        )
    }
}
