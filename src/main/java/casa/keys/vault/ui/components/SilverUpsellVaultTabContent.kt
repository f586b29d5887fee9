/*
 * Draws the Vault tab for Silver members as one full-height column: a promo card, a tappable
 * hardware card, two side-by-side info cards, a "learn more" link and an upgrade button. The
 * smaller cards hold no state and only read resources and theme values, and the parent supplies
 * the one click callback that any of them accepts. Both links pass a fixed web address to the
 * system browser through the LocalContext captured at the top of the screen. The upgrade button
 * resolves that context to an activity, starts a Billing purchase with it, and recreates the
 * activity on either outcome.
 */
package casa.keys.vault.ui.components

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.toolbox.Billing
import casa.keys.vault.ui.components.buttons.CasaOutlinedButton
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.theme.casaColors
import org.jetbrains.anko.browse

/**
 * Vault tab content for Silver members, promoting the upgrade to Gold.
 * LAYOUT ZONES
 * Zone 1: Title and Promo card
 */
@Composable
fun SilverUpsellVaultTabContent() {
	// Captured once during composition and reused by every click lambda below.
	val context = LocalContext.current
	Column(
		Modifier
			.fillMaxSize()
			.background(MaterialTheme.casaColors.background),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Spacer(
			modifier = Modifier.height(44.dp)
		)
		GoldPromoCard()
		Spacer(Modifier.height(20.dp))
		// Tapping the hardware card opens an external web page through the Anko browse extension
		// on the captured context.
		GetHWWCard(onClick = { context.browse("https://support.vendor.example/hc/en-us/articles/7933771556621-Where-to-purchase-your-hardware-device") })
		Spacer(Modifier.height(20.dp))
		Row {
			// Each info card is 42% of the screen width, so the pair plus the 24dp gap spans 0.84
			// of the width plus 24dp. On a 400dp screen that is 168 + 24 + 168 = 360dp, the same
			// 90% that the full-width cards use.
			SimpleInfoCard(
				title = stringResource(R.string.vault_tab_silver_upsell_theft_protection),
				icon = painterResource(id = R.drawable.ic_shield_glasses_check)
			)
			Spacer(Modifier.width(24.dp))
			SimpleInfoCard(
				title = stringResource(R.string.vault_tab_silver_upsell_accidental_loss),
				icon = painterResource(id = R.drawable.ic_key_box_check)
			)
		}
		// The weighted spacer takes all the height left over in the full-size column, which pushes
		// the link and the button to the bottom. Without it they would sit directly under the info
		// cards.
		Spacer(Modifier.weight(1f))
		// wrapContentSize keeps the row only as wide as its text and chevron, so only that area
		// responds to taps, which open the Gold page in the browser.
		Row(Modifier.wrapContentSize().clickable {
			context.browse("https://www.vendor.example/gold?pk_campaign=silver-cycle-persistent&pk_source=vendor&pk_medium=app")
		}) {
			Text(
				text = stringResource(R.string.vault_tab_silver_upsell_learn_more),
				color = Color.White,
				style = MaterialTheme.typography.h1,
				fontSize = 12.sp
			)
			Spacer(modifier = Modifier.width(6.dp))
			Icon(
				painter = painterResource(id = R.drawable.ic_chevron_right_icon),
				contentDescription = "learnMoreChevron",
				tint = Color.White,
				modifier = Modifier.align(alignment = Alignment.CenterVertically).size(10.dp)
			)
		}
		Spacer(
			Modifier.height(24.dp)
		)

		CasaOutlinedButton(
			text = stringResource(R.string.vault_tab_silver_upsell_cta_title),
			modifier = Modifier
				.fillMaxWidth(0.9f)
				.align(Alignment.CenterHorizontally),
			textStyle = MaterialTheme.typography.button.copy(color = Color.Black),
			buttonColor = MaterialTheme.casaColors.buttonBackground1,
		) {
			// If getActivity returns null, the click does nothing. Otherwise the activity must be
			// a BaseActivity, or the cast throws ClassCastException.
			val checkedContext = context.getActivity()
			checkedContext?.let {
				// Both callbacks call recreate(), which restarts the activity and rebuilds this
				// screen. onSuccess does so only when the composition context is itself an
				// Activity, while onFailure uses the resolved activity.
				Billing(
					checkedContext as BaseActivity,
					onSuccess = { (context as? Activity)?.recreate() },
					onFailure = { checkedContext.recreate() }
				).purchaseClick()
			}
		}
		Spacer(
			Modifier.height(40.dp)
		)
	}
}

@Preview(showBackground = true)
@Composable
fun SilverUpsellVaultContentPreview() {
	SilverUpsellVaultTabContent()
}

/**
 * LAYOUT ZONE 1: Promo card
 */
