/*
 * Renders one page of an app tour: a full-screen purple gradient holding a Scaffold whose body
 * shows caller-supplied image content above cross-fading headline text, and whose bottom bar shows
 * a step indicator and a button that advances the tour. Step count, current index, last-step check
 * and advancing all come from the AppTourViewModel, so this code keeps no tour state of its own.
 * The button's label is picked by buttonResCarouselStep, and the headline fades through
 * AppTourFadeAnimatedContent whenever the caller passes a different text.
 */
package casa.keys.vault.ui.components.tour

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.R
import casa.keys.vault.ui.components.buttons.CasaOutlinedButton
import casa.keys.vault.ui.components.custom.AnimatedStepper
import casa.keys.vault.ui.components.text.CasaUnicornGradientBoldText
import casa.keys.vault.ui.components.util.VerticalSpacer
import casa.keys.vault.ui.theme.verticalPurpleGradientBrush
import casa.keys.vault.viewmodel.tour.AppTourViewModel

import java.util.Locale

/**
 * Each call draws one tour page; the caller supplies the page's headline and its image composable,
 * while the view model drives the stepper and the button.
 */
@ExperimentalAnimationApi
@Composable
fun TourScreen(
    viewModel: AppTourViewModel,
    text: String,
    imageContent: @Composable() (ColumnScope.() -> Unit)
) {
    // The gradient is on this outer Column, so it fills the whole screen behind the Scaffold.
    Column(
        modifier = Modifier.fillMaxSize().background(verticalPurpleGradientBrush),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Scaffold(
            bottomBar = {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(0.4f),
                    horizontalAlignment = Alignment.Start
                ) {
                    VerticalSpacer(height = 16.dp)

                    // The stepper is told the total from maxSteps() and the position from
                    // carouselIndex, so it moves whenever the view model's index changes.
                    AnimatedStepper(
                        maxSteps = viewModel.maxSteps(),
                        currentStep = viewModel.carouselIndex.value,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )

                    VerticalSpacer(height = 22.dp)

                    // The label is resolved on every composition: if isLastStep() is true it reads
                    // got_it, otherwise continue_caps, and it is upper-cased with the device
                    // locale. Each click goes to goToNextStep().
                    CasaOutlinedButton(
                        text = stringResource(
                            id = buttonResCarouselStep(viewModel.isLastStep())
                        ).uppercase(Locale.getDefault()),
                        modifier = Modifier.fillMaxWidth(0.9f).align(Alignment.CenterHorizontally),
                        enabled = true,
                        onClick = { viewModel.goToNextStep() }
                    )

                    VerticalSpacer(height = 22.dp)
                }
            },
            content = { paddingValues ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .padding(paddingValues)
                        .weight(0.6f)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This spacer and the two below carry equal weight and a 16 dp minimum height,
                    // placed around the image and around the text.
                    Spacer(modifier = Modifier.weight(1f).heightIn(min = 16.dp))

                    imageContent()

                    Spacer(modifier = Modifier.weight(1f).heightIn(min = 16.dp))

                    // The animation is keyed on the text value, so passing a new string fades the
                    // old headline out while the new one fades in.
                    AppTourFadeAnimatedContent(text) { shownText ->
                        CasaUnicornGradientBoldText(
                            text = shownText,
                            fontSize = 28.sp,
                            modifier = Modifier.padding(horizontal = 20.dp),
                            lineHeight = 36.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(modifier = Modifier.weight(1f).heightIn(min = 16.dp))
                }
            }
        )
    }
}

/**
 * The helper is generic over the state type, and content receives the state being shown, so during
 * a transition both the old and the new value are drawn.
 */
@ExperimentalAnimationApi
@Composable
fun <S> AppTourFadeAnimatedContent(
    targetState: S,
    content: @Composable AnimatedVisibilityScope.(S) -> Unit
) {
    // The fade-in and fade-out each take 400 ms and run together. With SizeTransform(clip =
    // false), content is not clipped while the size changes.
    AnimatedContent(
        targetState = targetState,
        transitionSpec = {
            (fadeIn(animationSpec = tween(400)) with fadeOut(animationSpec = tween(400)))
                .using(
                    SizeTransform(clip = false)
                )
        },
        content = content
    )
}

/**
 * This maps the last-step flag to a string resource id. For example, true gives R.string.got_it
 * and false gives R.string.continue_caps.
 */
fun buttonResCarouselStep(isLastStep: Boolean): Int {
    return if (isLastStep) R.string.got_it else R.string.continue_caps
}
