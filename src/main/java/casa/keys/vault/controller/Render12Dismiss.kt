package casa.keys.vault.controller

import android.content.DialogInterface

/**
 * dismiss without doing anything
 */
internal object Render12Dismiss: (DialogInterface) -> Unit {
    /**
     * The dialog argument is ignored; no call is made on it.
     */
    override fun invoke(ir: DialogInterface) {
        // do nothing
    }
}
