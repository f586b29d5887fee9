package casa.keys.vault.ui.components

import android.content.Context
import android.text.Html
import android.text.Spanned
import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.ColorResources_androidKt
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.text.font.FontFamilyKt
import androidx.compose.ui.text.font.FontKt
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.theme.ThemeKt
import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import kotlin.jvm.internal.Lambda

/**
 * Body of the Buy tab. Scrollable column on the background color,
 * containing the ACH status pill, the price label, price and percent
 * change, the GraphView, the period selector row, the Buy Bitcoin
 * button and a bottom spacer.
 */
internal class BuyTabContentBody(
    private val internalPadding: PaddingValues,
    private val buyBitcoinViewModel: BuyBitcoinViewModel,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Bit pattern 2 in the low bits means no parameter changed. In that case, if the composer
        // may skip, the previous output is kept and none of the body runs.
        if ((i and 0xb) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2076404371, i, -1, "casa.keys.vault.ui.components.BuyTabContent.<anonymous>.<anonymous> (BuyTabContent.kt:85)")
            }
            val centerHorizontally = Alignment.CenterHorizontally
            // The order matters: verticalScroll wraps the padding, so internalPadding scrolls with
            // the content rather than staying fixed at the edges.
            val modifier = Modifier
                .background(ThemeKt.getCasaColors(MaterialTheme, composer, 8).background)
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(ScrollKt.rememberScrollState(0, composer, 0, 1))
                .padding(internalPadding)
            val model = buyBitcoinViewModel
            // Each start here must be matched by an end below, in reverse order. An unbalanced
            // group corrupts the slot table on the next recomposition.
            composer.startReplaceableGroup(-483455358)
            ComposerKt.sourceInformation(composer, "C(Column)P(2,3,1)77@3913L61,78@3979L133:Column.kt#2w3rfo")
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, centerHorizontally, composer, 48)
            composer.startReplaceableGroup(-1323940314)
            ComposerKt.sourceInformation(composer, "C(Layout)P(!1,2)74@2915L7,75@2970L7,76@3029L7,77@3041L460:Layout.kt#80mrfh")
            val localDensity = CompositionLocalsKt.getLocalDensity() as CompositionLocal<Density>
            ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "C:CompositionLocal.kt#9igjgp")
            // Density, layout direction and view configuration are read here so they can be
            // applied to the column node below.
            val densityValue = composer.consume(localDensity)
            ComposerKt.sourceInformationMarkerEnd(composer)
            val density = densityValue as Density
            val localLayoutDirection = CompositionLocalsKt.getLocalLayoutDirection() as CompositionLocal<LayoutDirection>
            ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "C:CompositionLocal.kt#9igjgp")
            val directionValue = composer.consume(localLayoutDirection)
            ComposerKt.sourceInformationMarkerEnd(composer)
            val direction = directionValue as LayoutDirection
            val localViewConfiguration = CompositionLocalsKt.getLocalViewConfiguration() as CompositionLocal<ViewConfiguration>
            ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "C:CompositionLocal.kt#9igjgp")
            val configurationValue = composer.consume(localViewConfiguration)
            ComposerKt.sourceInformationMarkerEnd(composer)
            val configuration = configurationValue as ViewConfiguration
            val constructor = ComposeUiNode.Companion.constructor
            val function = LayoutKt.materializerOf(modifier)
            // invalidApplier is reached only if the composer's applier is not an Applier.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created. On recomposition the node already
            // at this position is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // Node reuse is suspended while the measure policy and locals are written, then
            // restored before the children are composed.
            composer.disableReusing()
            val nodeComposer = Updater.constructor_impl(composer)
            Updater.set_impl_2(nodeComposer, policy, ComposeUiNode.Companion.setMeasurePolicy)
            Updater.set_impl_2(nodeComposer, density, ComposeUiNode.Companion.setDensity)
            Updater.set_impl_2(nodeComposer, direction, ComposeUiNode.Companion.setLayoutDirection)
            Updater.set_impl_2(nodeComposer, configuration, ComposeUiNode.Companion.setViewConfiguration)
            composer.enableReusing()
            function.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0)
            composer.startReplaceableGroup(2058660585)
            composer.startReplaceableGroup(-1163856341)
            ComposerKt.sourceInformation(composer, "C79@4027L9:Column.kt#2w3rfo")
            val scope = ColumnScopeInstance as ColumnScope
            composer.startReplaceableGroup(-1260972969)
            // The pill needs both the visibility flag and a non-null digest. Either one alone
            // shows nothing.
            if (model.uiState.isAchStatusVisible) {
                val achStatusDigest: ACHStatusDigest? = model.uiState.achStatusDigest
                if (achStatusDigest != null) StatusPill(model.uiState.isAchIconVisible, achStatusDigest, composer, 0)
            }
            composer.endReplaceableGroup()
            // The label always has a fixed 77dp top gap, whether or not the pill is shown.
            val priceLabel = StringResources_androidKt.stringResource(R.string.bitcoin_price_caps, composer, 0)
            val sp: TextUnit = 12.sp
            val h1 = MaterialTheme.getTypography(composer, 8).h1
            val onBackground = ThemeKt.getCasaColors(MaterialTheme, composer, 8).onBackground
            Text(
                text = priceLabel,
                modifier = Modifier.padding(top = Dp(77f)),
                color = onBackground,
                fontSize = sp,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                onTextLayout = null,
                style = h1,
                composer = composer,
                changed = 3120,
                changed1 = 0,
                default = 32752
            )
            // The cast throws if the state holds anything other than a String.
            val value = model.currentPriceText.value as String
            val sp2: TextUnit = 48.sp
            val h4 = MaterialTheme.getTypography(composer, 8).h4
            val onBackground2 = ThemeKt.getCasaColors(MaterialTheme, composer, 8).onBackground
            val modifier4 = Modifier
            // The same 12dp top gap is used above both the price and the percent text.
            val f = 12f
            Text(
                text = value,
                modifier = modifier4.padding(top = Dp(f)),
                color = onBackground2,
                fontSize = sp2,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                onTextLayout = null,
                style = h4,
                composer = composer,
                changed = 3120,
                changed1 = 0,
                default = 32752
            )
            val spanned: Spanned
            val colorId: Int
            if ((model.percentChange.value as Number).toDouble() <= 0.0) {
                spanned = Html.fromHtml("&uarr; " + (model.formattedPercent.value as String) + '%')
                colorId = R.color.light_green
            } else {
                spanned = Html.fromHtml("&darr; " + (model.formattedPercent.value as String) + '%')
                colorId = R.color.colorAccent
            }
            // toString keeps only the plain text, with the arrow entity already decoded to a
            // character. Any span styling is dropped.
            val string = spanned.toString()
            val sp3: TextUnit = 18.sp
            // A monospaced font keeps the digits the same width, so the text does not shift as the
            // value changes.
            val fontFamily = FontFamilyKt.FontFamily(FontKt.Font(R.font.iawriterduospace_regular))
            val percentColor = ColorResources_androidKt.colorResource(colorId, composer, 0)
            Text(
                text = string,
                modifier = Modifier.padding(top = Dp(f)),
                color = percentColor,
                fontSize = sp3,
                fontStyle = null,
                fontWeight = null,
                fontFamily = fontFamily,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                onTextLayout = null,
                style = null,
                composer = composer,
                changed = 3120,
                changed1 = 0,
                default = 65456
            )
            val model1 = model
            // The graph (weight 1) and the button row (weight 0.8) share the column's leftover
            // height in a 1 : 0.8 ratio.
            val modifier2 = with(scope) {
                Modifier.weight(1.0f)
            }
                .fillMaxWidth()
            // The factory runs once, when the view is created. The update runs after that and
            // again on later recompositions.
            AndroidView(
                factory = GraphViewFactory,
                modifier = modifier2,
                update = GraphAnimator(model1),
                composer = composer,
                i = 6,
                i2 = 0
            )
            GraphButtonRow(
                modifier = with(scope) {
                    Modifier
                        .fillMaxWidth()
                        .weight(0.8f)
                }
                    .background(ThemeKt.getCasaColors(MaterialTheme, composer, 8).background)
                    .wrapContentSize(Alignment.Center),
                onPeriodSelected = GraphPeriodSelector(model1),
                composer = composer,
                i = 0
            )
            // The click handler gets the context from LocalContext, so it acts on the context
            // hosting this composition.
            val localContext = AndroidCompositionLocals_androidKt.getLocalContext() as CompositionLocal<Context>
            ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "C:CompositionLocal.kt#9igjgp")
            val contextValue = composer.consume(localContext)
            ComposerKt.sourceInformationMarkerEnd(composer)
            val context = contextValue as Context
            val buttonText = StringResources_androidKt.stringResource(R.string.buy_bitcoin_titlecase, composer, 0)
            // This is the same flag that BuyBitcoinClickAction checks again when the button is
            // clicked.
            val buyBitcoinEnabled = model1.uiState.isBuyBitcoinEnabled
            CasaSolidSurfaceButton(
                text = buttonText,
                modifier = scope.align(
                    Modifier.fillMaxWidth(0.9f),
                    Alignment.CenterHorizontally
                ),
                enabled = buyBitcoinEnabled,
                onClick = BuyBitcoinClickAction(model1, context),
                composer = composer,
                i = 0,
                i2 = 0
            )
            // The fixed 20dp spacer keeps the button clear of the bottom edge when scrolled to the
            // end.
            SpacerKt.Spacer(
                modifier = Modifier.height(Dp(20f)),
                composer = composer,
                i = 6
            )
            // These ends close, in order, the column content group, the two outer content groups,
            // the layout node, the Layout group and the Column group.
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Reached only when nothing changed and skipping is allowed. The groups of the
            // previous composition are kept as they are.
            composer.skipToGroupEnd()
        }
    }
}
