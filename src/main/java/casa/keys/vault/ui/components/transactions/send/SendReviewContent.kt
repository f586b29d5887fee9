/*
 * Builds the review step of sending a transaction in Jetpack Compose, reading everything it shows
 * from a shared WalletSendViewModel. While the model reports loading, a full-screen spinner is
 * shown; after that, a card lists the amount, the destination, the transaction speed and an
 * optional memo. The card can be swiped vertically, and its offset follows a SwipeableState
 * created in ReviewContent and passed down to ReviewCard. User actions go back to the model: the
 * memo dialog is opened and closed through model.isDialogOpen, and a tap on the speed row starts
 * an activity whose result is handed to model.handleLauncherResult.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwipeableState
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TextField
import androidx.compose.material.rememberSwipeableState
import androidx.compose.material.swipeable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt

import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.buttons.CasaSolidSecondaryButton
import casa.keys.vault.ui.components.custom.ChunkedAddressText
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.text.CasaNumericText
import casa.keys.vault.ui.components.text.CasaUnicornGradientNumericText
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.LocalScaffoldStateProvider
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.LightPurple01
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

/**
 * Rounds the card's bottom corners. It is also added to the bottom spacer in ReviewCardContent, so
 * the content stays clear of the curved edge.
 */
val INSET_RADIUS = 18.dp
/**
 * Sets both the card height (as a fraction of its parent) and the swipe distance (as a fraction of
 * the screen height). On an 800dp-tall screen that is 600dp, which is how far the card travels
 * upward when collapsed.
 */
val SWIPEABLE_AREA_FRACTION = 0.75f
/**
 * Shows a loading state while the transaction is prepared, otherwise the review content.
 */
@Composable
fun SendReviewContent(
    viewModel: WalletSendViewModel,
) {
    LoadingDialogScreen(
        viewModel = viewModel,
        loadingContent = {},
    ) {
        // isLoading is read as Compose state, so when it flips, this lambda recomposes and
        // switches between the spinner and the review card.
        if (viewModel.isLoading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.FillBounds stretches the drawable to the box without keeping its
                // aspect ratio, so it covers the whole screen on any shape.
                Image(
                    painter = painterResource(id = R.drawable.ic_purple_burst_full_screen),
                    contentDescription = "purple burst background",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    contentScale = ContentScale.FillBounds
                )
                Column(
                    modifier = Modifier.wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(120.dp),
                        color = MaterialTheme.colors.onBackground
                    )
                    Spacer(modifier = Modifier.height(14.dp))

                    CasaBoldText(
                        text = stringResource(id = R.string.preparing_tx),
                        fontSize = 20.sp
                    )
                }
            }
        } else {
            ReviewContent(viewModel)
        }
    }
}

