/*
 * Runs the shared login flow for the app's login screens. It checks the entered email, then
 * dispatches a LoginAction that carries the password plus an optional one-time code, captcha token
 * or hardware-wallet signature, and watches that action until it is done. On success,
 * handleDisplayState turns the action's resulting state into one screen change or dialog, such as
 * going home, opening a 2FA screen or warning about the network. Subclasses hold the credentials
 * in enteredEmail and enteredPassword and can override the open hooks to change what each outcome
 * shows. A hardware-wallet 2FA round trip leaves through transitionToHWW2fa and comes back through
 * onActivityResult, which runs the login again with the returned signature.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import casa.keys.vault.AppController
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.emailIsValid
import casa.keys.vault.model.OTPCode
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.HandleInvalid2faCode
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.PromptContinueOffline
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.ShowLoginFailure
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.ShowNoNetwork
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.ShowSSLPinningFailure
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.ShowTooManyRequestsFailure
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionEmailUnverified
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionHWW2fa
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionHome
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionLockdown
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionTo2fa
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionUpgradeRequired
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.hideKeyboard
import casa.keys.vault.util.inject

import com.github.browep.dsdi.DependencySupplier
import com.datadog.android.Datadog
import com.hcaptcha.sdk.HCaptcha

import java.util.Observer

import javax.inject.Inject

import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_2FA_SIG
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_CONFIRM_EMAIL

@DependencySupplier.HasInjectees
abstract class LoginBaseActivity : ReduxHorizontalTransitionActivity() {

    /**
     * These are filled by inject(this) in onCreate. They are lateinit, so reading any of them
     * before that call throws.
     */
    @Inject
    lateinit var safeStore: SafeStore
    @Inject
    lateinit var repository: Repository
    @Inject
    lateinit var appController: AppController
    @Inject
    lateinit var appState: AppState

    /**
     * The subclass must assign both before onSignInClick, transitionTo2fa or the signature retry
     * runs, because reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var enteredEmail: String
    protected lateinit var enteredPassword: String
    /**
     * Built while the activity object is constructed, then set up in onCreate after injection.
     */
    val hcapClient: HCaptcha = HCaptcha.getClient(this)

    /**
     * Any result from the repository other than exactly true gives false.
     */
    private val useLockScreen: Boolean get() = repository.getBoolean("enable_lock_screen") == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before anything reads repository or appController, and that includes
        // useLockScreen.
        inject(this)
        hcapClient.setup("YOUR_HCAPTCHA_SITE_KEY")
    }

    /**
     * Does nothing by default. It is the only display state that handleDisplayState calls without
     * wrapping it in main.
     */
    protected open fun handleInvalidCode() {
        return
    }

    /**
     * The result of the email-confirmation screen returns under REQUEST_CONFIRM_EMAIL, and
     * onActivityResult here passes that request on to the superclass.
     */
    protected open fun transitionToEmailUnverified() {
        horizStartActivityForResult(
                intentFor<EmailConfirmLockoutActivity>(),
                REQUEST_CONFIRM_EMAIL
        )
    }

    /**
     * Hands the entered email and password to the 2FA screen as the extras twofaemail and
     * twofapass.
     */
    protected open fun transitionTo2fa() {
        horizStartActivityForResult(intentFor<TwoFAConfirmationActivity>()
                        .putExtra("twofaemail", enteredEmail)
                        .putExtra("twofapass", enteredPassword), REQUEST_CODE_DEFAULT)
    }

    /**
     * sigId comes from the TransitionHWW2fa state. The polling screen's answer returns under
     * REQUEST_2FA_SIG and is handled in onActivityResult. This call uses plain
     * startActivityForResult instead of the horizontal transition helper.
     */
    protected open fun transitionToHWW2fa(sigId: String){
        val hwwIntent = TwoFAPollingActivity.intent(this, sigId)
        startActivityForResult(hwwIntent, REQUEST_2FA_SIG)
    }

    /**
     * Both button callbacks are empty, so tapping either one triggers nothing further here.
     */
    protected open fun showLoginFailure() {
        BaseActivity.logger.info("login failure")
        alertDialog(R.string.sorry_couldnt_authenticate,
                R.string.unable_to_authenticate,
                R.string.try_again_btn_text,
                {
                },
                R.string.yes_contact_us,
                {
                },
                R.drawable.ic_error_thin_icon)
    }

    /**
     * Both arguments default to null, so a plain call makes a password-only attempt. Any otpCode
     * or hcaptchaToken given is passed into the LoginAction unchanged.
     */
    protected fun onSignInClick(otpCode: OTPCode? = null, hcaptchaToken: String? = null) {
        when {
            // An invalid email stops here with a dialog. No action is dispatched and no spinner is
            // shown.
            !emailIsValid(enteredEmail) -> alertDialog(
                    R.string.invalid_entry,
                    R.string.enter_valid_email,
                    R.string.try_again_btn_text,
                    { },
                    R.string.talk_to_us_btn_text,
                    { },
                    R.drawable.ic_error_thin_icon
            )
            else -> safeLet(enteredEmail, enteredPassword) { e, p ->
                val action = LoginAction(
                    e,
                    p,
                    useLockScreen,
                    signedData = null,
                    otpCode = otpCode,
                    hcaptchaToken = hcaptchaToken
                )
                // progress spinner stays up until the action is done
                val dialog = showProgress(this, getString(R.string.authenticating))
                // Declared before it is assigned so the lambda can refer to itself and remove
                // itself once the action is done.
                lateinit var observer: Observer
                // Runs on every change notification from the action. Only success or failure does
                // any work, and intermediate notifications fall through to the empty branch.
                observer = Observer { _, _ ->
                    when {
                        action.isSuccess -> {
                            // The Branch identity comes from the dispatcher's app state, while
                            // Datadog gets the user id from the injected appState.
                            Dispatcher.instance?.appState?.user?.id?.let { userId ->
                                io.branch.referral.Branch.getInstance().setIdentity(userId)
                            }
                            Datadog.setUserInfo(appState.user?.id)
                            handleDisplayState(action.state)
                        }
                        action.isFailure -> showLoginFailure()
                        else -> {
                        }
                    }
                    // Removing the observer and dismissing the spinner both go through main, and
                    // they happen only once the action reports done.
                    if (action.isDone) {
                        main {
                            action.deleteObserver(observer)
                            dialog.dismiss()
                        }
                    }
                }
                // The observer is attached before dispatch so that no notification from the action
                // is missed.
                action.addObserver(observer)
                dispatcher.dispatchHighPriority(action)
            }
        }
    }

    protected fun showNoNetwork() {
        // Logs the dispatcher's connectivity flag, or an empty string when there is no dispatcher
        // instance.
        BaseActivity.logger.info("no network failure")
        BaseActivity.logger.error(
            "connected state: ",
            Dispatcher.instance?.appState?.internetConnected ?: ""
        )
        alertDialog(
            R.string.could_not_connect,
            R.string.could_not_connect_msg,
            R.string.try_again_btn_text,
            { }, null, null,
            R.drawable.ic_error_thin_icon
        )
    }

    protected open fun promptContinueOffline() {
        BaseActivity.logger.info("prompting for continuing offline")
        // Continue hides the keyboard if the password field exists, saves offline_mode as true and
        // then goes home. Cancel does nothing.
        alertDialog(R.string.looks_like_youre_offline,
            R.string.offline_functionality_explanation,
            R.string.continue_titlecase, {
                this.findViewById<View>(R.id.input_password)?.let { hideKeyboard(it) }
                repository.save("offline_mode", true)
                transitionToHome()
            }, R.string.cancel_camelcase,
            {
            },
            R.drawable.ic_error_thin_icon
        )
    }

    protected fun showSSLPinningFailureScreen() {
        BaseActivity.logger.error("showing ssl pinning failure")
        // Restarting the task makes the maintenance screen the only activity in it, so Back cannot
        // return to login. SINGLE_TOP is added on top of the restart flags.
        val failureIntent = Intent.makeRestartActivityTask(
            Intent(this, MaintenanceActivity::class.java).component
        )
        failureIntent.flags = failureIntent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(failureIntent)
    }

    protected fun showTooManyRequestsFailure() {
        BaseActivity.logger.error("showing too many requests failure")
        alertDialog(
            R.string.too_many_failed_attempts,
            R.string.too_many_failed_attempts_msg,
            android.R.string.ok,
            { },
            null, null,
            R.drawable.ic_error_thin_icon
        )
    }

    /**
     * The lockdown window is shown by the app controller, not by starting an activity here.
     */
    protected fun transitionToLockdown() = appController.showLockdownStatusWindow()

    /**
     * Only a hardware-wallet result with RESULT_OK and a non-null sig_data extra retries the
     * login. Any other request code, result code or missing signature goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            //HWW SIG update
            requestCode == REQUEST_2FA_SIG && resultCode == RESULT_OK &&
                    data?.getStringExtra("sig_data") != null -> {
                    // Uses the same observer flow as onSignInClick, except that the LoginAction
                    // carries the returned signature as signedData with no one-time code, and the
                    // email check is skipped.
                    safeLet(enteredEmail, enteredPassword, useLockScreen) { e, p, t ->
                        val action = LoginAction(
                                e,
                                p,
                                useLockScreen,
                                signedData = data.getStringExtra("sig_data"),
                                otpCode = null
                        )
                        // progress spinner stays up until the action is done
                        val dialog = showProgress(this, getString(R.string.authenticating))
                        lateinit var observer: Observer
                        observer = Observer { _, _ ->
                            when {
                                action.isSuccess -> {
                                    Dispatcher.instance?.appState?.user?.id?.let { userId ->
                                        io.branch.referral.Branch.getInstance().setIdentity(userId)
                                    }
                                    Datadog.setUserInfo(appState.user?.id)
                                    handleDisplayState(action.state)
                                }
                                action.isFailure -> showLoginFailure()
                                else -> {
                                }
                            }
                            if (action.isDone) {
                                main {
                                    action.deleteObserver(observer)
                                    dialog.dismiss()
                                }
                            }
                        }
                        action.addObserver(observer)
                        dispatcher.dispatchHighPriority(action)
                    }
                }
            else ->
                super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * For example, TransitionHWW2fa with twoFaSigId "s1" starts the polling screen with "s1",
     * whose result later arrives in onActivityResult. Any state not listed is ignored.
     */
    protected fun handleDisplayState(nextLoginDisplayState: Action.State) {
        when (nextLoginDisplayState) {
            is TransitionHome -> main { transitionToHome() }
            is TransitionUpgradeRequired -> main { transitionToUpgradeRequired() }
            is TransitionLockdown -> main { transitionToLockdown() }
            is ShowLoginFailure -> main { showLoginFailure() }
            is ShowNoNetwork -> main { showNoNetwork() }
            is ShowSSLPinningFailure -> main { showSSLPinningFailureScreen() }
            is ShowTooManyRequestsFailure -> main { showTooManyRequestsFailure() }
            is PromptContinueOffline -> main { promptContinueOffline() }
            is TransitionTo2fa -> main { transitionTo2fa() }
            is HandleInvalid2faCode -> handleInvalidCode()
            is TransitionHWW2fa -> main { transitionToHWW2fa(nextLoginDisplayState.twoFaSigId) }
            is TransitionEmailUnverified -> main { transitionToEmailUnverified() }
            else -> {}
        }
    }

    /**
     * Restarting the task with MainActivity clears the login screens from the back stack.
     */
    protected open fun transitionToHome() {
        BaseActivity.logger.debug("no API_AUTH_TOKEN found.  going to MainActivity")
        startActivity(Intent.makeRestartActivityTask(
                Intent(this, MainActivity::class.java).component)
        )
    }

    /**
     * Uses the same task restart as transitionToHome, so the upgrade screen becomes the only
     * activity in the task.
     */
    protected fun transitionToUpgradeRequired() {
        startActivity(Intent.makeRestartActivityTask(
            Intent(this, UpgradeRequiredActivity::class.java).component)
        )
    }

    /**
     * Left empty; this class updates the screen from action observers and dialogs instead of from
     * render.
     */
    override fun render() {
    }
}
