package casa.keys.vault.util

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import casa.keys.sovlogs.SovLog
import casa.keys.vault.DIAMOND_HELP_EMAIL
import casa.keys.vault.HELP_EMAIL
import casa.keys.vault.data.ExportableLog
import casa.keys.vault.model.ExportableSovLog
import casa.keys.vault.model.User
import casa.keys.vault.toolbox.SovLogLoggerFactory
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.slf4j.impl.StaticLoggerBinder

/** Fills the @Inject fields of [injectee] (this context itself by default) from the app's DependencySupplier. */
fun Context.inject(injectee: Any = this) = (applicationContext as DependencySupplier.CanInject).inject(injectee)

/** Runs [action] when the view [id] of this activity is clicked. */
fun Activity.onClick(@IdRes id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

/** Inflates [layoutId] into this group, adds it as the last child and returns the inflated view. */
fun ViewGroup.inflateChild(@LayoutRes layoutId: Int): View =
    LayoutInflater.from(context).inflate(layoutId, this, false).also { addView(it) }

/** Calls [action] on each child view, in order. */
inline fun ViewGroup.forEachChild(action: (View) -> Unit) {
    for (i in 0 until childCount) action(getChildAt(i))
}

/** Hides the soft keyboard that [view] has open. */
fun Activity.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

/** Puts [text] on the clipboard under [label]. */
fun Context.copyToClipboard(text: String, label: String) =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))

/** True when the device has a PIN, pattern or password lock screen. */
fun Context.lockScreenIsSetup(): Boolean = (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

/** The system screen that asks for the device credentials, or null when no lock screen is set up. */
fun Context.getConfirmDeviceCredentialIntent(): Intent? =
    (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).createConfirmDeviceCredentialIntent(null, null)

/** Opens the dialer with [phone] filled in. */
fun Context.openSupportDialer(phone: String) = startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/** A content URI, served by the FileProvider of [authority], for the file at [path]. */
fun Context.getUriForFilePath(authority: String, path: String): Uri = FileProvider.getUriForFile(this, authority, File(path))

/** Opens a mail to support (the Diamond address for Diamond members), with the [subject] string if given. */
fun Context.sendHelpEmail(tier: User.Tier?, @StringRes subject: Int? = null) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(if (tier == User.Tier.Diamond) DIAMOND_HELP_EMAIL else HELP_EMAIL))
    subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, getString(it)) }
    startActivity(Intent.createChooser(intent, null))
}

/** Same as [sendHelpEmail]: the "send email" action of the support links. */
fun Context.onSendEmail(tier: User.Tier?, @StringRes subject: Int? = null) = sendHelpEmail(tier, subject)

/** The intent's extras as "key=value" pairs. */
fun Intent.intentToString(): String = extras?.let { e -> e.keySet().joinToString(", ") { "$it=${e.get(it)}" } } ?: ""

/** The intent's action, data, type, flags and extras, for logs. */
fun Intent.toPrettyString(): String = "Intent(action=$action, data=$data, type=$type, flags=$flags, extras={${intentToString()}})"

/** Runs [block] on the IO dispatcher, outside any screen's lifecycle. */
fun io(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch(block = block)

/** Keeps the first and last 6 characters of a string longer than 13, with an ellipsis between them. */
fun abbreviateStringWithCenterEllipses(str: String): String = if (str.length <= 13) str else "${str.take(6)}…${str.takeLast(6)}"

/** Opens [url] in a browser; the result comes back to onActivityResult under [requestCode]. */
fun Activity.browseWithResult(url: String, requestCode: Int) =
    startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode)

/** Shows the string [msg] in a short snackbar at the bottom of the screen. */
fun Activity.snackBar(@StringRes msg: Int) = Snackbar.make(findViewById<View>(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show()

/** Shows [view], in a scroll view, in a bottom sheet opened in full, and returns the sheet. */
fun Context.showScrollableBottomSheet(view: View): BottomSheetDialog = BottomSheetDialog(this).apply {
    setContentView(ScrollView(context).apply { addView(view) })
    behavior.state = BottomSheetBehavior.STATE_EXPANDED
    show()
}

/** Finishes with RESULT_OK, returning [extras] in the result intent. */
fun Activity.finishWithOK(vararg extras: Pair<String, Any?>) {
    setResult(Activity.RESULT_OK, Intent().putExtras(bundleOf(*extras)))
    finish()
}

/** Finishes with RESULT_CANCELED. */
fun Activity.finishWithCanceled() = finishWith(Activity.RESULT_CANCELED)

/** Finishes with [resultCode]. */
fun Activity.finishWith(resultCode: Int) {
    setResult(resultCode)
    finish()
}

/** The SovLog that the app's loggers write to, or null before the supplier has set it. */
fun getSovLogs(): SovLog? = (StaticLoggerBinder.getSingleton().loggerFactory as? SovLogLoggerFactory)?.sovLog

/** The SovLog as an [ExportableLog], or null when there is none. */
fun getExportableSovLogs(): ExportableLog? = getSovLogs()?.let { ExportableSovLog(it) }

/** Turns file logging off and deletes the log files. */
fun shutdownSovLogs() {
    getSovLogs()?.shutdown()
}