/**
 * Hosts the swipeable review card over a background and shows the memo dialog on top when it is
 * requested. Swipe state lives here so the Box that takes the gesture and the card that moves
 * share one state object.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ReviewContent(
    model: WalletSendViewModel,
) {
    // This is worked out in dp from the configuration, because anchors need pixels and the
    // dp-to-px step needs the current density.
    val swipeableAreaMaximumDesiredHeight = with(LocalConfiguration.current) {
        screenHeightDp.dp * SWIPEABLE_AREA_FRACTION
    }
    // The initial value 0 is the anchor at offset 0f, so the card starts expanded.
    val swipeableState = rememberSwipeableState(0)

    val scaffoldState = LocalScaffoldStateProvider.current
    // The cast needs the hosting context to be a MainActivity; any other context throws
    // ClassCastException here.
    val activity = LocalContext.current as MainActivity
    // The effect is in the composition only while a swipe animation runs. With the Unit key it
    // starts once each time it enters and is disposed when the animation stops and this branch
    // leaves. SendReviewDisposeEffect must return the DisposableEffectResult that DisposableEffect
    // requires.
    if (swipeableState.isAnimationRunning) {
        DisposableEffect(Unit) {
            SendReviewDisposeEffect(swipeableState, model, scaffoldState, activity)
        }
    }

    // Anchors are in pixels. For example, 600dp at density 2.0 gives 1200px, so the collapsed
    // anchor sits at -1200f.
    val screenHeightPx = with(LocalDensity.current) {
        swipeableAreaMaximumDesiredHeight.toPx()
    }
    // Keys are pixel offsets and values are states: 0 is expanded at rest, and 1 is collapsed with
    // the card moved up by the full swipe distance.
    val anchors = mapOf(
        // Expanded state
        0f to 0,
        // Collapsed state
        -screenHeightPx to 1
    )

    // The gesture covers the whole screen, not just the card. FractionalThreshold(0.3f) moves the
    // card to the other anchor once a drag passes 30% of the gap, e.g. 360px of a 1200px gap, and
    // otherwise springs it back.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .swipeable(
                state = swipeableState,
                anchors = anchors,
                orientation = Orientation.Vertical,
                thresholds = { _, _ -> FractionalThreshold(0.3f) }
            )
            .background(MaterialTheme.casaColors.backgroundVariant),
        contentAlignment = Alignment.TopStart
    ) {
        // background image
        Image(
            painter = painterResource(id = R.drawable.ic_purple_burst_full_screen),
            contentDescription = "purple burst background",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        ReviewCard(
            model = model,
            swipeableState = swipeableState,
            modifier = Modifier.align(Alignment.TopCenter),
        )

        // Both callbacks clear the flag, which removes the dialog from the composition. Only the
        // confirm path also stores the entered text as the model's memo.
        if (model.isDialogOpen.value) {
            MemoEntryDialog(
                onDismiss = { model.isDialogOpen.value = false },
                onConfirm = { newMemo ->
                    model.memo = newMemo
                    model.isDialogOpen.value = false
                }
            )
        }
    }
}

/**
 * Collects memo text in its own local state and passes it out only when save is tapped; cancel and
 * outside dismissal drop it. The dialog is composed only while open, so each opening starts with
 * an empty field rather than the current memo.
 */
@Composable
fun MemoEntryDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val textValue = remember { mutableStateOf(TextFieldValue()) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .wrapContentSize()
                .background(color = MaterialTheme.colors.background)
                .padding(20.dp)
                .clip(RoundedCornerShape(9.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CasaBoldText(
                text = stringResource(R.string.add_memo_titlecase)
            )
            Spacer(modifier = Modifier.height(14.dp))
            TextField(
                value = textValue.value,
                onValueChange = { newValue ->
                    textValue.value = newValue
                },
                colors = TextFieldDefaults.textFieldColors(
                    textColor = MaterialTheme.colors.onBackground,
                    backgroundColor = MaterialTheme.colors.secondary,
                )
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.wrapContentSize(),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .wrapContentWidth()
                        .clickable(
                            onClick = { onDismiss() }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    CasaBoldText(
                        text = stringResource(R.string.cancel_caps),
                        fontSize = 12.sp,
                    )
                }
                Spacer(modifier = Modifier.width(68.dp))
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .wrapContentWidth()
                        .clickable(
                            onClick = { onConfirm(textValue.value.text) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    CasaBoldText(
                        text = stringResource(R.string.save_caps),
                        fontSize = 12.sp,
                        color = MaterialTheme.colors.primary,
                    )
                }
            }
        }
    }
}

/**
 * Draws the card at SWIPEABLE_AREA_FRACTION of the parent's height. It shifts the card up by the
 * live swipe offset and puts an up chevron at its bottom edge.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ReviewCard(
    model: WalletSendViewModel,
    swipeableState: SwipeableState<Int>,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = Modifier
            .fillMaxHeight(SWIPEABLE_AREA_FRACTION)
            .fillMaxWidth()
            .then(modifier)
            .offset { IntOffset(0, swipeableState.offset.value.roundToInt()) },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .graphicsLayer {
                    // Only the bottom corners are rounded, because the card is attached to the top
                    // of the screen and slides upward.
                    shape = RoundedCornerShape(bottomStart = INSET_RADIUS, bottomEnd = INSET_RADIUS)
                    clip = true
                }
                .background(MaterialTheme.casaColors.backgroundVariant)
                .align(Alignment.TopCenter),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ReviewCardContent(model = model)
        }

        // control arrow
        Image(
            painter = painterResource(id = R.drawable.ic_up_chevron),
            contentDescription = "up chevron",
            modifier = Modifier
                .size(18.dp)
                .align(Alignment.BottomCenter)
                .padding(top = 2.dp),
        )
    }

}

/**
 * Stacks the review rows vertically. Space left over after the navigation bar, dividers and bottom
 * spacer is split by weight: 2 for the amount and 1 each for the address, the speed row and the
 * memo area.
 */
@Composable
private fun ReviewCardContent(
    model: WalletSendViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title slot is empty, so the bar only gives the back action, which pops the model's
        // navigation stack.
        BackNavigationBar(titleContent = {}, onBackPressed = { model.popBackStack() })

        SendAmountRow(
            sendAmount = model.getSendAmount(),
            modifier = Modifier.weight(2f),
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            color = MaterialTheme.colors.secondaryVariant,
            thickness = 1.dp,
        )

        // A null address falls back to a localized placeholder, so the row always has text to
        // chunk.
        SendAddressRow(
            sendAddress = model.sendAddress.value ?: stringResource(R.string.unknown),
            modifier = Modifier.weight(1f),
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            color = MaterialTheme.colors.secondaryVariant,
            thickness = 1.dp,
        )

        ClickableRow(
            model = model,
            modifier = Modifier.weight(1f)
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            color = MaterialTheme.colors.secondaryVariant,
            thickness = 1.dp,
        )


        BottomCard(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            memo = model.memo,
            onAddMemoClicked = {
                model.isDialogOpen.value = true
            }
        )

        // This spacer is 18dp + 32dp = 50dp. It keeps the last element above the rounded bottom
        // corners and the chevron.
        Spacer(modifier = Modifier.height(INSET_RADIUS + 32.dp))
    }
}

