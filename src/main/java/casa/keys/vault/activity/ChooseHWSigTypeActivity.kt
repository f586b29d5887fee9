/*
 * Lets the user choose how a hardware key signs a transaction: sign directly through
 * HWSignInfoActivity, or reload the transaction and pick a team member. Both paths start their
 * screen under REQUEST_SIG. onActivityResult closes this screen with OK only when that screen
 * returns OK. The two ids arrive as intent extras set by intent().
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.intentFor

/**
 * For a hardware key that team members can sign with: the user signs with the key or asks a team
 * member for the signature. A finished signature or request closes this screen with OK.
 */
class ChooseHWSigTypeActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(ChooseHWSigTypeActivity::class) {
        /**
         * Builds the launch intent, and its extra keys must match the ones read by deviceGroupId
         * and txId below.
         */
        fun intent(context: Context, deviceGroupId: String, txId: String): Intent =
            context.intentFor<ChooseHWSigTypeActivity>(
                "device_group_id" to deviceGroupId,
                "tx_id" to txId)

        private const val REQUEST_SIG = 1000
    }

    /**
     * Read lazily on first use, and a missing extra makes the cast to String throw.
     */
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    val txId by lazy { intent.extras?.get("tx_id") as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_hw_sig_type)
        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivityForResult(HWSignInfoActivity.intent(this, txId, null), REQUEST_SIG)
        }
        // The team members are picked for the full transaction, loaded again here.
        onClick(R.id.btn_secondary) {
            actionSpinner(UpdateTransactionAction(txId)) { _, action ->
                main {
                    val tx = action.tx
                    // If the action succeeds but tx is null, no screen starts and no error is
                    // shown.
                    if (action.isSuccess && tx != null) {
                        horizStartActivityForResult(PickHWTeamMemberActivity.intent(this, deviceGroupId, tx), REQUEST_SIG)
                    } else if (action.isFailure) {
                        commonActionErrorHandler(action)
                    }
                }
                action.isDone
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SIG) {
            // Any other result, such as a cancel, leaves this screen open so the user can choose
            // again.
            if (resultCode == RESULT_OK) finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Nothing on this screen depends on store state, so render does nothing.
     */
    override fun render() = Unit
}
