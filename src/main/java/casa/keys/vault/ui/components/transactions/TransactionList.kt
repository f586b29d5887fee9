/*
 * Renders a scrollable list of transaction rows in Compose, styling each row from its TxState.
 * TransactionList passes every TransactionItemData to TransactionItem. TransactionItem picks the
 * row's label, badge, status text and tap Intent during composition, and launches that Intent when
 * the row is clicked. A long press on a row that is still gathering signatures goes to
 * deleteTransaction. getInProgressIntent builds the Intent for those rows through a listener
 * callback, and an empty list also composes EmptyState.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.model.sendwyre.TxState
import casa.keys.vault.redux.impl.composite.TransactionComposite.TransactionItemData
import casa.keys.vault.safeLet
import casa.keys.vault.ui.components.CasaBadgedBox
import casa.keys.vault.ui.components.getConfirmedSendReceiveIntent
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.components.util.truncateText
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.theme.casaColors

@Composable
fun TransactionList(
    transactionList: List<TransactionItemData>,
    listeners: TransactionClickListeners? = null,
    modifier: Modifier = Modifier
) {
    // One lazy item is emitted per list entry, so list order is display order; the list is read by
    // index and is not keyed.
    LazyColumn(modifier = modifier) {
        items(count = transactionList.size) { index ->
            TransactionItem(transactionList[index], listeners)
        }
        // This 24dp trailing spacer is added even when the list is empty, so the lazy column never
        // has zero items.
        item {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // EmptyState is emitted next to the LazyColumn rather than in place of it, and this composable
    // adds no container of its own. Where the message lands therefore depends on the caller's
    // layout.
    if (transactionList.isEmpty()) {
        EmptyState()
    }
}

/**
 * Shows a centred message and illustration. It takes no parameters and only reads string and
 * drawable resources.
 */
@Composable
fun EmptyState() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body1,
            fontSize = 18.sp,
            color = Color.White,
            text = stringResource(R.string.transactions_empty)
        )
        Spacer(modifier = Modifier.height(24.dp))
        Image(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            contentDescription = "emptyTransactionsView",
            painter = painterResource(id = R.drawable.ic_empty_transactions),
        )

    }
}

/**
 * Preview with three sample rows and no listeners. getConfirmedSendReceiveIntent is called with
 * null listeners for each row, so taps here depend on what that function returns for null.
 */
@Preview(showBackground = true)
@Composable
fun TransactionListPreview() {
    val data_1 = TransactionItemData(
        dateTime = "Nov 9 - 4:46 PM",
        txState = TxState.ConfirmedSend,
        amount = "-11.350382 BTC",
        memo = "this is my very long memo that should be truncated with ellipses",
        "")
    val data_2 = TransactionItemData(
        dateTime = "Nov 9 - 4:46 PM",
        txState = TxState.ConfirmedReceive,
        amount = "-11.350382 BTC",
        memo = "this is my very long memo that should be truncated with ellipses",
        "")
    val data_3 = TransactionItemData(
        dateTime = "Nov 9 - 4:46 PM",
        txState = TxState.ConfirmedSend,
        amount = "-11.350382 BTC",
        memo = "this is my very long memo that should be truncated with ellipses",
        "")
    val dataSet = listOf(data_1, data_2, data_3)
    TransactionList(transactionList = dataSet, listeners = null)
}

