/*
 * Draws a row of short pill-shaped step indicators in which the pill at currentStep is wide and
 * drawn with the gradient brush, while the others are narrow and flat. When currentStep changes,
 * each pill's width animates over one second. A preview steps through the indicators with a
 * button.
 */
package casa.keys.vault.ui.components.custom

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.theme.horizontalUnicornGradientBrush
import casa.keys.vault.ui.theme.White15

@Composable
fun AnimatedStepper(
    maxSteps: Int,
    currentStep: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each pill has its own width animation, so moving from step 1 to 2 shrinks pill 1 from
        // 28dp to 8dp while pill 2 grows, both at once.
        for (index in 0 until maxSteps) {
            val width by animateDpAsState(
                targetValue = if (index == currentStep) 28.dp else 8.dp,
                animationSpec = tween(durationMillis = 1000)
            )

            // Inactive pills use a gradient with two equal stops, so both branches give a Brush
            // for background.
            val brush = if (index == currentStep) horizontalUnicornGradientBrush
            else Brush.horizontalGradient(colors = listOf(White15, White15))

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .width(width)
                    .background(brush)
                    .height(6.dp)
            )

            // Gaps go only between pills, so four steps give three 4dp gaps.
            if (index != maxSteps - 1) {
                Spacer(modifier = Modifier.width(4.dp))
            }
        }
    }
}

//Preview
@Preview
@Composable
fun PreviewAnimatedStepper() {

    val currentStep = remember { mutableStateOf(1) }
    val maxSteps = 4

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AnimatedStepper(maxSteps = maxSteps, currentStep = currentStep.value)

        Spacer(modifier = Modifier.height(12.dp))

        // DEBUG
        CasaSolidSurfaceButton(text = "Tap me!")
        {
            // The value reaches maxSteps before wrapping to 0, and at 4 no index in 0 to 3
            // matches, so all pills stay narrow.
            if (currentStep.value >= maxSteps) currentStep.value = 0 else currentStep.value++
        }
    }
}
