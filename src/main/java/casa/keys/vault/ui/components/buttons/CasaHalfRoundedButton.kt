/*
 * Draws the white send and receive buttons, each rounded mainly on its outer side, and routes a
 * tapped in-progress transaction to the signature status screen. SendReceiveRow places a left and
 * a right CasaHalfRoundedButton side by side. navigateToTxDeatils hands the transaction stub to a
 * listener, which answers through a callback. The values it passes back build the intent for
 * TransactionSignaturesStatusActivity.
 */
package casa.keys.vault.ui.components.buttons

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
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
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.horizStartActivity

/**
 * Draws a fixed 165 by 55 dp white button with black centered text, where isLeftButton chooses
 * which side gets the large corners.
 */
@Composable
fun CasaHalfRoundedButton(
    buttonTitle: String,
    isLeftButton: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier is chained after the size, clip, background and click handler, so all
    // of those come before it in the chain.
    Box(
        modifier = Modifier
            .height(55.dp)
            .width(165.dp)
            .clip(
                RoundedCornerShape(
                    topStart = if (isLeftButton) 30.dp else 4.dp,
                    topEnd = if (isLeftButton) 4.dp else 30.dp,
                    bottomEnd = if (isLeftButton) 4.dp else 30.dp,
                    bottomStart = if (isLeftButton) 30.dp else 4.dp
                )
            )
            .background(Color.White)
            .clickable { onClick() }
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // align(Center) overrides the box's TopStart content alignment for the title.
        Text(
            buttonTitle,
            modifier = Modifier
                .align(Alignment.Center),
            color = Color.Black,
            fontSize = 14.sp,
            letterSpacing = 1.75.sp,
            style = MaterialTheme.typography.h1
        )
    }
}

@Preview(
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
fun CasaHalfRoundedButtonPreview() {
    CasaHalfRoundedButton(
        buttonTitle = "SEND",
        isLeftButton = true,
        onClick = {}
    )
}

/**
 * Pairs the send button on the left with the receive button on the right, with titles taken from
 * string resources.
 */
@Composable
fun SendReceiveRow(
    modifier: Modifier = Modifier,
    onSendClick: () -> Unit,
    onReceiveClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .then(modifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        CasaHalfRoundedButton(
            buttonTitle = stringResource(id = R.string.pay_tab_send_caps),
            isLeftButton = true,
            onClick = onSendClick
        )

        // Two 165 dp buttons plus this 6 dp gap make the row 336 dp wide.
        Spacer(modifier = Modifier.width(6.dp))

        CasaHalfRoundedButton(
            buttonTitle = stringResource(id = R.string.pay_tab_receive_caps),
            isLeftButton = false,
            onClick = onReceiveClick
        )
    }
}

/**
 * Nothing happens when rawTx is null, and the screen opens only if the listener invokes the
 * callback it is given.
 */
fun navigateToTxDeatils(
    context: Context,
    inProgressTx: TransactionComposite.TransactionItemData,
    inProgressTxClickListener: (CasaTx.TxStub, receiveCallback: (String, String, Int, String?, String) -> Unit) -> Unit
) {
    inProgressTx.rawTx?.let { tx ->
        inProgressTxClickListener(tx) { coinType: String, txId: String, sigsRequired: Int, id: String?, deviceGroupId: String ->
            context?.getActivity()?.let {
                // The callback's values map in order to the intent parameters, with the Int going
                // to keyPathAccount; if no activity is found from the context, nothing is
                // launched.
                it.horizStartActivity(
                    TransactionSignaturesStatusActivity.intent(
                        it,
                        coinType = coinType,
                        txId = txId,
                        keyPathAccount = sigsRequired,
                        keyId = id,
                        deviceGroupId = deviceGroupId
                    )
                )
            }
        }
    }
}

/**
 * Renders the row on a black background so the white buttons stand out.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
fun SendReceiveRowPreview() {
    SendReceiveRow(onSendClick = {}, onReceiveClick = {})
}
