/*
 * Collects a name and email for registration, checks only the email, and passes both to the
 * password step along with the terms checkbox state. The terms text is built from HTML with
 * clickable links and its underlines stripped.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.CheckBox
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.emailIsValid
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.onClick
import com.google.android.material.textfield.TextInputEditText

/**
 * Client info screen for registration flow
 */
class RegisterInfoActivity: HorizontalTransitionActivity() {

    /**
     * Resolved on first access, so these must not be read before setContentView has run in
     * onCreate.
     */
    private val emailInput: TextInputEditText by lazy { findViewById<TextInputEditText>(R.id.input_email)}
    private val nameInput: TextInputEditText by lazy { findViewById<TextInputEditText>(R.id.input_name)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_info_activity)

        setStatusBarColor(R.color.black)

        setupActionBarArrowOnlyNoTitle()


        findViewById<TextView>(R.id.tv_terms_and_conditions).apply {
            text = Html.fromHtml(getString(R.string.signing_up_terms_and_conditions))
            // Without this movement method, the links parsed from the HTML would not respond to
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
            stripUnderlines(this)
        }


        onClick(casa.keymaster.R.id.btn_primary){

            val email = emailInput.text.toString()
            val name = nameInput.text.toString()

            // Name is never validated, so an empty name still proceeds; only an invalid email
            // shows the error dialog.
            when {
                !emailIsValid(email) -> {
                    val errorMessage = getString(R.string.you_must_enter_email)
                    this.alertDialog("", errorMessage, android.R.string.ok, {}, image = R.drawable.ic_error_thin_icon)
                }
                else -> {
                    // The checkbox is read when the button is pressed, so the value passed matches
                    // its state at that moment.
                    horizStartActivity(RegisterPasswordActivity.intent(this, name, email, findViewById<CheckBox>(R.id.cb_tos).isChecked))
                }
            }



        }

    }

}
