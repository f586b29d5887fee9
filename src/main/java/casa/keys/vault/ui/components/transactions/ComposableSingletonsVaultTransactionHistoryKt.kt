package casa.keys.vault.ui.components.transactions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$VaultTransactionHistoryKt` {
    /**
     * Each lambda has its own fixed key, which must stay distinct from the others.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1855140145, false,
        @Composable {
            // Passing false and a no-op click renders the button with no action attached.
            ViewAllAssetsButton( false ) {}
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1235659038, false,
        @Composable {
            // The empty click handler means this shows the button only.
            ConsolidateUtxosButton {}
        }
    ) as Function2<Composer, Int, Unit>

    // Empty content.
    @Suppress("UNCHECKED_CAST")
    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1090864609, false,
        @Composable {
        }
    ) as Function2<Composer, Int, Unit>
}
