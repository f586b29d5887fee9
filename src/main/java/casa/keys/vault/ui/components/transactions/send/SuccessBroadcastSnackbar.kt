/*
 * Shows a short success snackbar in the given scaffold, using the activity's coroutine scope and
 * the broadcast success message. SendReviewDisposeEffect passes it to confirmTransaction.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration

import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.util.showSnackbar

class SuccessBroadcastSnackbar(private val scaffoldState: ScaffoldState, private val activity: MainActivity) :
    Function0<Unit> {
  override fun invoke() {
    val coroutineScope = activity.coroutineScope
    // The message is looked up through the activity each time the action runs.
    val stringResource = activity.getString(R.string.success_broadcastmsg)
    scaffoldState.showSnackbar(coroutineScope, stringResource, SnackbarDuration.Short)
  }
}
