package casa.keys.vault.ui.components

import android.text.Html
import android.text.Spanned
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.BuyBitcoinViewModel

/**
 * Body of the Buy tab. Scrollable column on the background color,
 * containing the ACH status pill, the price label, price and percent
 * change, the GraphView, the period selector row, the Buy Bitcoin
 * button and a bottom spacer.
 */
@Composable
fun BuyTabScrollableContent(
    internalPadding: PaddingValues,
    buyBitcoinViewModel: BuyBitcoinViewModel,
) {
    val model = buyBitcoinViewModel
    // The order matters: verticalScroll wraps the padding, so internalPadding scrolls with
    // the content rather than staying fixed at the edges.
    Column(
        modifier = Modifier
            .background(MaterialTheme.casaColors.background)
            .fillMaxWidth()
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(internalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The pill needs both the visibility flag and a non-null digest. Either one alone
        // shows nothing.
        if (model.uiState.isAchStatusVisible) {
            val achStatusDigest = model.uiState.achStatusDigest
            if (achStatusDigest != null) StatusPill(model.uiState.isAchIconVisible, achStatusDigest)
        }
        // The label always has a fixed 77dp top gap, whether or not the pill is shown.
        Text(
            text = stringResource(R.string.bitcoin_price_caps),
            modifier = Modifier.padding(top = 77.dp),
            color = MaterialTheme.casaColors.onBackground,
            fontSize = 12.sp,
            style = MaterialTheme.typography.h1
        )
        val value = model.currentPriceText.value
        // The same 12dp top gap is used above both the price and the percent text.
        Text(
            text = value,
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.casaColors.onBackground,
            fontSize = 48.sp,
            style = MaterialTheme.typography.h4
        )
        val spanned: Spanned
        val colorId: Int
        if ((model.percentChange.value as Number).toDouble() <= 0.0) {
            spanned = Html.fromHtml("&uarr; " + model.formattedPercent.value + '%')
            colorId = R.color.light_green
        } else {
            spanned = Html.fromHtml("&darr; " + model.formattedPercent.value + '%')
            colorId = R.color.colorAccent
        }
        // toString keeps only the plain text, with the arrow entity already decoded to a
        // character. Any span styling is dropped.
        // A monospaced font keeps the digits the same width, so the text does not shift as the
        // value changes.
        Text(
            text = spanned.toString(),
            modifier = Modifier.padding(top = 12.dp),
            color = colorResource(colorId),
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.iawriterduospace_regular))
        )
        // The graph (weight 1) and the button row (weight 0.8) share the column's leftover
        // height in a 1 : 0.8 ratio.
        // The factory runs once, when the view is created. The update runs after that and
        // again on later recompositions.
        AndroidView(
            factory = GraphViewFactory,
            modifier = Modifier
                .weight(1.0f)
                .fillMaxWidth(),
            update = GraphAnimator(model)
        )
        GraphButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.8f)
                .background(MaterialTheme.casaColors.background)
                .wrapContentSize(Alignment.Center),
            selectGraphButton = GraphPeriodSelector(model)
        )
        // The click handler gets the context from LocalContext, so it acts on the context
        // hosting this composition.
        val context = LocalContext.current
        // This is the same flag that BuyBitcoinClickAction checks again when the button is
        // clicked.
        CasaSolidSurfaceButton(
            text = stringResource(R.string.buy_bitcoin_titlecase),
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .align(Alignment.CenterHorizontally),
            enabled = model.uiState.isBuyBitcoinEnabled,
            onClick = BuyBitcoinClickAction(model, context)
        )
        // The fixed 20dp spacer keeps the button clear of the bottom edge when scrolled to the
        // end.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
