/*
 * Signs the user in from an email and password form, using the sign-in and transition logic
 * inherited from LoginBaseActivity. Tapping the primary button stores the trimmed email and the
 * raw password. If app state reports an internet connection, an hCaptcha check runs, and its
 * success listener passes the token on to onSignInClick. Otherwise onSignInClick runs at once
 * without a token. Both transition overrides hide the keyboard before handing off to the base
 * class.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.appState
import casa.keys.vault.util.hideKeyboard
import casa.keys.vault.util.onClick
import com.google.android.material.textfield.TextInputEditText
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

/**
 * Collects the user's email and password and signs in, verifying with hCaptcha when online.
 */
open class LoginActivity : LoginBaseActivity() {
    companion object : LoggerCompanion(LoginActivity::class)
    private val emailInput by lazy { find<TextInputEditText>(R.id.input_email) }
    private val passwordInput by lazy { find<TextInputEditText>(R.id.input_password) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupActionBarArrowOnlyNoTitle()
        setStatusBarColor(R.color.black)

        onClick(R.id.btn_secondary) {
            horizStartActivity(intentFor<ForgotPasswordActivity>())
        }

        // The privacy text is rendered as HTML, and LinkMovementMethod makes its links tappable
        // inside the TextView.
        with(findViewById<TextView>(R.id.tv_hcaptca)) {
            text = Html.fromHtml(getString(R.string.hcaptcha_privacy_policy))
            movementMethod = LinkMovementMethod.getInstance()
            // strip underlines
            stripUnderlines(this)
        }

        // These listeners are registered in onCreate, before any button tap can start a
        // verification. A failure is only logged, so nothing signs in until the user taps again.
        hcapClient.addOnSuccessListener { response ->
            logger.debug("HCAPTCHA SUCCESS")
            // Get the token from the HCaptchaResponse
            onSignInClick(null, response.tokenResult)
        }.addOnFailureListener { e ->
            logger.error(e.toString())
        }.addOnOpenListener {
            logger.debug("HCAPTCHA OPEN")
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            // The email is trimmed to drop stray spaces, but the password is kept exactly as
            // typed, since spaces may be part of it.
            enteredEmail = emailInput.text.toString().trim()
            enteredPassword = passwordInput.text.toString()
            // A null Dispatcher or app state counts as offline, because comparing null with true
            // yields false.
            if (Dispatcher.instance?.let { it.appState }?.internetConnected == true) {
                hcapClient.verifyWithHCaptcha()
            } else {
                onSignInClick()
            }

        }
    }

    override fun transitionToHome() {
        // Hiding the keyboard before the base transition keeps it from lingering over the next
        // screen.
        hideKeyboard(emailInput)
        super.transitionToHome()
    }

    override fun transitionTo2fa() {
        hideKeyboard(emailInput)
        super.transitionTo2fa()
    }
}
