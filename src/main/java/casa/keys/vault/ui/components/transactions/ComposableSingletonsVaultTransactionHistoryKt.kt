package casa.keys.vault.ui.components.transactions

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$VaultTransactionHistoryKt` {
    internal val lambda_1: @Composable () -> Unit = {
        // Passing false and a no-op click renders the button with no action attached.
        ViewAllAssetsButton( false ) {}
    }

    internal val lambda_2: @Composable () -> Unit = {
        // The empty click handler means this shows the button only.
        ConsolidateUtxosButton {}
    }

    // Empty content.
    internal val lambda_3: @Composable () -> Unit = {
    }
}
