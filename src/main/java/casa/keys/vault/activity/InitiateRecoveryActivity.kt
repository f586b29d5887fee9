/*
 * Shows a recovery explanation for a tier and, when the user continues, sends a recovery request
 * for a transaction id, then moves to the next step of the recovery flow. Callers build the screen
 * with intent(), which stores the transaction id and tier as extras; the lazy properties read them
 * back on first use. render() fills in the explanation text from app state and wires the continue
 * button to the repository call. The next screen depends on the tier, and onActivityResult uses
 * the request code to pass that screen's outcome back to whoever started this one.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.model.User
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.getTitleCaseStringRes
import casa.keys.vault.util.inject
import casa.keys.vault.util.noNetworkDialog
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.unknownErrorDialog
import casa.keys.vault.util.withAppState
import casa.keys.vault.view.AppButton
import casa.keys.vault.ui.horizStartActivityForResult
import org.jetbrains.anko.internals.AnkoInternals
import java.net.UnknownHostException
import java.text.MessageFormat
import javax.inject.Inject
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_SECURITY_SUCCESS

class InitiateRecoveryActivity : ReduxHorizontalTransitionActivity() {

    @Inject
    lateinit var repository: Repository

    /**
     * Both extras are cast with a non-null "as", so the activity must be started through intent();
     * if an extra is missing, the first read throws.
     */
    val txId: String by lazy {  intent.extras?.get("tx_id") as String}
    val userRecoveryTier: User.Tier by lazy {  intent.extras?.get("tier") as User.Tier }

    companion object {
        /**
         * Packs the two values under the same "tx_id" and "tier" keys that the lazy properties
         * read.
         */
        fun intent(context: Context, txId: String, tier: User.Tier): Intent =
            AnkoInternals.createIntent(context, InitiateRecoveryActivity::class.java, arrayOf(
                "tx_id" to txId,
                "tier" to tier))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.activity_initiate_questions)
        setupForDarkBackgroundWizard()
    }

    override fun render() {
        withAppState {
            // Platinum and Diamond share one explanation string, and every other tier uses the
            // Gold/Silver one.
            val tierExplanationRes = when(userRecoveryTier) {
                User.Tier.Platinum, User.Tier.Diamond -> R.string.security_question_recovery_explanation_platinum_diamond
                else -> R.string.security_question_recovery_explanation_gold_silver
            }

            val recoveryExplanation = resources.getText(tierExplanationRes).toString()

            // Falls back to Gold when the user or their tier is unknown
            val userTier = it.user?.tier?.let { tier -> tier.getTitleCaseStringRes() } ?: R.string.gold_titlecase
            val tierText = resources.getString(userTier)

            // The explanation resource is a MessageFormat pattern, and its placeholder gets the
            // title-case tier name, for example "Gold" when no user is loaded.
            val recoveryExplanationWithTierText = MessageFormat.format(recoveryExplanation, tierText)

            val tvExplanation = findViewById<TextView>(R.id.tv_msg)
            // The formatted string holds HTML markup, so it is parsed into styled text before
            // display.
            tvExplanation.text = Html.fromHtml(recoveryExplanationWithTierText)

            findViewById<AppButton>(R.id.btn_continue).setOnClickListener {

                // A progress dialog stays up until the request succeeds or fails, and both
                // callbacks cancel it first.
                val di = showProgress(this, getString(R.string.updating_ellipse))

                repository.postCasaRecoveryRequest(txId, onSuccess = {
                    di.cancel()
                    when(userRecoveryTier) {
                        // These tiers go to a success screen, and RESULT_OK is set before it
                        // launches.
                        User.Tier.Diamond, User.Tier.Platinum -> {
                            setResult(Activity.RESULT_OK)
                            horizStartActivityForResult(
                                SecurityChallengeSuccessActivity.intent(this, userRecoveryTier),
                                REQUEST_SECURITY_SUCCESS)
                        }
                        else -> {
                            // Other tiers continue to the security challenge, and its result comes
                            // back under REQUEST_CODE_DEFAULT.
                            horizStartActivityForResult(
                                SecurityChallengeActivity.intent(this, it.id),
                                REQUEST_CODE_DEFAULT
                            )
                        }
                    }

                }, onFailure = { error ->
                    di.cancel()
                    if (error is UnknownHostException) {
                        noNetworkDialog()
                    } else {
                        unknownErrorDialog()
                    }
                })
            }
        }
    }

    /**
     * The challenge's own result code is passed through, while a return from the success screen
     * always reports RESULT_OK; both cases close this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            REQUEST_CODE_DEFAULT -> {
                setResult(resultCode)
                finish()
            }
            REQUEST_SECURITY_SUCCESS -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
