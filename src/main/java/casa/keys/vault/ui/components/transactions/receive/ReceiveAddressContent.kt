/*
 * Draws the receive screen for one wallet account: a close-and-options bar, a title and subtitle,
 * a divider, the QR bitmap, and the current address with a copy button. Every value shown comes
 * from WalletReceiveViewModel: coin, keysetLabel, walletAccount and qrCodeBmp. The options button
 * starts WalletReceiveAmountActivity, and its result goes back to the view model through the
 * launcher. getReceiveSubtitle builds the subtitle from the coin, the keyset label and the
 * optional account label. The preview wires the cancel action to a nav controller's popBackStack.
 */
package casa.keys.vault.ui.components.transactions.receive

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.WalletReceiveAmountActivity
import casa.keys.vault.data.Coin
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.ui.components.custom.ChunkedAddressPill
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.BitmapImage
import casa.keys.vault.ui.components.util.LocalScaffoldStateProvider
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.showSnackbar
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.WalletReceiveViewModel
import casa.keys.vault.viewmodel.observeLifecycle

@Composable
fun ReceiveAddressContent(
    onCancelPress: () -> Unit,
    viewModel: WalletReceiveViewModel
) {
    // The launcher is registered during composition so it survives recomposition. Its result is
    // passed straight to viewModel.handleLauncherResult, so this screen never reads the returned
    // data itself.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        viewModel::handleLauncherResult
    )

    val context = LocalContext.current

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This call sits in the composable body, so it runs again on every recomposition of this
    // screen, each time with the current owner's lifecycle.
    viewModel.observeLifecycle(lifecycle = lifecycle)

    (context.getActivity() as? MainActivity)?.setStatusBarColor(R.color.black)

    Column(
        modifier = Modifier
            .background(MaterialTheme.casaColors.backgroundVariant)
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // The close button cancels; the options button opens WalletReceiveAmountActivity for this
        // account and reports back through the launcher above. With no current address yet, it
        // passes an empty string. The cancel lambda is remembered per onCancelPress so the bar
        // gets the same instance across recompositions.
        BackNavigationBar(
            modifier = Modifier
                .align(alignment = Alignment.CenterHorizontally),
            isClose = true,
            hasOptions = true,
            onOptionsPressed = {
                val accountId = viewModel.walletAccountId
                val address = viewModel.walletAccount?.currentAddress?.address ?: ""
                launcher.launch(
                    WalletReceiveAmountActivity.intent(
                        context = context,
                        walletAccountId = accountId,
                        address = address
                    )
                )
            },
            onBackPressed = remember(onCancelPress) { { onCancelPress() } }
        )

        // When coin is null, an empty symbol is put into receive_template instead of failing.
        val currencySymbol = viewModel.coin?.name ?: ""
        CasaBoldText(text = stringResource(R.string.receive_template, currencySymbol))
        Spacer(modifier = Modifier.height(6.dp))

        // The subtitle is computed during composition, because getReceiveSubtitle resolves string
        // resources with stringResource.
        val subTitleString = getReceiveSubtitle(
            coin = viewModel.coin,
            keysetLabel = viewModel.keysetLabel,
            label = viewModel.walletAccount?.label
        )
        CasaBoldText(
            text = subTitleString,
            fontSize = 12.sp,
            color = MaterialTheme.casaColors.greyOnBackground
        )

        // A thin rule, 1dp high and 90% of the width, in 15% white. It separates the header from
        // the QR area.
        Spacer(modifier = Modifier.height(34.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.15f))
                .fillMaxWidth(0.9f)
                .height(1.dp)
        )

        // While the bitmap is null, both the QR image and its 33dp spacer are left out. The
        // address block then follows the divider directly.
        val qrCodeBitmap = viewModel.qrCodeBmp.value

        if (qrCodeBitmap != null) {
            Spacer(modifier = Modifier.height(33.dp))
            BitmapImage(
                bitmap = qrCodeBitmap,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .size(250.dp)
            )
        }

        // The scaffold state is read here because a composition local cannot be read inside the
        // non-composable clickable lambda below. The lambda captures this value instead.
        // LocalClipboardManager is read the same way for the same reason.
        val scaffoldState = LocalScaffoldStateProvider.current

        // The pill and the Copy button appear only when the account has a current address.
        // Otherwise only the error log in the else branch runs.
        val address = viewModel.walletAccount?.currentAddress?.address
        if (address != null) {
            Spacer(modifier = Modifier.height(50.dp))

            ChunkedAddressPill(address = address, modifier = Modifier.padding(horizontal = 20.dp))

            Spacer(modifier = Modifier.height(12.dp))

            val clipboardManager = LocalClipboardManager.current
            Box(
                modifier = Modifier
                    .padding(end = 16.dp)
                    .width(72.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.casaColors.onTapIconSelected)
                    .align(Alignment.CenterHorizontally)
                    .clickable {
                        // The hosting activity's coroutine scope runs the snackbar.
                        val hostActivity = context.getActivity() as BaseActivity
                        // This is a hard cast, unlike the optional MainActivity cast above.
                        // Tapping Copy inside any host that is not a BaseActivity throws
                        // ClassCastException.
                        val scope = hostActivity.coroutineScope
                        // The message is built with address_was_copied and includes the full
                        // address.
                        val message =
                            context.getString(R.string.address_was_copied, address)
                        scaffoldState.showSnackbar(
                            coroutineScope = scope,
                            message = message,
                            duration = SnackbarDuration.Short
                        )
                        // The text is copied as a plain AnnotatedString without styling.
                        clipboardManager.setText(AnnotatedString(address))
                    },
                contentAlignment = Alignment.Center,
                content = {
                    Text(
                        text = stringResource(R.string.copy_titlecase),
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.casaColors.onSurface,
                        fontSize = 18.sp,
                        style = MaterialTheme.typography.h1
                    )
                }
            )

        } else {
            // This branch is reached only when the address chain gave null. Nothing is drawn below
            // the QR area in that case.
            logger.error("could not get address: ${viewModel.walletAccount?.currentAddress?.address}")
        }
    }
}

