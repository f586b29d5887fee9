/*
 * Lets a user request a password reset by email, with a help-email fallback. The primary button
 * trims and validates the typed address, then passes a ResetPasswordAction to actionProgress. Its
 * callback opens PasswordResetSentActivity on success and otherwise logs and reports the error,
 * then returns action.isDone.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.emailIsValid
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.ResetPasswordAction
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.sendHelpEmail
import kotlin.text.trim
import org.jetbrains.anko.startActivity

class ForgotPasswordActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(ForgotPasswordActivity::class)

    /// nice lazy thread safe single instantiation accessor for findViewById
    val editText: EditText by lazy {
        findViewById<EditText>(R.id.input_email)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        setStatusBarColor(R.color.black)
        inject()
        setupActionBarArrowOnlyNoTitle()

        onClick(casa.keymaster.R.id.btn_primary) {
            val email = editText.editableText.toString().trim()
            if (!emailIsValid(email)) {
                Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show()
                // An invalid address only shows a toast; no reset action is created or sent.
                return@onClick
            }
            actionProgress(
                action = ResetPasswordAction(enteredEmail = email),
                onUpdate = { _, action ->
                    when (action.state) {
                        is Action.State.Finished.Success -> {
                            startActivity<PasswordResetSentActivity>()
                        }
                        else -> {
                            // Every state other than Success lands here, but e is non-null only
                            // for a Failure, so only a failure's throwable is logged.
                            val e = (action.state as? Action.State.Finished.Failure)?.e
                            e?.let { logger.error(it.message, it) }
                            commonErrorHandler(
                                t = e as? Exception
                            )
                        }
                    }
                    action.isDone
                }
            )
        }

        onClick(R.id.btn_secondary) {
            // Does not read the email field, so help can be requested even when no valid address
            // has been entered.
            sendHelpEmail(null, R.string.casa_login_issue)
        }

    }

    override fun render() {}
}
