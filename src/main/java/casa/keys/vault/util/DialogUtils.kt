package casa.keys.vault.util

import android.app.Activity
import androidx.annotation.StringRes
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setDarkStatusBar
import casa.keys.vault.ui.showProgress
import com.google.android.gms.common.api.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the dialog that fits [t]: no network for an unknown host, a timeout or a Google network
 * error; nothing for a Google sign-in the user cancelled (12501); the unknown error otherwise.
 * [onDismiss] runs when its button is tapped.
 */
fun Activity.commonErrorHandler(t: Exception?, onDismiss: () -> Unit = {}) {
    logger.error("commonErrorHandler: ${t?.message}", t)
    when {
        t is UnknownHostException -> noNetworkDialog(onDismiss)
        t is ApiException && t.message?.contains("7") == true -> noNetworkDialog(onDismiss)
        t is SocketTimeoutException -> noNetworkDialog(onDismiss)
        t is ApiException && t.message?.contains("12501:") == true -> Unit
        else -> unknownErrorDialog(onDismiss)
    }
}

/** [commonErrorHandler] for the exception of a failed [action] (none when it did not fail). */
fun Activity.commonActionErrorHandler(action: Action, onDismiss: () -> Unit = {}) =
    commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception, onDismiss)

/** The generic error dialog, with a button to contact support; [onDismiss] runs on OK. */
fun Activity.unknownErrorDialog(onDismiss: () -> Unit = {}) =
    alertDialog(R.string.error_generic_title, R.string.error_generic_msg, R.string.ok, { onDismiss() },
        R.string.contact_casa_support, { openHelpScreen() }, R.drawable.ic_error_thin_icon)

/** The "could not connect" dialog; [onDismiss] runs on OK. */
fun Activity.noNetworkDialog(onDismiss: () -> Unit = {}) =
    alertDialog(R.string.could_not_connect, R.string.could_not_connect_msg, R.string.ok, { onDismiss() },
        null, null, R.drawable.ic_error_thin_icon)

/** Runs [block] on the IO dispatcher while a progress dialog (with the string [msg], if given) is shown. */
fun BaseActivity.withIOProgressDialog(@StringRes msg: Int? = null, block: suspend CoroutineScope.() -> Unit) {
    val progress = showProgress(this, msg?.let { getString(it) })
    coroutineScope.launch(Dispatchers.IO) {
        try {
            block()
        } finally {
            main { progress.dismiss() }
        }
    }
}

/** Styles the status bar for the wizard screens on a dark background. */
fun Activity.setupForDarkBackgroundWizard() = setDarkStatusBar(this)
