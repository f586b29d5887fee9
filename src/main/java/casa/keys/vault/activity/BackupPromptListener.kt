/*
 * No-op dialog callback; invoking it has no effect.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

internal object BackupPromptListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
