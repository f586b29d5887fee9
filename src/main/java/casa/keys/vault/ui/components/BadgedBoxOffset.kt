/*
 * Maps any Density to a fixed IntOffset of 8 pixels on x and 0 on y.
 */
package casa.keys.vault.ui.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

object BadgedBoxOffset : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(8, 0)
    }
}
