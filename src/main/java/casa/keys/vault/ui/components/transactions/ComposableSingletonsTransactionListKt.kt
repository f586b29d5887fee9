package casa.keys.vault.ui.components.transactions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import casa.keys.vault.ui.components.buttons.CasaButtons

/**
 * Each lambda is built once and then shared, so callers reuse one instance rather than creating a
 * new one each time they compose.
 */
internal object `ComposableSingletons$TransactionListKt` {
    // Invisible button that only reserves space at the end of the list.
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.wrapContentHeight().alpha( 0.0f ).padding( 0.dp, 0.dp, 0.dp, 20.dp ),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty label and no-op click matter only for size. The Box takes the real
            // button's height, alpha 0 hides it, and the 20dp bottom padding adds to it.
            CasaButtons.LargeSolidWhite("") {}
        }
    }
}
