/*
 * Renders the screen for choosing which addresses a send draws funds from. It reads the keyset
 * title, the per-address balances and the current selection from WalletSendViewModel, and reports
 * every tap back to it. The list starts with an automatic entry, followed by one row per
 * AddressBalanceMemos entry. The automatic entry counts as selected whenever the view model
 * reports no address selected, and tapping it clears the selection. Both row kinds are drawn by
 * AddressListCell, and nothing is listed until the view model's balance list is non-null.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.AddressBalanceMemos
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.FullScreenColumn
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

/**
 * Builds the back bar, the keyset heading and the selectable address list. Selection state lives
 * entirely in the view model, so this composable only reads it and forwards taps.
 */
@Composable
fun SendFromAddressSelectContent(viewModel: WalletSendViewModel) {
    LoadingDialogScreen(viewModel) {
        FullScreenColumn(horizontalPadding = 0.dp) {
            BackNavigationBar(
                titleContent = { },
                onBackPressed = { viewModel.popBackStack() },
            )
            Spacer(modifier = Modifier.height(20.dp))
            CasaBoldText(
                text = getKeysetTitle(
                    stringResource(id = viewModel.keysetName ?: R.string.unknown),
                    viewModel.walletAccountCollectionName
                ),
                fontSize = 20.sp
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Copying the property into a local lets the null check below smart-cast it, which a
            // view model property read directly would not allow.
            val balanceAddressMemos = viewModel.balanceAddressMemos
            if (balanceAddressMemos != null) {
                val lazyScrollState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyScrollState
                ) {
                    // Row 0 is the automatic selection, the rest map to addresses
                    items(balanceAddressMemos.size + 1) {
                        // Each row, including the automatic one, is topped by a divider, so the
                        // list begins with a divider above the first entry.
                        Divider(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp),
                            color = MaterialTheme.colors.secondaryVariant,
                            thickness = 2.dp
                        )
                        // The selection is read per row and only used for address rows. A null
                        // value leaves every address row unselected.
                        val selectedAddresses = viewModel.fromAddresses.value
                        // Index 0 is the extra automatic row, so address rows are offset by one.
                        // With 3 addresses there are 4 rows, and row 3 reads
                        // balanceAddressMemos[2].
                        if (it == 0) {
                            AutoSelectedCell(
                                isSelected = !viewModel.isAnyAddressSelected(),
                                onSelect = { viewModel.clearSelectedAddresses() }
                            )
                        } else {
                            val addressBalance = balanceAddressMemos[it - 1]
                            AddressCell(
                                memos = addressBalance,
                                coin = viewModel.coin,
                                isSelected = selectedAddresses?.contains(addressBalance) ?: false,
                                onSelect = { viewModel.onAddressSelected(addressBalance) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adapts one address entry to the shared cell. The address is the title, and the subtitle is the
 * formatted balance followed by the coin's short code.
 */
@Composable
private fun AddressCell(
    memos: AddressBalanceMemos,
    coin: Coin,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    AddressListCell(
        title = memos.address,
        subtitle = CurrencyFormatter.format(memos.balance, coin) + " " + coin.shortCode,
        memo = memos.memos?.firstOrNull(),
        memoCount = memos.memos?.size ?: 0,
        isSelected = isSelected,
        onSelect = onSelect
    )
}

/**
 * The automatic entry never shows memos. Its selected state and tap action come from the caller.
 */
@Composable
private fun AutoSelectedCell(
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    AddressListCell(
        title = stringResource(id = R.string.automatic),
        subtitle = stringResource(id = R.string.recommended),
        memo = null,
        memoCount = 0,
        isSelected = isSelected,
        onSelect = onSelect
    )
}

/**
 * Shared row layout. memoCount is the total number of memos, and memo is the first one, shown in
 * full-width text cut to one line.
 */
@Composable
private fun AddressListCell(
    title: String,
    subtitle: String,
    memo: String?,
    memoCount: Int,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    // The whole row is clickable, not just the text, and onSelect is the only reaction to a tap
    // here.
    Row(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .clickable { onSelect() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The check mark plus its spacer take 36 + 20 = 56 dp, the same width as the unselected
        // spacer, so titles stay aligned whether or not a row is selected.
        if (isSelected) {
            Image(
                painter = painterResource(id = R.drawable.ic_check_circle_purple),
                contentDescription = "check mark",
                modifier = Modifier.size(36.dp)
            )
            Spacer(modifier = Modifier.width(20.dp))
        } else {
            Spacer(modifier = Modifier.width(56.dp))
        }
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            CasaBoldText(
                text = title,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            CasaBodyText(
                text = subtitle,
                fontSize = 12.sp
            )
            // Both conditions are required: a positive count with a null memo, or a memo with a
            // zero count, shows nothing.
            if (memoCount > 0 && memo != null) {
                Spacer(modifier = Modifier.height(24.dp))
                Box(
                    modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(MaterialTheme.colors.secondary),
                    contentAlignment = Alignment.TopStart
                ) {
                    CasaBoldText(text = memo, modifier = Modifier.padding(horizontal = 12.dp), maxLines = 1)
                }
                // Only show the extra-memo badge when more memos exist beyond the first
                if (memoCount > 1) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .wrapContentHeight()
                            .wrapContentWidth()
                            .clip(RoundedCornerShape(50))
                            .background(MaterialTheme.colors.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge counts memos beyond the first. For example, memoCount 3 gives
                        // "2" through x_more_memos, while memoCount 2 gives the singular
                        // one_more_memo string.
                        val memoString = if (memoCount - 1 > 1) {
                            stringResource(id = R.string.x_more_memos, (memoCount - 1).toString())
                        } else {
                            stringResource(id = R.string.one_more_memo)
                        }
                        CasaBoldText(
                            text = memoString,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = MaterialTheme.colors.onSurface,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // The bottom spacer matches the 24 dp top spacer, so the row stays evenly padded
            // whether or not the memo block is present.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Preview
@Suppress("MaxLineLength")
@Composable
fun AddressCellPreview() {
    CasaTheme {
    }
}
