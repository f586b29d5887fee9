/*
 * Holds one shared composable that renders the pay tour bottom sheet.
 */
package casa.keys.vault.ui.components.tour

import androidx.compose.runtime.Composable

object ComposableSingletonsPayTourBottomSheetKt {
    /**
     * Both callbacks are empty lambdas, so invoking them has no effect.
     */
    @JvmField
    val lambda_1: @Composable () -> Unit = {
        PayTourBottomSheet(
            navCallback = {},
            dismissCallback = {},
        )
    }
}
