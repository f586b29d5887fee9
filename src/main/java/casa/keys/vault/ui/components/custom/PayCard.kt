/*
 * Draws a wallet pay card: a tappable Lottie animation with a title, fiat amount, coin amount and
 * key status line, plus an optional Ethereum card beside it. PayCard builds the layout, dims it
 * for incomplete or key-missing statuses, and hands the status line to KeyStatusRow. KeyStatusRow
 * maps a DeviceGroupStatus to a label and a color. EthCard appears only when a bottom click
 * handler is passed and the Ethereum feature flag reads true. When LocalAnimationProvider returns
 * no animation, nothing is drawn in that spot and its click target is gone too.
 */
package casa.keys.vault.ui.components.custom

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.TransferInfoActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.FeatureFlagComposite
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.LocalAnimationProvider
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.util.appState
import casa.keys.vault.REQUEST_CODE_TRANSFER_FUNDS

/**
 * The card is a Row with a 15dp leading gap, a box for the optional EthCard, then a box where the
 * title row and the status/coin row sit over the animation. The amounts are preformatted strings
 * shown as given. onClickTop fires only on taps on the animation.
 */
@Composable
fun PayCard(
    modifier: Modifier = Modifier,
    topAmountFiat: String,
    bottomAmountFiat: String? = null,
    amountCoin: String,
    keyStatus: DeviceGroupStatus,
    numberOfKeys: Int,
    dgId: String,
    @StringRes topTitleRes: Int = R.string.bitcoin_pay_title,
    @StringRes bottomTitleRes: Int = R.string.eth_pay_title,
    coin: Coin = Bitcoin,
    keyStatusOnClick: () -> Unit = {},
    onClickBottom: (() -> Unit)? = null,
    onClickTop: () -> Unit,
) {
    // Dim the card while the wallet setup is incomplete or a key is missing
    val modifierMutated = Modifier
        .wrapContentSize()
        .alpha(
            if (keyStatus == DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete ||
                keyStatus == DeviceGroupStatus.UnRestricted.Incomplete.Empty ||
                keyStatus == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation ||
                keyStatus == DeviceGroupStatus.UnRestricted.KeyMissing
            ) .3f else 1f
        )
        .then(modifier)

    // modifierMutated puts wrapContentSize and alpha before the caller's modifier. The alpha is
    // 0.3 for the four listed statuses and 1 for all others, such as BackupMissing.
    Row(
        modifier = modifierMutated,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(modifier = Modifier.width(15.dp))
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.wrapContentSize()
        ) {
            if (onClickBottom != null) {
                // The safe calls on appState turn a missing state or composite into null, and
                // comparing with true turns that into false. So the Ethereum card stays hidden
                // unless the flag reads true. A null bottomAmountFiat is shown as an empty string.
                if (appState?.composite()?.featureFlagComposite?.isFeatureEnabled(FeatureFlagComposite.Feature.Ethereum) == true) {
                    EthCard(
                        bottomAmountFiat = bottomAmountFiat ?: "",
                        onClickBottom = onClickBottom,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.wrapContentSize()
        ) {
            // The animation is looked up by the "Phone" label and the coin. If the provider
            // returns null, the text rows still render but the card has no top click target.
            LocalAnimationProvider.current.getAnimationForLabel(
                label = "Phone",
                coin = coin
            )?.let { cardInsideFrameAnimation ->
                LottieAnimation(
                    composition = cardInsideFrameAnimation.composition,
                    progress = { cardInsideFrameAnimation.progress.value },
                    modifier = Modifier
                        .height(225.dp)
                        .padding(end = 20.dp)
                        .align(alignment = Alignment.TopCenter)
                        .clickable {
                            onClickTop()
                        }
                )
            }

            // Both text rows are aligned to the box over the animation, 22dp in from its top or
            // bottom edge, with 30dp at the start and 56dp at the end. The weighted spacer takes
            // the rest of the width, which pushes the amount toward the end.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .align(alignment = Alignment.TopCenter)
                    .padding(top = 22.dp)
            ) {
                Spacer(modifier = Modifier.width(30.dp))
                CasaBoldText(
                    text = stringResource(id = topTitleRes),
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.weight(1f, fill = true))
                Text(
                    text = topAmountFiat,
                    color = Color.White,
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.h4
                )
                Spacer(modifier = Modifier.width(56.dp))
            }

            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .align(alignment = Alignment.BottomCenter)
                    .padding(bottom = 22.dp)
            ) {
                Spacer(modifier = Modifier.width(30.dp))
                // KeyStatusRow may open the transfer screen instead of calling keyStatusOnClick,
                // depending on the status.
                KeyStatusRow(
                    keyStatus = keyStatus,
                    numberOfKeys = numberOfKeys,
                    dgId = dgId,
                    onClick = keyStatusOnClick
                )

                Spacer(modifier = Modifier.weight(1f, fill = true))
                Text(
                    text = amountCoin,
                    color = Color.White,
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.h4
                )
                Spacer(modifier = Modifier.width(56.dp))
            }
        }

    }
}

/**
 * Draws the bottom card for the Ethereum balance; the caller's modifier is chained after
 * wrapContentSize, and PayCard passes a BottomCenter alignment. The 200dp spacer places the 90dp
 * animation that far below the top of the column, and only the animation takes taps. The title is
 * always eth_pay_title, whatever bottomTitleRes PayCard was given.
 */