/**
 * Shows the already formatted amount string from the model, with a dimmed label under it.
 */
@Composable
private fun SendAmountRow(
    sendAmount: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CasaUnicornGradientNumericText(text = sendAmount, fontSize = 28.sp)
            Spacer(modifier = Modifier.height(10.dp))
            CasaBoldText(
                text = stringResource(id = R.string.amount_caps),
                fontSize = 12.sp,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Shows the destination address through ChunkedAddressText, with a dimmed label under it.
 */
@Composable
private fun SendAddressRow(
    sendAddress: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ChunkedAddressText(address = sendAddress)
            Spacer(modifier = Modifier.height(10.dp))
            CasaBoldText(
                text = stringResource(id = R.string.destination_caps),
                fontSize = 12.sp,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Shows the transaction speed and lets the user tap to change it. The launcher is registered
 * during composition, and the tap gives it and the context to the model. Whatever activity the
 * model starts reports back through handleLauncherResult.
 */
@Composable
private fun ClickableRow(
    model: WalletSendViewModel,
    modifier: Modifier = Modifier
) {
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result: ActivityResult ->
            model.handleLauncherResult(result)
        }
    )

    val context = LocalContext.current
    // The click handler is attached whether or not canAdjustFees is true; that check only controls
    // whether the chevron is drawn. The caller's weight modifier is added after clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = {
                    model.handleFeeRowClick(context, launcher)
                }
            )
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.wrapContentSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The speed text is built by the model from the context, presumably so it can use
                // localized resources.
                CasaNumericText(
                    text = model.transactionSpeedText(context),
                    fontSize = 16.sp,
                    color = MaterialTheme.colors.onBackground,
                )
                Spacer(modifier = Modifier.width(10.dp))
                if (model.canAdjustFees()) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_chevron_right_icon),
                        contentDescription = "right chevron",
                        modifier = Modifier.size(14.dp),
                        colorFilter = ColorFilter.tint(color = LightPurple01)
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            CasaBoldText(
                text = stringResource(id = R.string.transaction_speed_caps),
                fontSize = 12.sp,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Shows the current memo, if there is one, above a button that asks the caller to open the memo
 * dialog. A null memo hides the text and its spacers, but the button is always shown.
 */
@Composable
private fun BottomCard(
    modifier: Modifier = Modifier,
    memo: String?,
    onAddMemoClicked: () -> Unit,
    )
{
    Column(
        modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (memo != null) {
            Spacer(modifier = Modifier.height(10.dp))
            CasaBodyText(
                text = memo,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
        }

        CasaSolidSecondaryButton(
            text = stringResource(R.string.add_optional_memo_titlecase),
            onClick = onAddMemoClicked,
        )
    }
}

/**
 * Gets the view model through the default viewModel() factory and renders the whole screen inside
 * the app theme.
 */
@Preview
@Composable
fun SendReviewContentPreview() {
    CasaTheme {
        SendReviewContent(viewModel<WalletSendViewModel>())
    }
}
