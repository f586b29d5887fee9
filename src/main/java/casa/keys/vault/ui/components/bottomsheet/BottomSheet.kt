/*
 * Creates and remembers a bottom-sheet navigator backed by a modal sheet state that starts hidden.
 */
package casa.keys.vault.ui.components.bottomsheet

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.SwipeableDefaults
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.accompanist.navigation.material.BottomSheetNavigator

@Composable
fun rememberBottomSheetNavigator(
    animationSpec: AnimationSpec<Float> = SwipeableDefaults.AnimationSpec,
    skipHalfExpanded: Boolean = false
): BottomSheetNavigator {
    // The sheet state is remembered across recompositions. animationSpec sets its swipe animation,
    // and skipHalfExpanded decides whether the half-expanded stop is used.
    val sheetState = rememberModalBottomSheetState(
        ModalBottomSheetValue.Hidden,
        animationSpec = animationSpec,
        skipHalfExpanded = skipHalfExpanded
    )
    // The remember call is keyed on sheetState, so a new navigator is built only when the state
    // instance changes.
    return remember(sheetState) { BottomSheetNavigator(sheetState) }
}
