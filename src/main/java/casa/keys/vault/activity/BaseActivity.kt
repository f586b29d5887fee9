/*
 * Base screen behaviour shared by the app's activities: it marks the window secure when a build
 * flag is set, and on each start it injects dependencies, warns about offline mode and may launch
 * the lock screen. One coroutine scope with a supervisor job backs the main and io helpers, and
 * repository and parser work runs inside them. confirmUserCreds chooses between a biometric or
 * device-credential prompt and the caller's callbacks, and a successful prompt clears the stored
 * lock-screen flag that checkShouldShowLockScreen reads. The lock screen's result comes back
 * through onActivityResult, which either removes the overlay view or closes the task.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import casa.keys.vault.BuildConfig
import casa.keys.vault.Parser
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.idempotencyState
import casa.keys.vault.idempotencyTokenKey
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.safeLet
import casa.keys.vault.util.appState
import casa.keys.vault.util.getConfirmDeviceCredentialIntent
import casa.keys.vault.util.inject
import casa.keys.vault.util.lockScreenIsSetup
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.snackbar.Snackbar
import com.jaeger.library.StatusBarUtil
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.SizeConstraint
import id.zelory.compressor.constraint.destination
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_LOCK_SCREEN

@DependencySupplier.HasInjectees
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Repository backing the offline_mode, should_show_lock_screen and enable_lock_screen flags,
     * plus idempotency lookups; onStart reads it only after the inject call.
     */
    @Inject lateinit var baseRepository: Repository

    @Inject lateinit var parser: Parser

    /**
     * As a supervisor job, one failing child coroutine does not cancel the other coroutines
     * launched from coroutineScope.
     */
    val supervisorJob: CompletableJob by lazy { SupervisorJob() }

    /**
     * Defaults to the main thread; io overrides the dispatcher per launch.
     */
    val coroutineScope by lazy { CoroutineScope(Dispatchers.Main + supervisorJob) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        if (BuildConfig.SCREENSHOTS_DISABLED)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    override fun onStart() {
        super.onStart()
        // Runs off the main thread; the offline warning touches views, so it is sent back through
        // main, while the lock-screen check stays on IO.
        io {
            inject(this@BaseActivity)

            // getBoolean is nullable, so only a stored true shows the warning.
            if (baseRepository.getBoolean("offline_mode") == true) main {
                showOfflineModeWarning()
            }

            checkShouldShowLockScreen()
        }
    }

    fun main(block: suspend () -> Unit) {
        coroutineScope.launch { block() }
    }

    fun io(block: suspend () -> Unit) {
        coroutineScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Reified T supplies T::class to the parser; yields null when the extra is absent.
     */
    inline fun <reified T : Any> parseIntentParam(key: String): T? =
        intent.getStringExtra(key)?.let {
            parser.deserialize(it, T::class) as T?
        }

    /**
     * An absent extra is passed as an empty string instead of null, and the result is cast
     * unchecked to List<T>.
     */
    inline fun <reified T : Any> parseIntentParamList(key: String): List<T> =
        parser.deserialize(intent.getStringExtra(key) ?: "", T::class) as List<T>


    fun serializedIntentParam(obj: Any): String = parser.serialize(obj)

    var dialog: DialogInterface? = null

    /**
     * Clearing the reference after cancel makes a second call a no-op.
     */
    open fun closeDialog() {
        dialog?.cancel()
        dialog = null
    }

    /**
     * display a wrapper dialog thing, if necessary.  either it will succeed or fail
     */
    fun confirmUserCreds(
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
        onNoLockSetup: (() -> Unit)? = null,
        title: String = getString(R.string.key_unlock_title),
        subtitle: String = getString(R.string.key_unlock_message),
        description: String = getString(R.string.key_unlock_description)
    ) {

        // With no lock screen the protected action still goes ahead: onNoLockSetup if given,
        // otherwise onSuccess.
        if (lockScreenIsSetup().not()) {
            logger.info("lock screen not setup")
            (onNoLockSetup ?: onSuccess).invoke()
            return
        }
        logger.debug("lock screen is setup")

        val biometricManager = BiometricManager.from(this)
        // Allowing strong and weak biometrics plus device credential lets a PIN, pattern or
        // password satisfy the prompt when no biometric is enrolled.
        val AUTHENTICATION_ATTEMPT_FLAGS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or // biometrics without cryptography
            BiometricManager.Authenticators.DEVICE_CREDENTIAL // any form of authentication method that the system provides (PIN, pattern, etc)

        // Statuses other than the four listed match no branch, so no callback runs for them.
        when (biometricManager.canAuthenticate(AUTHENTICATION_ATTEMPT_FLAGS)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                logger.debug("App can authenticate using biometrics.")

                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setAllowedAuthenticators(AUTHENTICATION_ATTEMPT_FLAGS)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(description)
                    .build()

                instanceOfBiometricPrompt(onFailure, onSuccess).authenticate(promptInfo)
            }

            // A null onFailure means nothing happens here.
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> onFailure?.invoke()

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> onFailure?.invoke()

            // Missing biometric hardware is handled the same way as having no lock screen.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> (onNoLockSetup ?: onSuccess)()
        }
    }

    private fun instanceOfBiometricPrompt(
        onFailure: (() -> Unit)?,
        onSuccess: () -> Unit
    ): BiometricPrompt {

        // The main executor delivers the callbacks on the UI thread, so onSuccess and onFailure
        // may touch views.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    logger.error("onAuthenticationError, CODE:$errorCode STRING:$errString")
                    // BiometricPrompt also reports user cancellation and the negative button here,
                    // so these reach onFailure too.
                    onFailure?.invoke()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Clearing this flag stops checkShouldShowLockScreen from launching the lock
                    // screen on the next onStart.
                    baseRepository.save("should_show_lock_screen", false)
                    logger.debug("Authentication was successful")
                    onSuccess.invoke()
                }

                // This fires for each rejected attempt while the prompt stays open, so onFailure
                // can run several times in one prompt.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    logger.error("Authentication failed for an unknown reason")
                    onFailure?.invoke()
                }
            })
        return biometricPrompt
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when(requestCode){
            // RESULT_OK removes the lock overlay and keeps the screen. Any other result finishes
            // the activity and removes its task. Other request codes go to the superclass.
            REQUEST_LOCK_SCREEN -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // remove the lock screen overlay from its parent, if present
                    findViewById<View>(R.id.vg_lock_screen_overlay)?.let { overlay ->
                        (overlay.parent as? ViewGroup)?.removeView(overlay)
                    }
                }
                else -> finishAndRemoveTask()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    fun setStatusBarColor(colorRes:Int) {
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, colorRes))
    }

    /**
     * The indefinite snackbar stays until its empty action is tapped, since tapping an action
     * dismisses a snackbar.
     */
    open fun showOfflineModeWarning(){
        findViewById<View>(android.R.id.content)?.let{view ->
            val snackbar = Snackbar.make(view, R.string.offline_snackbar_msg, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.hide_caps){}
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white))
            snackbar.view.setBackgroundColor(resources.getColor(R.color.alert_red))
            snackbar.show()
        }
    }

    /**
     * Finishes the activity when the token in the intent already has a non-null stored state.
     */
    fun idempotencyCheck() {
        intent.getStringExtra("idempotency_token")?.let { token ->
            idempotencyState(baseRepository, token)?.let { state ->
                logger.error("idempotency token Token(${idempotencyTokenKey(token)}) was found as $state.  finishing $this.")
                finish()
            }
        }
    }

    /**
     * Writes the compressed image back over photoFile itself, under the given size constraint.
     */
    suspend fun downSizeToFit(photoFile: File, desiredMaxSize: Int) {
        Compressor.compress(this, photoFile) {
            destination(photoFile)
            constraint(SizeConstraint(desiredMaxSize.toLong()))
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(BaseActivity::class.java)
    }


    /**
     * check device lock status, and launch the locks screen based on results, if necessary
     */
    private fun checkShouldShowLockScreen() {
        try {
            // The is check binds tighter than ==, so this is true for every activity except
            // LockScreenActivity, which keeps the lock screen from launching itself.
            val notLockActivity = this is LockScreenActivity == false
            // A flag that was never saved (null) counts as true, so the lock screen is shown by
            // default.
            val shouldShowLockScreen = baseRepository.getBoolean("should_show_lock_screen") != false
            // A missing dispatcher, state or composite gives null, which counts as logged out.
            val appStatus = Dispatcher.instance?.appState?.composite()?.appStatusComposite
            val loggedIn = appStatus?.isLoggedIn() == true
            logger.debug("logged in: $loggedIn")
            if (loggedIn && shouldShowLockScreen && notLockActivity) {
                showLockScreen()
            }

        } catch (ex: Exception) {
            // Any exception is logged and swallowed, so a failed check never shows the lock
            // screen.
            logger.error(ex.message, ex)
        }
    }

    /**
     * relative to where we are in the app, show the main lock screen
     */
    private fun showLockScreen() {

        // As with the other flags, a missing value leaves the lock screen enabled.
        val showLockScreen = baseRepository.getBoolean("enable_lock_screen") != false

        if (showLockScreen) {

                // LockScreenActivity is started only when this confirm-credential intent is
                // non-null; otherwise the debug message is logged.
                val confirmIntent = application.getConfirmDeviceCredentialIntent()?.apply {
                    flags = flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                safeLet(confirmIntent) { intent ->

                    startActivity(
                        LockScreenActivity.intent(this).apply {
                            // SINGLE_TOP reuses a LockScreenActivity already on top instead of
                            // stacking a second one.
                            flags = flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                    )
                    logger.debug("lock screen presented")

                } ?: logger.debug("lock NOT presented. lastActivity=$this, intent=$confirmIntent")


        }
    }

}
