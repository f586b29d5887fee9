/*
 * Renders a vertical, scrollable list of subaccount cards. Each card shows a title, a BTC amount
 * or a deactivated label, an optional alert icon, and a fiat amount. SubaccountSummaryList lays
 * out one SubaccountItem per list entry and passes its click callback through unchanged, so
 * tapping a card reports that subaccount's id to the caller. EmptyState is drawn only when the
 * list has no entries.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.R
import casa.keys.vault.ui.components.icons.AlertIcon
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.numericBody1
import casa.keys.vault.ui.theme.White
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.transactions.SubaccountItemData


/**
 * Main composable for subaccount summary list.
 */
@Composable
fun SubaccountSummaryList(
  subaccountList: List<SubaccountItemData>,
  modifier: Modifier = Modifier,
  subaccountClickListener: (subaccountId: String) -> Unit
) {
  LazyColumn(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(20.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Items are generated by count and looked up by index with no key, so each row is identified
    // by its position rather than by subaccount id.
    items(subaccountList.size) { index ->
      val item = subaccountList[index]

      SubaccountItem(subaccount = item, onClick = subaccountClickListener)
    }
  }

  // EmptyState is emitted next to the LazyColumn rather than in place of it, so where it appears
  // depends on the caller's parent layout.
  if (subaccountList.isEmpty()) {
    EmptyState()
  }
}

@Composable
fun SubaccountItem(
  subaccount: SubaccountItemData,
  onClick: (String) -> Unit
) {
  Box(
    modifier = Modifier
      .wrapContentHeight()
      .fillMaxWidth()
      .padding(horizontal = 20.dp)
      .clip(shape = RoundedCornerShape(9.dp))
      .background(White.copy(alpha = 0.1f))
      .clickable {
        // Only the id is sent to the listener; the caller must resolve any other subaccount data
        // itself.
        onClick(subaccount.id)
      }
  ) {

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Spacer(modifier = Modifier.height(32.dp))
      // A null title falls back to the primary-account string resource.
      Text(
        text = subaccount.title ?: stringResource(id = R.string.primary_account_caps),
        color = MaterialTheme.casaColors.onBackground,
        fontSize = 12.sp,
        style = MaterialTheme.typography.h1
      )

      Spacer(modifier = Modifier.height(12.dp))

      Row(verticalAlignment = Alignment.CenterVertically) {
        // For an inactive subaccount, the deactivated label replaces btcAmt, while the fiat line
        // below is still shown.
        Text(
          text = if (subaccount.subAccountIsActive) {
            subaccount.btcAmt
          } else {
            stringResource(id = R.string.deactivated)
          },
          color = MaterialTheme.casaColors.onBackground,
          fontSize = 24.sp,
          style = MaterialTheme.typography.numericBody1()
        )

        // The icon and its 4dp gap appear only when state is non-null. If getColorForBalanceState
        // returns null, the icon is transparent but still takes up its 12dp.
        subaccount.state?.let {
          Spacer(modifier = Modifier.width(4.dp))
          AlertIcon(
            color = VaultTabViewModel.getColorForBalanceState(subaccount.state) ?: Color.Transparent,
            modifier = Modifier.size(12.dp)
          )
        }
      }

      Spacer(modifier = Modifier.height(12.dp))

      Text(
        text = subaccount.fiatAmt,
        color = MaterialTheme.casaColors.onBackground,
        fontSize = 16.sp,
        style = MaterialTheme.typography.numericBody1()
      )

      Spacer(modifier = Modifier.height(32.dp))
    }
  }
}

@Preview
@Composable
fun SubaccountItemPreview() {
  // The theme wrapper has empty content, so this preview renders nothing.
  CasaTheme {

  }
}