/**
 * The subtitle takes two shapes. With no label, receive_subtitle_template gets the uppercased
 * keyset title plus primary_account_label twice, once as the name and once as the type. With a
 * label such as "Savings", receive_subtitle_without_account_type_template gets the uppercased
 * keyset title and "SAVINGS". The keyset title resource comes from
 * keysetLabelAndTierToTitleResGeneric(keysetLabel, coin).
 */
@Composable
fun getReceiveSubtitle(coin: Coin, keysetLabel: String, label: String?): String {
    // A null label stands for the primary account, so the primary label is used as the name.
    val accountName = label ?: stringResource(R.string.primary_account_label)
    val accountTypeString = stringResource(
        if (label == null) {
            R.string.primary_account_label
        } else {
            R.string.subaccount_type_label
        }
    )
    return if (label == null) {
        stringResource(
            R.string.receive_subtitle_template,
            stringResource(
                keysetLabelAndTierToTitleResGeneric(keysetLabel, coin)
            ).uppercase(),
            accountName,
            accountTypeString
        )
    } else {
        stringResource(
            R.string.receive_subtitle_without_account_type_template,
            stringResource(
                keysetLabelAndTierToTitleResGeneric(keysetLabel, coin)
            ).uppercase(),
            accountName.uppercase(),
        )
    }
}

/**
 * The preview obtains the view model with viewModel() from the preview's owner, and popping the
 * nav controller stands in for cancel.
 */
@Preview
@Composable
fun ReceiveAddressContentPreview() {
    val controller = rememberNavController()
    CasaTheme {
        ReceiveAddressContent(
            onCancelPress = { controller.popBackStack() },
            viewModel = viewModel()
        )
    }
}
