package casa.keys.vault.activity

import android.content.DialogInterface

/**
 * Passing this as a handler gives a dialog action with no side effects.
 */
internal val DeviceStatusActivity.dismissHealthCheckMismatch: (DialogInterface) -> Unit
    get() = {
        // Nothing to do beyond closing the dialog
    }
