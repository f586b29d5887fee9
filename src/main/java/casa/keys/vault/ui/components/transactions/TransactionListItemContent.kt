/*
 * Renders one transaction row for a lazy list. The class holds the whole list and the shared click
 * listeners, and each call with an index looks up that row's data and passes it to
 * TransactionItem.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.ui.theme.casaColors

// Content of one row in the transaction list; the first row gets a divider above it
internal class TransactionListItemContent(
    private val transactionList: List<TransactionComposite.TransactionItemData>,
    private val transactionClickListeners: TransactionClickListeners
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within transactionList, or this throws IndexOutOfBoundsException.
        val data = transactionList[index]
        if (index == 0) {
            Divider(
                color = MaterialTheme.casaColors.primaryDividerColor.copy(alpha = 0.1f),
                thickness = 2.dp
            )
        }
        TransactionItem(transactionItemData = data, listeners = transactionClickListeners)
    }
}
