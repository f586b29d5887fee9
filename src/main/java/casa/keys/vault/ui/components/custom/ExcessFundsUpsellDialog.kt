/*
 * Builds a bottom-sheet style upsell panel whose title, body, button label and button actions all
 * depend on the user's tier, plus a small lock pill and a preview. The panel reads three
 * caller-owned MutableState flags and writes them only from its close action. Each button lambda
 * is chosen once per composition from the tier and then wired to the two buttons at the bottom.
 * The upgrade button either starts an in-app purchase, for Silver only, or opens a meeting page in
 * the browser.
 */
package casa.keys.vault.ui.components.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.PurchaseSuccessActivity
import casa.keys.vault.activity.SelectPlanActivity
import casa.keys.vault.model.User
import casa.keys.vault.toolbox.Billing
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.util.commonErrorHandler
import org.jetbrains.anko.browse

/**
 * Renders the upsell content for the given tier; the caller decides when to show it by watching
 * isOpen, and the bottom bar flags let the caller restore its navigation bar when the panel
 * closes.
 */
@Composable
fun ExcessFundsUpsellDialog(
    tier: User.Tier?,
    isOpen: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>
) {
    // The caller's modifier is chained after the background, so any padding it adds lands inside
    // the dark background rather than around it.
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(
                MaterialTheme.casaColors.richBlackBackground
            )
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // drag handle
        Box(
            Modifier
                .padding(top = 9.dp)
                .width(32.dp)
                .height(2.dp)
                .background(Color.White.copy(alpha = 0.15f))
                .clip(RoundedCornerShape(50.dp))
                .align(Alignment.CenterHorizontally)
        )
        // The trailing lambda is the close action for the bar, shown with a close icon that has no
        // content description.
        BackNavigationBar(
            Modifier.padding(8.dp),
            {
                Icon(
                    painter = painterResource(id = R.drawable.ic_close),
                    contentDescription = null
                )
            },
            true
        ) {
            // Closing sets isOpen false and asks the caller to show the bottom bar again with
            // animation; the bar state is not touched anywhere else here.
            isOpen.value = false
            bottomBarVisible.value = true
            animateBottomBarVisibility.value = true
        }
        // Only Diamond and Platinum get the premium title; Gold, Silver and a null tier all share
        // the other title.
        val title: String = when(tier) {
            User.Tier.Diamond, User.Tier.Platinum -> stringResource(R.string.excess_fund_upsell_premium_title)
            else -> stringResource(R.string.excess_fund_upsell_standard_free_title) // value for standard users, and where `tier == null`
        }
        // Three bodies: Diamond or Platinum gets premium, Gold gets standard, and both Silver and
        // null get the free body.
        val body: String = when(tier) {
            User.Tier.Diamond, User.Tier.Platinum -> stringResource(R.string.excess_fund_upsell_premium_body)
            User.Tier.Gold -> stringResource(R.string.excess_fund_upsell_standard_body)
            else -> stringResource(R.string.excess_fund_upsell_free_body) // value for Silver users, and where `tier == null`
        }
        // Only Silver gets the free label. A null tier falls to the other label, so null shows the
        // free body beside the non-free button text.
        val cta: String = if (tier == User.Tier.Silver) {
            stringResource(R.string.excess_fund_upsell_free_cta)
        } else {
            stringResource(R.string.excess_fund_upsell_standard_premium_cta)
        }
        val context = LocalContext.current
        // Each branch opens a different page in the browser through the current activity. The
        // lambda returns whatever browse reports, and the button ignores that result.
        val learnMoreCta: () -> Boolean = when(tier) {
            User.Tier.Diamond, User.Tier.Platinum -> {{
                (context.getActivity() as BaseActivity).browse(
                    "https://vendor.example/diamond?pk_campaign=silver-cycle-persistent&pk_source=vendor&pk_medium=app"
                )
            }}
            User.Tier.Gold -> {{
                (context.getActivity() as BaseActivity).browse(
                    "https://vendor.example/platinum?pk_campaign=silver-cycle-persistent&pk_source=vendor&pk_medium=app"
                )
            }}
            else -> {{
                (context.getActivity() as BaseActivity).browse(
                    "https://vendor.example/gold?pk_campaign=silver-cycle-persistent&pk_source=vendor&pk_medium=app"
                )
            }}
        }
        // If getActivity returns null, let skips the block and the tap does nothing. Otherwise a
        // Billing helper is built around the activity and its purchase flow is started.
        val upgradeAccountCta: () -> Unit = {
            with(context.getActivity()) {
                this?.let {
                    // On success, PurchaseSuccessActivity is launched from the composable's
                    // context with true as its second argument. On failure, the shared error
                    // handler runs with a null error and an empty callback.
                    val purchase = Billing(
                        activity = this as BaseActivity,
                        onSuccess = {
                            SelectPlanActivity.logger.debug("gold purchase onSuccess")
                            context.startActivity(
                                PurchaseSuccessActivity.intent(
                                    context,
                                    true
                                )
                            )
                        },
                        onFailure = {
                            SelectPlanActivity.logger.debug(
                                "gold purchase onFailure"
                            )
                            commonErrorHandler(null) { }
                        }
                    )
                    // The Billing object is local to this tap, so a new one is created on every
                    // press of the upgrade button.
                    purchase.purchaseClick()
                }
            }
        }
        // Used as the upgrade action for every tier except Silver, including a null tier.
        val meetingCta: () -> Boolean = {
            (context.getActivity() as BaseActivity).browse("http://contact.vendor.example/meetings/advisor/meet-with-us")
        }
        // Any? is the common return type that lets the Unit-returning purchase lambda and the
        // Boolean-returning browse lambda share one variable. For example, Gold gets meetingCta
        // and Silver gets upgradeAccountCta.
        val upgradeCta: () -> Any? = if (tier == User.Tier.Silver) upgradeAccountCta else meetingCta
        Spacer(Modifier.height(6.dp))
        CasaUnicornGradientBoldText(
            text = title,
            modifier = Modifier.padding(horizontal = 20.dp),
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp
        )
        Spacer(Modifier.height(12.dp))
        CasaBodyText(
            text = body,
            modifier = Modifier
                .padding(horizontal = 40.dp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.casaColors.greyOnBackground,
            lineHeight = 27.sp
        )

        Spacer(Modifier.height(32.dp))
        // The secondary outlined button runs the tier's learn-more lambda; its label is the same
        // for every tier.
        OnBackgroundOutlinedButton(
            text = stringResource(R.string.learn_more_caps),
            fontSize = 14.sp,
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .align(Alignment.CenterHorizontally),
            onClick = { learnMoreCta() }
        )
        Spacer(Modifier.height(12.dp))
        // The primary button shows the tier-dependent label and runs the action chosen above.
        CasaSolidSurfaceButton(
            text = cta,
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .align(Alignment.CenterHorizontally),
            onClick = { upgradeCta() }
        )
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws a rounded translucent pill holding a white lock icon and a short bold label, with the icon
 * and text centred on each other vertically.
 */
@Composable
fun PrivateAlertPill() {
    // Clipping comes before the background, so the translucent fill is drawn with the rounded
    // corners.
    Box(
        Modifier
            .wrapContentSize()
            .clip(RoundedCornerShape(50.dp))
            .background(Color.White.copy(alpha = 0.35f)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .wrapContentSize()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_squre_lock),
                tint = Color.White,
                contentDescription = "lock icon",
                modifier = Modifier.align(Alignment.CenterVertically)
            )
            Spacer(Modifier.width(5.dp))
            CasaBoldText(
                text = stringResource(id = R.string.private_alert),
                modifier = Modifier.align(Alignment.CenterVertically),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Previews the Gold variant, which shows the standard body and the meeting-link button. The flags
 * are remembered locally, so tapping close in an interactive preview only flips these local
 * values.
 */
@Composable
@Preview
fun ExcessFundsUpsellDialogPreview() {
    val dialogOpen = remember { mutableStateOf(true) }
    val bottomBarVisible = remember { mutableStateOf(false) }
    val animateBottomBarVisibility = remember { mutableStateOf(false) }
    CasaTheme {
        ExcessFundsUpsellDialog(
            tier = User.Tier.Gold,
            isOpen = dialogOpen,
            bottomBarVisible = bottomBarVisible,
            animateBottomBarVisibility = animateBottomBarVisibility
        )
    }
}
