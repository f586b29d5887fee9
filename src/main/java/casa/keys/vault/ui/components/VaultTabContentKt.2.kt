package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.Center
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaOutlinedButton
import casa.keys.vault.ui.components.icons.AlertIcon
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.components.util.getKeyTitleText
import casa.keys.vault.ui.components.util.localAnimationProvider
import casa.keys.vault.ui.theme.grey03
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import com.airbnb.lottie.compose.LottieAnimation
import java.util.Locale

@Composable
fun CustomTopBar(
    title: String,
    color: Color,
    alpha: Float,
    onClickInfo: () -> Unit,
    onClickProfile: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(APP_BAR_HEIGHT)
            .padding(horizontal = DefaultContentHorizontalSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title's alpha is supplied by the caller, so it can be faded in or out.
        AppBarTitleText(title = title, alpha = alpha)
    }
}

@Composable
fun StartSetupButton(
    modifier: Modifier,
    text: String,
    isEnabled: Boolean,
    onStartSetupClick: () -> Unit
) {
    CasaOutlinedButton(
        text,
        modifier,
        enabled = isEnabled,
        onClick = onStartSetupClick
    )
}

@Composable
fun InfoButton(
    textColor: Color,
    onInfoClick: () -> Unit,
    modifier: Modifier
) {

    Row(
        modifier
            .padding(end = 2.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(casa.keys.vault.ui.theme.grey01.copy(0.5f))
            .clickable(onClick = onInfoClick),
    ) {
        Icon(
            modifier = Modifier
                .padding(start = DefaultIconPadding, top = DefaultIconPadding, end = DefaultIconPadding)
                .size(24.dp)
                .align(Alignment.CenterVertically),
            painter = painterResource(id = R.drawable.ic_info_outlined),
            tint = textColor,
            contentDescription = ""
        )
        Text(
            modifier = Modifier
                .padding(DefaultIconPadding)
                .align(Alignment.CenterVertically),
            text = stringResource(R.string.vault_security),
            style = MaterialTheme.typography.h2,
            textAlign = TextAlign.Center,
            color = casa.keys.vault.ui.theme.white
        )
    }
}

@Composable
fun ProfileImage(
    initials: String,
    initialsAlpha: Float,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Box(
        modifier
            .clip(CircleShape)
            .clickable(onClick = onClick)
    ) {
        Profile(solidColor = MaterialTheme.colors.secondary, iconEnabled = false)
        // Box draws later children on top, so the initials sit over the profile circle.
        Text(
            initials,
            color = MaterialTheme.colors.onSecondary,
            fontSize = InitialsTextSize,
            modifier = Modifier.align(Center),
            maxLines = 2,
            style = MaterialTheme.typography.body2
        )
    }
}

@Composable
fun GroupButton(
    modifier: Modifier = Modifier,
    model: DeviceGroupUIModel,
    customLottie: Int? = null,
    onClick: () -> Unit
) {
    // Inside with(modifier), `this` is the caller's modifier, so the full-width, rounded and
    // clickable settings are chained after it.
    with(modifier) {
        Row(
            this
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colors.secondary.copy(0.035f))
                .clickable(onClick = onClick)
        ) {
            Lottie(model, customLottie)
            Column(
                Modifier
                    .weight(1.0f)
                    .padding(top = 16.dp, bottom = 16.dp)
                    .height(86.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    model.getKeyTitleText().uppercase(),
                    style = MaterialTheme.typography.h2,
                    color = MaterialTheme.colors.grey01
                )
                Spacer(Modifier.height(8.dp))
                // The label falls back to the title resource when any link in the wallet group
                // chain is null. Long labels are cut to one line with an ellipsis.
                Text(
                    model.walletGroup?.deviceGroup?.externalDisplayLabel ?: stringResource(id = model.titleRes),
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.body1
                )
                // The fiat line and its spacer are omitted together when assets are hidden, so no
                // gap is left behind.
                if (!model.balance.assetsHidden) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        model.balance.fiatBalance,
                        color = MaterialTheme.colors.onSecondary.copy(0.5f),
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body1
                    )
                }
            }

            Column(Modifier.padding(16.dp)) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = CenterVertically) {
                    val balance = model.balance.coinBalance
                    Text(
                        balance,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body1
                    )
                    // The alert icon and its 2dp gap appear only when balanceStateColor is
                    // non-null.
                    model.balance.balanceStateColor?.let {
                        Spacer(modifier = Modifier.width(2.dp))
                        AlertIcon(color = it, modifier = Modifier.size(10.dp))
                    }
                }
            }
        }
    }
}

