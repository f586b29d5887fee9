/*
 * Styles the review card's graphics layer with an 8 dp shadow and clips it to a custom shape built
 * from 48 dp and INSET_RADIUS.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

import casa.keys.vault.ui.components.shape.RoundedBottomCornersRoundedBottomInsetShape

object ReviewCardGraphicsLayer : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(scope: GraphicsLayerScope) {
    with(scope) {
      // Each dp value is turned into pixels with the layer's own density.
      shadowElevation = 8.dp.toPx()
      shape = RoundedBottomCornersRoundedBottomInsetShape(48.dp.toPx(), INSET_RADIUS.toPx())
      clip = true
    }
  }
}
