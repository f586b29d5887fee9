/*
 * A click handler that starts QrCaptureActivity with an explicit intent built from the given
 * context. It launches that intent through the given result launcher, so the scan result reaches
 * that launcher's callback.
 */
package casa.keys.vault.ui.components.transactions.send

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import casa.keys.vault.activity.QrCaptureActivity

internal class SendQrScanAction(
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        launcher.launch(Intent(context, QrCaptureActivity::class.java))
    }
}