/**
 * Draws one transaction row. A when over txState sets the title, badge colour and visibility,
 * status line and tap Intent for confirmed, pending, gathering-signature and pending-purchase
 * states. Any other state makes the function return before drawing, so that item renders nothing.
 * The tap Intent is resolved while composing, not when the user clicks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
@Preview(showBackground = true)
fun TransactionItem(
    transactionItemData: TransactionItemData,
    listeners: TransactionClickListeners?
) {
    val context = LocalContext.current
    // This stays null for PendingPurchase, and whenever the helper returns null; in those cases a
    // tap on the row does nothing.
    var rowCtaIntent: Intent? = null
    val actionRowText: String
    val actionIconColor: Color
    val actionIconVisibility: Boolean
    // This is null for confirmed sends and receives, which hides the second line under the amount.
    val statusTextText: String?

    when (transactionItemData.txState) {
        is TxState.ConfirmedSend -> {
            actionRowText = stringResource(id = R.string.pay_tab_transactions_sent)
            rowCtaIntent = getConfirmedSendReceiveIntent(
                transactionItemData,
                listeners,
                context
            )
            actionIconColor = Color.White
            actionIconVisibility = false
            statusTextText = null
        }
        is TxState.ConfirmedReceive -> {
            actionRowText = stringResource(id = R.string.pay_tab_transactions_received)
            rowCtaIntent = getConfirmedSendReceiveIntent(
                transactionItemData,
                listeners,
                context
            )
            actionIconColor = Color.White
            actionIconVisibility = false
            statusTextText = null
        }

        is TxState.PendingSend, is TxState.PendingReceive -> {
            actionRowText = stringResource(id = R.string.pay_tab_transactions_pending)
            statusTextText = stringResource(R.string.unconfirmed_titlecase)
            rowCtaIntent = getConfirmedSendReceiveIntent(
                transactionItemData,
                listeners,
                context
            )
            actionIconColor = MaterialTheme.casaColors.tealBadge
            actionIconVisibility = true
        }

        is TxState.GatheringSignatures -> {
            actionRowText = stringResource(id = R.string.pay_tab_transactions_in_progress)
            statusTextText = stringResource(R.string.long_press_to_cancel)
            // Rows that are still gathering signatures use the in-progress Intent instead of the
            // confirmed one. That Intent is only non-null if the listener runs its callback before
            // returning.
            rowCtaIntent = getInProgressIntent(
                transactionItemData,
                listeners,
                context
            )
            actionIconColor = MaterialTheme.casaColors.yellowBadge
            actionIconVisibility = true
        }

        is TxState.PendingPurchase -> {
            // No Intent is assigned for a pending purchase, so the row is shown but cannot be
            // opened.
            actionRowText = stringResource(id = R.string.pay_tab_transactions_pending_purchase)
            statusTextText = stringResource(R.string.unconfirmed_titlecase)
            actionIconColor = MaterialTheme.casaColors.tealBadge
            actionIconVisibility = true
        }

        else -> return
    }

    // The whole row is one click target. onClick needs both an Activity, found from the context,
    // and a non-null Intent; if either is missing the tap is silently ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = MutableInteractionSource(),
                indication = ripple(bounded = true, radius =  250.dp,color = Color.White),
                onLongClick = {
                    // Only transactions still collecting signatures can be cancelled
                    if (transactionItemData.txState is TxState.GatheringSignatures) {
                        // Cancelling only goes through deleteTransaction; other states ignore the
                        // long press, even though the ripple still shows.
                        deleteTransaction(transactionItemData, context)
                    }
                },
                onClick = {
                    context.getActivity()?.let { activity ->
                        rowCtaIntent?.let { activity.horizStartActivity(it) }
                    }
                }
            ),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.wrapContentHeight()) {
            Spacer(modifier = Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Spacer(modifier = Modifier.width(18.dp))
                // The sent arrow is used for ConfirmedSend, PendingSend and GatheringSignatures.
                // Every other state that reaches this point (ConfirmedReceive, PendingReceive,
                // PendingPurchase) gets the received arrow.
                CasaBadgedBox(
                    icon = painterResource(
                        id = when (transactionItemData.txState) {
                            is TxState.ConfirmedSend, is TxState.PendingSend, is TxState.GatheringSignatures ->
                                R.drawable.ic_sent_arrow
                            else -> R.drawable.ic_received_arrow
                        }
                    ),
                    iconTint = Color.White,
                    badgeColor = actionIconColor,
                    isBadgeVisible = actionIconVisibility,
                    iconSize = 32.dp
                )
                Spacer(modifier = Modifier.width(18.dp))
                Column() {
                    Text(
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.h1,
                        color = Color.White,
                        text = actionRowText
                    )
                    Text(
                        fontSize = 13.sp,
                        style = MaterialTheme.typography.body1,
                        color = Color.White.copy(alpha = 0.5f),
                        text = transactionItemData.dateTime
                    )
                }
                // The weighted spacer takes all the free width, which pushes the amount column to
                // the row's end edge.
                Spacer(modifier = Modifier.weight(1f))
                Column() {
                    Text(
                        fontSize = 13.sp,
                        style = MaterialTheme.typography.h4,
                        color = Color.White,
                        text = transactionItemData.amount
                    )

                    // The status line is drawn only when the text is non-null and non-empty, and
                    // it is aligned to the end of the amount column.
                    statusTextText?.let {
                        if (it.isNotEmpty()) {
                            Text(
                                modifier = Modifier.align(Alignment.End),
                                fontSize = 13.sp,
                                style = MaterialTheme.typography.body1,
                                color = Color.White.copy(alpha = 0.5f),
                                text = it
                            )
                        }

                    }

                }
                Spacer(modifier = Modifier.width(18.dp))
            }
            // Only a null memo hides this block; an empty string still draws the bordered box.
            if (transactionItemData.memo != null) {
                Spacer(modifier = Modifier.height(18.dp))
                // The start inset is 80dp (14 + 66), which indents the memo box under the text
                // rather than under the icon.
                Row(
                    modifier = Modifier.padding(start = (14+66).dp, end = 18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .border(
                                2.dp,
                                color = MaterialTheme.casaColors.primaryDividerColor.copy(alpha = 0.10f),
                                RoundedCornerShape(4.dp)
                            )
                            .padding(vertical = 6.dp, horizontal = 12.dp)
                            .fillMaxWidth(),
                    ) {
                        // The memo goes through truncateText with a limit of 24 before it is
                        // shown.
                        Text(
                            fontSize = 16.sp,
                            style = MaterialTheme.typography.body1,
                            color = Color.White,
                            text = truncateText(transactionItemData.memo, 24)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Shown only when numSigsNeeded is set. Zero picks the dedicated zero-signatures
            // string; any other value is formatted into the plural string as text. For example, 2
            // becomes "2", and 1 also uses the plural string.
            if (transactionItemData.numSigsNeeded != null) {
                Row(
                    modifier = Modifier.padding(start = (14 + 56).dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val sigString: String =
                        if (transactionItemData.numSigsNeeded!! == 0) {
                            stringResource(id = R.string.required_sigs_zero)
                        } else {
                            stringResource(
                                id = R.string.required_sigs_multiple,
                                transactionItemData.numSigsNeeded.toString()
                            )
                        }

                    Text(
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.h1,
                        color = MaterialTheme.casaColors.yellowWarning,
                        text = sigString
                    )
                }
            }
            // Bottom padding and a faint divider close every row, so rows stack with a separator
            // between each pair.
            Spacer(modifier = Modifier.height(14.dp))
            Divider(
                thickness = 2.dp,
                color = MaterialTheme.casaColors.primaryDividerColor.copy(alpha = 0.10f)
            )
        }
    }
}

/**
 * Preview of a single confirmed-send row with null listeners.
 */
