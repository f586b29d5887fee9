/*
 * Runs the password step of sign-up. It takes the email, name and marketing choice from the
 * launching intent and checks password strength and confirmation on every keystroke. The continue
 * button starts an hCaptcha check only when the password is strong and both fields match. A
 * captcha success dispatches RegisterAccountAction under a progress dialog. If that succeeds, it
 * logs in with the same password and lets handleDisplayState call the transition overrides below.
 * Failures at each stage become dialogs or network screens. The hCaptcha listeners are registered
 * in onCreate, before any click can call verifyWithHCaptcha.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.Application
import casa.keys.vault.HttpResponse
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.PwChecker
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import casa.keys.vault.ui.OnTextChanged
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.unknownErrorDialog
import casa.keys.vault.util.withIOProgressDialog
import casa.keys.vault.view.AppButton
import com.datadog.android.Datadog
import com.google.android.material.textfield.TextInputEditText
import com.hcaptcha.sdk.HCaptchaTokenResponse
import io.branch.referral.Branch
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

class RegisterPasswordActivity : LoginBaseActivity() {
    /**
     * Read from the extras on first access and cast to a non-null String, so the launching intent
     * has to carry an "email" entry.
     */
    val email: String by lazy {
        intent.extras?.get("email") as String
    }
    val name: String? by lazy {
        intent.extras?.get("name") as String?
    }
    /**
     * Null when the extra is absent. The value goes unchanged into the analytics properties and
     * into LoginAction.
     */
    private val acceptedMarketingEmails: Boolean? by lazy {
        intent.extras?.get("marketing_emails") as Boolean?
    }

    private val passwordInput: TextInputEditText by lazy {
        findViewById<TextInputEditText>(R.id.input_password)
    }
    private val passwordConfirmInput: TextInputEditText by lazy {
        findViewById<TextInputEditText>(R.id.input_password_confirm)
    }
    /**
     * Shown only while passwordsMatch() holds. badConfirmStatus is shown only by pwsDoNotMatch and
     * is hidden again on the next edit of either field.
     */
    private val passwordConfirmStatus: View by lazy {
        findViewById<View>(R.id.v_good_status_confirm)
    }
    private val badConfirmStatus: View by lazy {
        findViewById<View>(R.id.v_bad_status_confirm)
    }

    internal val continueBtn: AppButton by lazy {
        findViewById<AppButton>(casa.keymaster.R.id.btn_continue)
    }
    internal val goodPwStatus: View by lazy {
        findViewById<View>(R.id.v_good_status)
    }
    internal val badPwStatus: View by lazy {
        findViewById<View>(R.id.v_bad_status)
    }

    internal val pwChecker: PwChecker by lazy { PwChecker() }

    /**
     * Installed as the click listener when the password is strong but the confirmation differs.
     * Android's setOnClickListener makes a view clickable again when given a non-null listener, so
     * this toast still shows even though isClickable was set to false just before.
     */
    internal val pwsDoNotMatch: (View) -> Unit = {
        badConfirmStatus.visibility = View.VISIBLE
        Toast.makeText(
            this,
            R.string.passwords_do_not_match,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Starts captcha verification only. The registration itself runs from the success listener
     * registered in onCreate.
     */
    val onClick: (View) -> Unit = {
        hcapClient.verifyWithHCaptcha()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_password)
        inject()
        setupActionBarArrowOnlyNoTitle()
        setStatusBarColor(R.color.black)

        // A captcha failure is only logged, so the button state and the screen stay as they were.
        hcapClient.addOnSuccessListener{ successResp ->
            logger.debug("HCAPTCHA SUCCESS")
            handleHCaptchaSuccess(successResp)
        }.addOnFailureListener {
            logger.error(it.toString())
        }.addOnOpenListener {
            logger.debug("HCAPTCHA OPEN")
        }

        // One watcher serves both fields, so editing either one re-runs the strength check and the
        // match check together.
        val watcher = object: OnTextChanged() {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                handleTextChange()
            }
        }

        passwordInput.addTextChangedListener(watcher)
        passwordConfirmInput.addTextChangedListener(watcher)
    }

    companion object: LoggerCompanion(RegisterPasswordActivity::class) {
        /**
         * The extra keys here must match the ones the lazy properties read back.
         */
        fun intent(context: Context, name: String, email: String, marketingEmails: Boolean): Intent = AnkoInternals.createIntent(
            context, RegisterPasswordActivity::class.java,
            arrayOf("email" to email, "name" to name, "marketing_emails" to marketingEmails)
        )
    }

    /**
     * Runs inside the progress-dialog block of handleHCaptchaSuccess. It logs in right after
     * registration, using the password just registered. A null result, or a failure with no
     * authResp, matches neither branch and shows nothing.
     */
    internal suspend fun handleRegisterSuccess(password: String) {
        JSONObject().apply {
            // org.json's put with a null value removes the key, so when no marketing choice was
            // passed the event carries no opt-in property.
            put("Opted in to email", acceptedMarketingEmails)
        }.run {
            (application as Application).trackMixPanelEvent("Sign Up", this)
            (application as Application).trackBranchEvent("user.created", this)
        }

        val action = dispatcher.dispatchSync(
            LoginAction(
                email,
                password,
                false,
                "4.0.1",
                null,
                acceptedMarketingEmails = acceptedMarketingEmails,
            )
        )

        when {
            action?.isSuccess == true && action is LoginAction -> {
                // Saved before handleDisplayState routes away, so the flag is already there for
                // whatever screen opens next.
                repository.save("is_user_first_login_post_register", true)
                Dispatcher.instance?.appState?.user?.id?.let { userId ->
                    Branch.getInstance().setIdentity(userId)
                }
                Datadog.setUserInfo(appState.user?.id)
                // Routes through the base class, which ends up in the overridden transition hooks
                // at the bottom of this class.
                handleDisplayState(action.state)
            }

            action?.isFailure == true && action is LoginAction -> {
                action.authResp?.let {
                    handleAuthenticationFailure(it)
                }
            }
        }
    }

    /**
     * An empty first password never counts as a match. For example, "abc" and "abc" gives true,
     * while "" and "" gives false.
     */
    internal fun passwordsMatch() = !passwordInput.text.isNullOrEmpty() && passwordInput.text.toString() == passwordConfirmInput.text.toString()

    private fun handleHCaptchaSuccess(hcapResponse: HCaptchaTokenResponse) {
        // Reads the text at the moment the captcha succeeds. If the field changed after the button
        // was enabled, this newer value is the one registered.
        val password = findViewById<TextView>(R.id.input_password).text.toString()

        withIOProgressDialog(R.string.registering_ellipse) {
            val action = RegisterAccountAction(
                name,
                email,
                password,
                hcapResponse.tokenResult
            )
            // Blocks inside the progress-dialog block until the action finishes. The returned
            // action is then told apart by its success or failure flag and its type.
            val finished = dispatcher.dispatchSync(action)
            logger.debug("created user: email=$email, username=$name")
            when {
                finished?.isSuccess == true && finished is RegisterAccountAction -> {
                    handleRegisterSuccess(password)
                }
                finished?.isFailure == true && finished is RegisterAccountAction -> {
                    // Assumes every failed RegisterAccountAction carries a Finished.Failure state
                    // holding the error.
                    val e = (finished.state as Action.State.Finished.Failure).e
                    when (e) {
                        is VaultApiError -> {
                            logger.error(e.safeMessage, e)
                            when (e.responseCode) {
                                400 -> {
                                    // Substring match on the server's error body. A 400 with any
                                    // other wording falls to the generic registration dialog.
                                    if (e.apiErrorResponse.contains("This email is already in use.")) {
                                        main {
                                            alertDialog(
                                                title = R.string.email_address_error,
                                                message = R.string.email_address_error_msg,
                                                positiveButtonText = android.R.string.ok,
                                                onPositiveClick = {},
                                                image = R.drawable.ic_error_thin_icon)
                                        }
                                    } else {
                                        main {
                                            alertDialog(
                                                title = R.string.registration_error,
                                                message = R.string.registration_error_msg,
                                                positiveButtonText = android.R.string.ok,
                                                onPositiveClick = {},
                                                image = R.drawable.ic_error_thin_icon)
                                        }
                                    }
                                }
                                else -> {
                                    main {
                                        alertDialog(
                                            title = R.string.registration_error,
                                            message = R.string.registration_error_msg,
                                            positiveButtonText = android.R.string.ok,
                                            onPositiveClick = {},
                                            image = R.drawable.ic_error_thin_icon
                                        )
                                    }
                                }
                            }
                        }

                        is UnknownHostException -> {
                            // Unknown host means no name resolution, so the no-network screen is
                            // shown instead of a registration error.
                            logger.error(e.safeMessage, e)
                            main {
                                showNoNetwork()
                            }
                        }

                        is SSLHandshakeException -> {
                            // A TLS handshake failure goes to the pinning-failure screen rather
                            // than a dialog.
                            logger.error(e.safeMessage, e)
                            main {
                                showSSLPinningFailureScreen()
                            }
                        }

                        is Exception -> {
                            // Catches every remaining Exception subtype with the same generic
                            // dialog as other failures.
                            logger.error(e.safeMessage, e)
                            main {
                                alertDialog(
                                    title = R.string.registration_error,
                                    message = R.string.registration_error_msg,
                                    positiveButtonText = android.R.string.ok,
                                    onPositiveClick = {},
                                    image = R.drawable.ic_error_thin_icon
                                )
                            }
                        }

                        else -> {
                            // Reached only by a throwable that is not an Exception, or by a null
                            // error, hence the safe call.
                            logger.error(e?.message)
                            main {
                                alertDialog(
                                    title = R.string.registration_error,
                                    message = R.string.registration_error_msg,
                                    positiveButtonText = android.R.string.ok,
                                    onPositiveClick = {},
                                    image = R.drawable.ic_error_thin_icon
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles login failures after a successful registration. A 422 shows the registration dialog;
     * any other code shows the unknown-error dialog.
     */
    private fun handleAuthenticationFailure(errorResp: HttpResponse) {
        when (errorResp.responseCode) {
            422 -> {
                main {
                    alertDialog(
                        title = R.string.registration_error,
                        message = R.string.registration_error_msg,
                        positiveButtonText = android.R.string.ok,
                        onPositiveClick = {},
                        image = R.drawable.ic_error_thin_icon)
                }
            }
            else -> {
                main {
                    unknownErrorDialog()
                }
            }
        }
    }

    private fun handlePasswordConfirmTextChange() {
        passwordConfirmStatus.visibility = when (passwordsMatch()) {
           true -> View.VISIBLE
           false -> View.GONE
        }
        // Cleared on every edit, so the mismatch marker from a rejected click never outlives the
        // text that caused it.
        badConfirmStatus.visibility = View.GONE
    }

    private fun handleTextChange() {
        handlePasswordConfirmTextChange()
        // Taken as a snapshot on the calling thread before the io block starts. The strength
        // checks therefore work on this string, not on a field that may keep changing.
        val pw = passwordInput.text.toString()
        io {
            // isNullOrBlank also treats whitespace-only input as empty, so "   " hides both
            // markers instead of being scored.
            if (pw.isNullOrBlank()) {
                main {
                    badPwStatus.visibility = View.GONE
                    goodPwStatus.visibility = View.GONE
                    continueBtn.isClickable = false
                    continueBtn.setOnClickListener(null)
                    // The Solid fill marks the disabled look, and Gradient marks the enabled one.
                    // requestLayout follows each change so the new fill is drawn.
                    continueBtn.fillType = AppButton.Companion.FillType.Solid.ordinal
                    continueBtn.requestLayout()
                }
                return@io

            } else {
                when {
                    // Both the entropy test and the score test must pass. Failing either one gives
                    // the weak state below.
                    pwChecker.passwordEntropyIsStrong(pw) && pwChecker.passwordScoreIsStrong(pw) -> {
                        main {
                            // a strong password only enables registering once the confirmation matches
                            if (passwordsMatch()) {
                                // With a match, the button gets onClick, which opens the captcha.
                                continueBtn.isClickable = true
                                continueBtn.setOnClickListener(onClick)
                                continueBtn.fillType = AppButton.Companion.FillType.Gradient.ordinal
                                continueBtn.requestLayout()
                            } else {
                                continueBtn.isClickable = false
                                continueBtn.setOnClickListener(pwsDoNotMatch)
                                continueBtn.fillType = AppButton.Companion.FillType.Solid.ordinal
                                continueBtn.requestLayout()
                            }
                            // The good marker reflects strength alone, so it shows even while the
                            // confirmation still differs.
                            goodPwStatus.visibility = View.VISIBLE
                            badPwStatus.visibility = View.GONE
                        }
                    }
                    else -> {
                        main {
                            continueBtn.isClickable = false
                            // A null listener leaves isClickable false, because setOnClickListener
                            // re-enables clicking only for a non-null listener.
                            continueBtn.setOnClickListener(null)
                            continueBtn.fillType = AppButton.Companion.FillType.Solid.ordinal
                            goodPwStatus.visibility = View.GONE
                            badPwStatus.visibility = View.VISIBLE
                            continueBtn.requestLayout()
                        }
                    }

                }

            }
        }
    }

    /**
     * Closes any dialog held in dialog, such as the registration progress one, before showing the
     * generic error.
     */
    override fun showLoginFailure() {
        logger.error("login failure")
        dialog?.dismiss()
        unknownErrorDialog()
    }
    override fun promptContinueOffline() {
        showNoNetwork()
    }
    override fun transitionToHome() {
        // A new account's normal home route goes to the same upsell screen as an unverified email.
        transitionToEmailUnverified()
    }
    override fun transitionTo2fa() {
        // Two-factor after sign-up has no flow on this screen, so it ends in the unknown-error
        // dialog.
        logger.error("not sure what to do for newly created user that has 2fa enabled")
        unknownErrorDialog()
    }
    override fun transitionToHWW2fa(sigId: String) {
        // Hardware two-factor takes the same path. sigId is not used.
        transitionTo2fa()
    }
    override fun transitionToEmailUnverified() {
        dialog?.dismiss()
        // Starts the upsell activity with no extras, after dismissing the dialog so it does not
        // outlive this screen.
        horizStartActivity(AnkoInternals.createIntent(this, RegisterSilverGoldUpsellActivity::class.java, arrayOf())
        )
    }
}
