/*
 * Splash screen that decides where a launch goes: a logged-in user is sent to MainActivity, and
 * anyone else sees sign-in and sign-up buttons. onStart begins a Branch deep-link session, and
 * onNewIntent re-initialises one when forced. The session callback may start MainActivity with
 * link values copied into extras. render() acts only on its first call, guarded by hasRendered.
 * hasBranchLink, set in onStart, is read by both render() and the callback, so it decides which of
 * them starts MainActivity.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.ui.platform.ComposeView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.redux.impl.action.UserAcquiredAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.logScreenMetrics
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withAppState
import com.github.browep.dsdi.DependencySupplier
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.scottyab.rootbeer.RootBeer
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import org.slf4j.LoggerFactory
import javax.inject.Inject

class SplashActivity: ReduxBaseActivity() {

    companion object {
        val logger = LoggerFactory.getLogger(SplashActivity::class.java)
    }

    /**
     * True when the launch intent's data string contains "branch". When true, render() leaves
     * starting MainActivity to the Branch callback.
     */
    private var hasBranchLink = false
    /**
     * Makes render() act only once, so later state updates neither start MainActivity again nor
     * rebuild the layout.
     */
    private var hasRendered = false

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var safeStore: SafeStore

    /**
     * MainActivity is started here when the launching intent carries a "branch_data" extra, or when a
     * logged-in user arrives by a link that render() left to this callback.
     * Values in that extra win over the Branch session params for the same key.
     */
    private val branchReferralInitListener = Branch.BranchReferralInitListener { params: JSONObject?, error: BranchError? ->
        if (error == null) {
            logger.debug("BRANCH SDK", "$params")
            // Reads the activity's current intent, which onNewIntent replaces through setIntent,
            // so a re-initialised session sees the newest extras.
            val intent = this@SplashActivity.intent
            val mainActivityIntent = Intent(this@SplashActivity, MainActivity::class.java)

            intent.getStringExtra("branch_data")?.let { dataString ->
                val branchData = JSONObject(dataString)
                // Extras are copied only when Branch returned params; with null params
                // MainActivity is still started, without link extras.
                params?.let { params ->
                    //Add branch parameters to the main activity intent
                    (branchData.opt("codes") ?: params.opt("codes"))?.let {
                        mainActivityIntent.putExtra("requestAddressCoinType", it as String)
                    }

                    (branchData.opt("post") ?: params.opt("post"))?.let {
                        mainActivityIntent.putExtra("requestAddressRedir", it as String)
                    }
                }
                startMainActivity(mainActivityIntent)
            } ?: withAppState { appState ->
                if (hasBranchLink && appState.composite()?.appStatusComposite?.isLoggedIn() == true) {
                    startMainActivity(mainActivityIntent)
                }
            }
        } else {
            logger.error("BRANCH SDK", error.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (applicationContext as DependencySupplier.CanInject).inject(this)

        //Record root status in Crashlytics once the current message has been handled
        Handler().post{
            FirebaseCrashlytics.getInstance().setCustomKey("is_rooted", RootBeer(this).isRooted)
        }

        setContentView(R.layout.activity_splash_loading)
        findViewById<ComposeView>(R.id.compose_view).setContent {
            CircularProgressIndicator()
        }

    }

    override fun onStart() {
        super.onStart()

        // Recomputed on every start from the current intent; a null intent or null data gives
        // false.
        hasBranchLink = intent?.dataString?.contains("branch") ?: false

        // Starts a Branch session with the launch URI; its result arrives in
        // branchReferralInitListener.
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(intent?.data).init()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent, in onStart and in the callback, see this
        // launch's data and extras.
        setIntent(intent)
        // The session is re-initialised here only when the branch_force_new_session extra is
        // present and true.
        if (intent!= null &&
                intent.hasExtra("branch_force_new_session") &&
                intent.getBooleanExtra("branch_force_new_session", false)) {
            Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit()
        }
    }

    /**
     * Left empty, so the splash screen shows no offline warning.
     */
    override fun showOfflineModeWarning() {

    }

    override fun render() {
        withAppState { appState ->
            if (!hasRendered) {

                hasRendered = true

                if (appState.composite()?.appStatusComposite?.isLoggedIn() == true) {
                    logger.info("user is logged in, going to main activity")

                    // Passes the user and both stored tokens to safeLet for a UserAcquiredAction.
                    // The navigation below runs whatever safeLet does.
                    safeLet(appState.user, safeStore["auth_token"], safeStore["refresh_token"], { user, authToken, refreshToken ->
                        dispatcher.dispatch(UserAcquiredAction(user, authToken, refreshToken))
                    })

                    // With a branch link, the Branch callback starts MainActivity so the link
                    // values reach its extras. Until then this screen stays open showing the
                    // spinner.
                    if (!hasBranchLink) {
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        // Forwards the launch intent's extras, data URI and action so MainActivity
                        // handles the same request.
                        intent.putExtras(getIntent())
                        intent.data = getIntent()?.data
                        intent.action = getIntent()?.action
                        startActivity(intent)

                        // Removes the splash from the back stack so Back from MainActivity doesn't
                        // return here.
                        finish()
                    }

                } else {

                    setContentView(R.layout.activity_splash)
                    logScreenMetrics(this, logger)

                    onClick(R.id.btn_sign_in) {
                        horizStartActivity(Intent(this, LoginActivity::class.java))
                    }

                    onClick(R.id.btn_sign_up) {
                        horizStartActivity(intentFor<RegisterInfoActivity>())
                    }

                    //now clear offline_mode
                    Handler().post{
                        repository.remove("offline_mode")
                    }

                }
            }
        }
    }

    /**
     * Tap count incremented by ControlTapListener. Nothing here resets it, so it keeps growing for
     * the life of this instance.
     */
    internal var controlTapCount: Int  = 0

    /**
     * Finishing right after the start keeps the splash out of the back stack.
     */
    private fun startMainActivity(mainActivityIntent: Intent) {
        startActivity(mainActivityIntent)
        finish()
    }

}
