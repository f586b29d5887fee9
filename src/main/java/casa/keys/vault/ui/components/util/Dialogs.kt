/*
 * Draws a screen's content and can overlay one of two dialogs, both driven by state read from a
 * BaseReduxViewModel. A loading flag shows a spinner, or a caller-supplied view, in a blocking
 * dialog. A non-null alert model shows a full-screen alert with a title, an optional message and
 * one or two buttons. The loading dialog takes precedence over the alert. Dismissing either dialog
 * clears the state that opened it, so the dialog is gone on the next recomposition.
 */
package casa.keys.vault.ui.components.util

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.CircularProgressIndicator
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.Periwinkle01
import casa.keys.vault.viewmodel.BaseReduxViewModel

/**
 * Progress spinner tinted Periwinkle01, with the caller's modifier passed straight through;
 * LoadingDialogScreen uses it when no loadingContent is given.
 */
@Composable
fun CasaLoadingSpinner(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier, color = Periwinkle01)
}

/**
 * A wrapper component to show alerts/interstitial scrims above composition content.
 *
 * @param content the entire content this component is responsible for.
 */
@Composable
fun LoadingDialogScreen(
    viewModel: BaseReduxViewModel,
    modifier: Modifier =
        Modifier
            .background(MaterialTheme.casaColors.backgroundVariant)
            .fillMaxHeight()
            .fillMaxWidth(),
    loadingContent: @Composable (BoxScope.() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The content is composed first, and the dialogs below are composed after it, on top of the
    // screen.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()

        // Show the blocking alert if needed
        val alertModel = viewModel.alertModel.value // These are one-shot alerts.
        // Loading is checked before the alert, so an alert set while loading stays in alertModel
        // and appears only after isLoading becomes false.
        if (viewModel.isLoading.value) {
            // A dismiss request only sets isLoading to false; the spinner disappears, but nothing
            // in this code cancels whatever set the flag.
            Dialog(
                onDismissRequest = {
                    viewModel.isLoading.value = false
                },
            ) {
                // Custom loadingContent replaces the default spinner and is invoked with the
                // enclosing Box's scope as its receiver.
                if (loadingContent != null) loadingContent() else CasaLoadingSpinner(Modifier.align(Alignment.Center))
            }
        } else if (alertModel != null) {
            // With usePlatformDefaultWidth set to false, the dialog is not held to the platform's
            // default dialog width, which lets the inner Box fill the screen. Dismissing sets
            // alertModel to null, so each alert is shown once.
            Dialog(
                onDismissRequest = { viewModel.alertModel.value = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .background(MaterialTheme.casaColors.backgroundVariant)
                            .fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The column sizes to its content and is pinned to the bottom centre of the
                    // full-screen box, with 20dp of padding on each side.
                    Column(
                        modifier =
                            Modifier
                                .align(Alignment.BottomCenter)
                                .wrapContentSize()
                                .padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_error_thin_icon),
                            contentDescription = "error icon",
                        )
                        Spacer(modifier = Modifier.height(26.dp))
                        CasaBoldText(
                            text = stringResource(id = alertModel.title),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The message is optional. When it is null the text is skipped, but the
                        // 8dp spacer above is still added.
                        alertModel.message?.let {
                            CasaBodyText(
                                text = stringResource(id = it),
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // A fixed 212dp gap separates the text from the buttons, whatever the
                        // height of the screen.
                        Spacer(modifier = Modifier.height(212.dp))
                        // The outlined secondary button and its 12dp spacer are added only when
                        // secondaryButtonText is non-null. The button's click runs the model's
                        // secondaryButtonAction.
                        alertModel.secondaryButtonText?.let {
                            OnBackgroundOutlinedButton(
                                text = stringResource(id = it),
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(56.dp),
                                onClick = alertModel.secondaryButtonAction,
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                        }
                        // The primary button is always shown. Clicking it runs primaryButtonAction
                        // only; the alert stays open until something sets alertModel to null.
                        CasaSolidSurfaceButton(
                            text = stringResource(id = alertModel.primaryButtonText),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(56.dp),
                            onClick = alertModel.primaryButtonAction,
                        )
                        Spacer(modifier = Modifier.height(22.dp))
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun LoadingDialogScreenPreview() {
    CasaTheme {
    }
}
