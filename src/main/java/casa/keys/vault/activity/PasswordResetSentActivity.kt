/*
 * Shows a static screen with nothing to render: Close restarts the task at SplashActivity,
 * clearing the back stack, and the primary button opens a help email for a login issue.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.sendHelpEmail

class PasswordResetSentActivity : ReduxBaseActivity() {
    override fun render() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset_sent)
        setStatusBarColor(R.color.black)
        inject()

        onClick(R.id.btn_close) {
            val intent = Intent.makeRestartActivityTask(Intent(this, SplashActivity::class.java).component)
            startActivity(intent)
        }

        onClick(casa.keymaster.R.id.btn_primary) { sendHelpEmail(null, R.string.casa_login_issue) }
    }
}
