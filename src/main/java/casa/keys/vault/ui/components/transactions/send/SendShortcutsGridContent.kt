/*
 * Fills a lazy grid with one clickable card per send shortcut held by the view model, each card
 * showing that shortcut's label. The item count and each item are both read from
 * viewModel.sendShortcuts, and each item is looked up by its position. A click runs a
 * SendShortcutClick built from that shortcut and the view model.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import casa.keys.vault.R
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

class SendShortcutsGridContent(private val viewModel: WalletSendViewModel) : Function1<LazyGridScope, Unit> {
  @OptIn(ExperimentalMaterialApi::class)
  override fun invoke(scope: LazyGridScope) {
    // The size is read once per call, and each slot then fetches its shortcut by index.
    scope.items(viewModel.sendShortcuts.size) { index ->
        val shortcut = viewModel.sendShortcuts[index]
        // Built once per shortcut shown in the slot and kept across recompositions while it stays.
        val onClick = remember(shortcut) { SendShortcutClick(shortcut, viewModel) }
        Card(onClick = onClick) {
            // Screen readers hear the localized sendWith prefix, a space, then the label; a label
            // "Savings" gives the prefix followed by " Savings".
            val description = "${stringResource(R.string.accessibility_sendWith)} ${shortcut.label}"
            // The semantics modifier attaches that description to the card's content, and
            // fillMaxSize makes the column cover the whole card.
            Column(Modifier.fillMaxSize().padding(12.dp).semantics { contentDescription = description },
                verticalArrangement = Arrangement.SpaceAround, horizontalAlignment =
                Alignment.CenterHorizontally) {
                // The label uses the theme's onBackground colour.
                Text(shortcut.label, color = MaterialTheme.colors.onBackground)
            }
        }
    }
  }
}
