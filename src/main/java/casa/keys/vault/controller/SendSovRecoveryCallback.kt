/*
 * A dialog callback that passes the user id captured at construction to the controller's
 * sendSovRecovery and ignores the dialog.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal class SendSovRecoveryCallback(
    private val controller: SettingsController,
    private val userId: String
) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        controller.sendSovRecovery(userId)
    }
}
