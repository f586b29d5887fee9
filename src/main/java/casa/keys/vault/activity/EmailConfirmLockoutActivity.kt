/*
 * Shows a lockout notice with an empty render, so store updates never change the screen. Sign in
 * again finishes with an OK result, and contact support sends a help email with the signed-in
 * user's tier, which may be null.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.appState
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import casa.keys.vault.util.sendHelpEmail

class EmailConfirmLockoutActivity : ReduxBaseActivity() {

    public override fun render() { }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_email_confirm_lockout)

        onClick(R.id.btn_sign_in_again) {
            finishWithOK()
        }

        onClick(casa.keymaster.R.id.btn_contact_support) {
            sendHelpEmail(appState?.user?.tier)
        }
    }
}