@Preview(showBackground = true)
@Composable
fun TransactionItemPreview() {
    TransactionItem(
        transactionItemData = TransactionItemData(
            dateTime = "Nov 9 - 4:46 PM",
            txState = TxState.ConfirmedSend,
            amount = "-11.350382 BTC",
            memo = "this is my very long memo that should be truncated with ellipses",
            ""
        ),
        listeners = null
    )
}

/**
 * Returns an Intent for the signature-status screen, or null. It is non-null only if rawTx and the
 * listeners are both present, onClickInProgressTransaction is set, and that handler invokes the
 * given callback before returning. The result is read right after invoke, so a callback run later,
 * for example after async work, is lost.
 */
fun getInProgressIntent(
    transactionItemData: TransactionItemData,
    transactionClickListeners: TransactionClickListeners?,
    context: Context
): Intent? {
    var intent: Intent? = null
    val rawTx = transactionItemData.rawTx
    if (rawTx != null && transactionClickListeners != null) {
        // The callback turns the five values it receives into a
        // TransactionSignaturesStatusActivity Intent. This only happens when the context resolves
        // to an Activity; otherwise intent stays null.
        transactionClickListeners.onClickInProgressTransaction?.invoke(rawTx) { coinType: String, txId: String, sigCount: Int, extra: String?, deviceGroupId: String ->
            context.getActivity()?.let { activity ->
                intent = TransactionSignaturesStatusActivity.intent(
                    activity,
                    coinType,
                    txId,
                    sigCount,
                    extra,
                    deviceGroupId
                )
            }
        }
    }
    return intent
}

/**
 * Called from the row's long-press handler, and only for GatheringSignatures rows. It hands the
 * Activity found from the context, together with the item's rawTx, to safeLet, whose block passes
 * both to DeleteTransactionFunction.
 */
fun deleteTransaction(
    transactionItemData: TransactionItemData,
    context: Context
) {
    safeLet(context.getActivity(), transactionItemData.rawTx) { activity, rawTx ->
        DeleteTransactionFunction(activity, rawTx)
    }
}
