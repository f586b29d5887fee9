/*
 * Explains how to finish inheritance key setup for the email given in the intent, and starts
 * hardware key connection for the key-shield device group. The close button and back both go
 * through done(), which restarts to the home activity instead of returning to the previous screen.
 * The email is required, because onCreate reads it to fill the body text.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.keyShield
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToHomeActivity
import org.jetbrains.anko.intentFor

class LinkInheritanceKeyInfoActivity : BaseActivity() {

    val email by lazy { intent.extras?.get("email") as String }

    companion object : LoggerCompanion(LinkInheritanceKeyInfoActivity::class) {
        fun intent(context: Context, email: String) =
            context.intentFor<LinkInheritanceKeyInfoActivity>("email" to email)
    }

    val bodyText by lazy { findViewById<TextView>(R.id.tv_body) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_inheritance_key_info)
        inject()

        onClick(R.id.btn_close) {
            done()
        }
        onClick(casa.keymaster.R.id.btn_primary) {
            // If appState, its device groups, the keyShield() result or its id is null, the tap
            // does nothing.
            appState?.deviceGroups?.let { it.keyShield() }?.id?.let { groupId ->
                startActivity(ConnectHWKeyActivity.intent(
                    context = this,
                    deviceGroupId = groupId,
                    locationType = "g",
                    deviceType = "trezor",
                    email = email
                ))
            }
        }

        // The email is put into the string template first, and the result is then parsed as HTML
        // so the template's markup shows as formatting.
        bodyText.text = Html.fromHtml(getString(R.string.to_finish_the_inheritance_key_setup_template, email))
    }

    private fun done() {
        restartToHomeActivity()
    }

    /**
     * super is not called, so back never simply pops this activity; it restarts to home the same
     * way close does.
     */
    override fun onBackPressed() {
        done()
    }
}
