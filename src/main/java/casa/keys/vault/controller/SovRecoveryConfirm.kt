/*
 * Confirm callback that forwards the held userId to the settings view's sendSovRecovery.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal class SovRecoveryConfirm(private val settingsView: SettingsView, private val userId: String) : (DialogInterface) -> Unit {
    override fun invoke(ir: DialogInterface) {
        settingsView.sendSovRecovery(userId)
    }
}
