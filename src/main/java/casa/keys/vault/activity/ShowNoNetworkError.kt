/*
 * Singleton dialog callback, passable wherever a (DialogInterface) -> Unit listener fits.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

object ShowNoNetworkError : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }

}
