/*
 * Holds one shared composable that renders the vault tour bottom sheet.
 */
package casa.keys.vault.ui.components.tour

import androidx.compose.runtime.Composable

object ComposableSingletonsVaultTourBottomSheetKt {
    @JvmField
    val lambda_1: @Composable () -> Unit = {
        VaultTourBottomSheet(
            navCallback = {},
            dismissCallback = {},
        )
    }
}