@Composable
fun KeysetButton(modifier: Modifier = Modifier, model: DeviceGroupUIModel, customLottie: Int? = null, onClick: () -> Unit) = Box(
    modifier = Modifier
        .size(288.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colors.secondary.copy(0.1f))
        .clickable { onClick() }
        .then(modifier), contentAlignment = Alignment.Center
) {

    Column(
        modifier = Modifier.align(Alignment.TopCenter),
        horizontalAlignment = CenterHorizontally,
    ) {
        // Matching 31dp spacers at top and bottom hold the text off the clipped circle edge.
        Spacer(modifier = Modifier.height(31.dp))
        // Upper-cases with the device locale. GroupButton's uppercase() is locale-invariant, so
        // the same title can differ between the two, for example a Turkish "i" becoming "İ" here.
        val text = model.getKeyTitleText().uppercase(Locale.getDefault())
        // More than three expected location types switches the label to the gradient style. For
        // example, five types give gradient text, while exactly three give grey text.
        if (model.deviceGroupState.deviceGroup.expectedLocationTypes.size > 3) {
            CasaUnicornGradientBoldText(text = text, fontSize = 12.sp)
        } else {
            CasaBoldText(text, fontSize = 12.sp, color = grey03)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Falls back to the title resource when there is no wallet group, device group or external
        // label.
        val title = model.walletGroup?.deviceGroup?.externalDisplayLabel ?: stringResource(id = model.titleRes)
        CasaBoldText(text = title)
        Spacer(modifier = Modifier.height(20.dp))
    }

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center
    ) {
        // A custom animation takes precedence; fall back to the state animation when it is missing
        (customLottie?.let {
            localAnimationProvider.current
                .getLottieAnimation(it)
        } ?: localAnimationProvider.current
            .getAnimationForDeviceGroupState(model.deviceGroupState))?.let {
            // Drawn only when one of the lookups returned an animation. If getLottieAnimation
            // returns null for a custom id, the elvis also falls back to the state animation. If
            // both are null, only the CTA remains.
            LottieAnimation(
                composition = it.composition,
                progress = { it.progress.value },
                modifier = Modifier.size(140.dp),
                alignment = Alignment.Center
            )
        }

        if (model.shouldShowCTA) {
            Spacer(modifier = Modifier.height(20.dp))
            CasaOutlinedButton(
                text = stringResource(model.ctaText),
                onClick = { onClick() },
                modifier = Modifier
                    .height(35.dp)
                    .align(Alignment.Center),
                showChevron = model.showCTAChevron,
                fontSize = 12.sp,
                textStyle = MaterialTheme.typography.h1,
                padding = 0.dp
            )
        }
    }

    Column(
        modifier = Modifier.align(Alignment.BottomCenter),
        horizontalAlignment = CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = CenterVertically,
        ) {
            // With assets hidden, the coin balance is replaced by the hidden-assets string and the
            // fiat line below is left out.
            val topValue = if (model.balance.assetsHidden) {
                stringResource(id = model.balance.hiddenAssetsRes)
            } else {
                model.balance.coinBalance
            }
            Text(
                topValue,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colors.onSecondary,
                fontSize = 16.sp,
                style = MaterialTheme.typography.body1
            )
            // The alert dot appears only when a balance state color is set. Its color comes
            // straight from the model.
            model.balance.balanceStateColor?.let {
                Spacer(modifier = Modifier.width(4.dp))
                AlertIcon(color = it, modifier = Modifier.size(10.dp))
            }
        }

        if (!model.balance.assetsHidden) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                model.balance.fiatBalance,
                color = MaterialTheme.colors.onSecondary.copy(alpha = 0.5f),
                fontSize = 11.sp,
                style = MaterialTheme.typography.body1
            )
        }
        Spacer(modifier = Modifier.height(31.dp))
    }
}