@Composable
fun GoldPromoCard() {
	// Order matters here. clip comes first so the translucent white fill is cut to the 6dp
	// corners, and padding comes after background so the 24dp inset stays inside the tinted area.
	Box(
			Modifier
					.clip(RoundedCornerShape(6.dp))
					.fillMaxWidth(0.9f)
					.height(200.dp)
					.background(Color.White.copy(0.07f))
					.padding(horizontal = 24.dp)
	) {
		// The text column is centered vertically at the start edge, while the phone image is
		// pinned to the bottom-end corner of the same Box. Box stacks its children, so the two
		// overlap if the text runs long.
		Column(
			Modifier
				.align(alignment = Alignment.CenterStart)
		) {
			Text(
				text = stringResource(R.string.vault_tab_silver_upsell_safe),
				color = Color.White,
				style = MaterialTheme.typography.h1,
				fontSize = 20.sp
			)
			Spacer(
				modifier = Modifier.height(12.dp)
			)
			// RoundedCornerShape(50) sets a 50 percent corner radius, which gives a pill shape
			// around the price label.
			Box(modifier = Modifier
				.clip(RoundedCornerShape(50))
				.wrapContentSize()
				.background(MaterialTheme.casaColors.pillBackground1)
				.padding(
					horizontal = 10.dp,
					vertical = 4.dp
				)
			) {
				Text(
					text = stringResource(R.string.vault_tab_silver_upsell_price),
					color = Color.White,
					style = MaterialTheme.typography.h1,
					fontSize = 11.sp
				)
			}
			Spacer(
				modifier = Modifier.height(12.dp)
			)
			Text(
				text = stringResource(R.string.vault_tab_silver_upsell_safe_body),
				color = Color.White,
				style = MaterialTheme.typography.body1,
				fontSize = 16.sp
			)
		}
		Spacer(Modifier.width(50.dp))
		Image(
			painter = painterResource(id = R.drawable.ic_phone_with_casa_app),
			contentDescription = "goldPromoPhoneImage",
			modifier = Modifier.align(Alignment.BottomEnd)
		)
	}
}

/**
 * For testing/iterating on gold promo section.
 */
@Preview(showBackground = true)
@Composable
fun GoldPromoCardPreview() {
	GoldPromoCard()
}

@Composable
fun GetHWWCard(onClick: () -> Unit) {
	// clickable is applied after padding, so the tap area is the content region inside the 10dp
	// start and 24dp end insets, not the whole tinted tile.
	Box(
			Modifier
					.clip(RoundedCornerShape(6.dp))
					.fillMaxWidth(0.9f)
					.height(71.dp)
					.background(Color.White.copy(0.07f))
					.padding(start = 10.dp, end = 24.dp)
					.clickable { onClick() }
	) {
		Row(Modifier.fillMaxSize()) {
			Image(
				painter = painterResource(id = R.drawable.ic_trezor_small),
				contentDescription = "hwwTileImage",
				modifier = Modifier.align(alignment = Alignment.CenterVertically)
			)
			Column(
				modifier = Modifier.align(alignment = Alignment.CenterVertically)
			) {
				Text(
					text = stringResource(R.string.vault_tab_silver_upsell_hww_title),
					color = Color.White,
					style = MaterialTheme.typography.h1,
					fontSize = 16.sp
				)
				Text(
					text = stringResource(R.string.vault_tab_silver_upsell_hww_body),
					color = Color.White,
					style = MaterialTheme.typography.body1,
					fontSize = 16.sp
				)
			}
			// The weighted spacer pushes the chevron to the end edge of the row.
			Spacer(Modifier.weight(1f))
			Icon(
				painter = painterResource(id = R.drawable.ic_chevron_right_icon),
				contentDescription = "hwwTileImage",
				tint = Color.White,
				modifier = Modifier.align(alignment = Alignment.CenterVertically).size(14.dp)
			)
		}
	}
}

/**
 * For testing/iterating
 */
@Preview(showBackground = true)
@Composable
fun GetHWWCardPreview() {
	GetHWWCard(onClick = {})
}

@Composable
fun SimpleInfoCard(title: String, icon: Painter) {
	// Padding is applied in two steps after background. This gives 24dp on the start side and 16dp
	// top and bottom inside the tinted area, with none on the end side.
	Box(
		Modifier
			.clip(RoundedCornerShape(6.dp))
			// Width is 42% of the screen width taken from the current configuration.
			.width((LocalConfiguration.current.screenWidthDp * 0.42).dp)
			.height(119.dp)
			.background(Color.White.copy(0.07f))
			.padding(start = 24.dp)
			.padding(vertical = 16.dp)
	) {
		Column(Modifier.fillMaxSize()) {
			Text(
				text = title,
				color = Color.White,
				style = MaterialTheme.typography.h1,
				fontSize = 12.sp
			)
			// The weighted spacer keeps the title at the top and the icon at the bottom of the
			// 119dp card, less its vertical padding.
			Spacer(Modifier.weight(1f))
			Image(
				painter = icon,
				contentDescription = "simpleInfoCardImage",
				modifier = Modifier
			)
		}
	}
}

@Preview(showBackground = true)
@Composable
fun SimpleInfoCardPreview() {
	SimpleInfoCard(
		title = stringResource(R.string.vault_tab_silver_upsell_theft_protection),
		icon = painterResource(id = R.drawable.ic_shield_glasses_check)
	)
}
