/*
 * Draws one send-shortcut tile in a lazy grid: a 70 by 165 dp pill with one or two bold labels,
 * whose taps go through a debounced action that selects the shortcut at index. The shortcut is
 * read once from viewModel.sendShortcuts and remembered, and both the title and the
 * account-collection flag are derived from it. The title is a string resource picked from the
 * device group and coin type, filled with the number of expected location types and upper-cased.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.data.toCoin
import casa.keys.vault.model.keysetLabelToTitleResWithNumKeys
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel
import java.util.Locale

@Composable
internal fun LazyGridItemScope.SendShortcutItemContent(
    viewModel: WalletSendViewModel,
    index: Int
) {

    // This timestamp is kept per tile across recompositions and starts at -1 before any click. The
    // click action passes it to debounceClicks, which judges each new tap against it.
    val lastClickTimeStamp = remember { mutableStateOf(-1L) }


    // RoundedCornerShape(50) is a percentage, so each corner is half the 70dp height and the tile
    // is a pill. The clip comes before background and clickable, so both are drawn within that
    // shape.
    Box(
        modifier = Modifier
            .height(70.dp)
            .width(165.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colors.secondaryVariant)
            .clickable(
                onClick = SendShortcutDebouncedClickAction(
                    lastClickTimeStamp,
                    viewModel,
                    index
                )
            ),
        contentAlignment = Alignment.TopStart

    ) {
        // align(Alignment.Center) overrides the Box's TopStart alignment for this child, so the
        // labels sit centred in the tile.
        Column(
            Modifier
                .wrapContentHeight()
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This is remembered without keys, so the entry is looked up only when the item first
            // enters composition.
            val model =
                remember { viewModel.sendShortcuts[index] }
            // Whether to show the second label is worked out once from the remembered model.
            val shouldShowAccountCollection =
                remember { viewModel.shouldShowSendShortcutSubaccountTitle(model) }

            CasaBoldText(
                text = remember {
                    // Only the resource id is remembered, because the label, display label and
                    // coin type fully decide it.
                    keysetLabelToTitleResWithNumKeys(
                        model.deviceGroup.label,
                        model.deviceGroup.displayLabel,
                        model.walletAccount.coinType.toCoin
                    )
                }.let {
                    // stringResource is composable, so it has to sit outside the remember block.
                    // For example, a group with 3 expected location types fills the template with
                    // 3, and the result is then upper-cased with the default locale.
                    stringResource(
                        it,
                        remember { model.deviceGroup.expectedLocationTypes.size }
                    ).uppercase(Locale.getDefault())
                },
                fontSize = 12.sp,
                letterSpacing = 0.92.sp
            )
            if (shouldShowAccountCollection) {
                // If the collection or its label is null, the elvis falls back to the primary
                // string, which is resolved on each composition.
                CasaBoldText(
                    text = remember { model.walletAccountCollection?.label }
                        ?: stringResource(id = R.string.primary_titlecase),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