@Composable
fun EthCard(bottomAmountFiat: String, onClickBottom: () -> Unit, modifier: Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .wrapContentSize()
            .then(modifier)
    ) {

        Spacer(modifier = Modifier.height(200.dp))
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.wrapContentSize()
        ) {
            LocalAnimationProvider.current.getLottieAnimation(
                res = R.raw.pay_card_eth_bottom
            )?.let { lottieAnimation ->
                LottieAnimation(
                    composition = lottieAnimation.composition,
                    progress = { lottieAnimation.progress.value },
                    modifier = Modifier
                        .height(90.dp)
                        .padding(end = 20.dp)
                        .align(alignment = Alignment.Center)
                        .clickable {
                            onClickBottom()
                        }
                )
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .align(alignment = Alignment.Center)
                    .padding(top = 16.dp)
            ) {
                Spacer(modifier = Modifier.width(30.dp))
                CasaBoldText(
                    text = stringResource(id = R.string.eth_pay_title),
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.weight(1f, fill = true))
                Text(
                    text = bottomAmountFiat,
                    color = Color.White,
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.h4
                )
                Spacer(modifier = Modifier.width(56.dp))
            }
        }
    }
}

/**
 * Uses BackupMissing, so the card is drawn at full opacity with a warning-colored status. No
 * bottom handler is passed, so no Ethereum card appears.
 */
@Preview
@Composable
fun PayCardPreview() {
    PayCard(
        modifier = Modifier,
        topAmountFiat = "$15.92",
        bottomAmountFiat = "$21.12",
        amountCoin = "0.000328 BTC",
        keyStatus = DeviceGroupStatus.UnRestricted.BackupMissing,
        numberOfKeys = 1,
        dgId = "34234234",
        onClickTop = { }
    )
}

@Preview
@Composable
fun KeyStatusRowPreview() {
    KeyStatusRow(
        keyStatus = DeviceGroupStatus.UnRestricted.BackupMissing,
        numberOfKeys = 1,
        dgId = "23491834",
    )
}

/**
 * Draws the card's status line: a key icon and a small label that share one color chosen from the
 * device group status.
 */
@Composable
fun KeyStatusRow(
    keyStatus: DeviceGroupStatus,
    numberOfKeys: Int,
    dgId: String,
    onClick: () -> Unit = {}
) {

    val statusText: String
    // The when returns the color and also assigns statusText, so every branch, else included, must
    // assign it for the val to compile. Branches are checked top to bottom and the first match
    // wins. For example, BackupMissing gives the backup-missing text in yellowWarning. Any
    // unlisted status goes to else, where numberOfKeys is formatted into the healthy text, so 3
    // keys gives that text with 3, in white.
    val statusColor: Color = when (keyStatus) {
        DeviceGroupStatus.UnRestricted.BackupMissing -> {
            statusText = stringResource(R.string.pay_tab_key_status_backup_missing)
            MaterialTheme.casaColors.yellowWarning
        }

        DeviceGroupStatus.UnRestricted.KeyMissing -> {
            statusText = stringResource(R.string.pay_tab_key_status_missing_key)
            MaterialTheme.casaColors.pinkRedError
        }

        DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
            statusText = stringResource(R.string.pay_tab_key_status_needs_replacement)
            MaterialTheme.casaColors.pinkRedError
        }

        DeviceGroupStatus.UnRestricted.TransferRequired -> {
            statusText = stringResource(R.string.pay_tab_key_status_transfer_funds)
            MaterialTheme.casaColors.pinkRedError
        }

        DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
            statusText = stringResource(R.string.pay_tab_key_status_compromised)
            MaterialTheme.casaColors.pinkRedError
        }

        DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete,
        DeviceGroupStatus.UnRestricted.Incomplete.Empty,
        -> {

            statusText = stringResource(R.string.pay_tab_key_status_setup_incomplete)
            MaterialTheme.casaColors.pinkRedError
        }

        else -> {
            statusText = stringResource(R.string.pay_tab_key_status_healthy_key, numberOfKeys)
            Color.White
        }
    }
    // The context is read here during composition because composition locals cannot be read inside
    // the click lambda.
    val ctx = LocalContext.current

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .wrapContentSize()
            .clickable {
                // A TransferRequired status overrides onClick: the tap starts TransferInfoActivity
                // for this dgId with REQUEST_CODE_TRANSFER_FUNDS through
                // horizStartActivityForResult. If getActivity finds no activity, the safe call
                // skips the launch and the tap does nothing.
                if (keyStatus == DeviceGroupStatus.UnRestricted.TransferRequired) {
                    ctx.getActivity()?.horizStartActivityForResult(
                        intent = TransferInfoActivity.intent(
                            context = ctx,
                            deviceGroupId = dgId
                        ),
                        requestCode = REQUEST_CODE_TRANSFER_FUNDS
                    )
                } else {
                    onClick()
                }
            }
    ) {
        Icon(
            painterResource(id = R.drawable.ic_key_in_circle),
            contentDescription = "keyStatusIcon",
            tint = statusColor
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 11.sp,
            style = MaterialTheme.typography.body1
        )
    }
}
