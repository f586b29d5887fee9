/*
 * Uses one threshold for every swipe, whatever the two anchors are: the card moves to the new
 * anchor once dragged 30% of the distance.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.ThresholdConfig

@OptIn(ExperimentalMaterialApi::class)
object ReviewSwipeThreshold : Function2<Int, Int, ThresholdConfig> {
  override fun invoke(from: Int, to: Int): ThresholdConfig = FractionalThreshold(0.3f)
}
