/*
 * Defines a Compose Shape: a rectangle with rounded bottom corners and a half-circle notch cut
 * upward into the middle of its bottom edge. The path runs clockwise from the top-left origin:
 * along the top, down the right side, across the bottom through both corners and the notch, then
 * it closes up the left side. Both radii are used directly as pixel lengths.
 */
package casa.keys.vault.ui.components.shape

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class RoundedBottomCornersRoundedBottomInsetShape(private val cornerRadius:Float, private val insetRadius:Float): Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // The path is rebuilt on every call, so the outline follows any change in size.
        return Outline.Generic(drawPath(size, cornerRadius, insetRadius))
    }

    private fun drawPath(size: Size, cornerRadius: Float, insetRadius: Float): Path {
        val baseWidth = size.width
        val baseHeight = size.height
        // No moveTo is issued, so the first lineTo starts at the origin, which is the top-left
        // corner.
        return Path().apply {
            reset()
            // draw a box leaving out where a corner would be
            lineTo(baseWidth, 0f)
            lineTo(baseWidth, baseHeight - cornerRadius)

            // bottom right corner
            arcTo(
                rect = Rect(
                    left = baseWidth - cornerRadius,
                    top = baseHeight - cornerRadius,
                    right = baseWidth,
                    bottom = baseHeight
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false
            )
            // The line stops at the notch's right end. With width 300 and insetRadius 35, the
            // notch spans x 115 to 185, and its arc, swept -180 degrees, rises to baseHeight - 35.
            lineTo(baseWidth / 2 + insetRadius, baseHeight)


            // half-circle inset cut into the middle of the bottom edge
            arcTo(
                rect = Rect(
                    left = baseWidth / 2 - insetRadius,
                    top = baseHeight  - insetRadius,
                    right = baseWidth / 2 + insetRadius,
                    bottom = baseHeight + insetRadius
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = -180f,
                forceMoveTo = false
            )

            lineTo(cornerRadius, baseHeight)

            // bottom left corner
            arcTo(
                rect = Rect(
                    left = 0f,
                    top = baseHeight - cornerRadius,
                    right = cornerRadius,
                    bottom = baseHeight
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false
            )

            // top left corner
            lineTo(0f, 0f)
            close()
        }
    }

}
