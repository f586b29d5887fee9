package casa.keys.vault.activity

import android.content.DialogInterface

/**
 * Dismiss listener that takes no further action when its dialog closes.
 */
internal object NeedsBackupDialogDismiss : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {}
}
