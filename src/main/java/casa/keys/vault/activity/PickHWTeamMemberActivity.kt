/*
 * Shows the members of a device group for one transaction and lets the user pick who should sign
 * it. The group id and the transaction, stored as JSON, come from the launching intent. The logic
 * class builds display models on an IO thread, and the adapter is attached to the list on the main
 * thread. The adapter reports selection changes through the Delegate callback, which enables the
 * primary button. Pressing it either opens the signing screen for the current user and passes that
 * screen's result back to this activity's caller, or posts a signature request to another member
 * and finishes with OK.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.adapter.PickHWTeamMemberAdapter
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.PickHWTeamMemberLogic
import casa.keys.vault.model.CasaTx
import casa.keys.vault.postSigRequest
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog

import javax.inject.Inject

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class PickHWTeamMemberActivity : HorizontalTransitionActivity(), PickHWTeamMemberAdapter.Delegate {

    /**
     * Resolved on first use; if the extra is absent the cast to String throws, and intent() in the
     * companion always supplies it.
     */
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    /**
     * Rebuilt from the JSON that intent() writes with JsonParser.serialize; a missing extra makes
     * the let yield null, and the outer cast then throws.
     */
    val transaction by lazy {
        intent.getStringExtra("transaction")?.let {
            parser.deserialize(it, CasaTx.Transaction::class) as CasaTx.Transaction
        } as CasaTx.Transaction
    }

    /**
     * Stays null until the IO block below builds it, so every reader goes through a safe call.
     */
    var adapter: PickHWTeamMemberAdapter? = null

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var pickHWTeamMemberLogic: PickHWTeamMemberLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_hw_team_member)

        setupActionBarArrowOnlyNoTitle()
        // Must run before the IO block reads pickHWTeamMemberLogic and before a click reads
        // appState or repository.
        inject()
        find<TextView>(R.id.tv_toolbar_title).apply {
            textResource = R.string.request_key_signature
            textColorResource = R.color.black
        }

        val recyclerView = find<RecyclerView>(casa.keymaster.R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@PickHWTeamMemberActivity)
        }

        // The models are built off the main thread, and only the RecyclerView assignment is posted
        // back through main, since views are touched on the UI thread.
        withIOProgressDialog {
            val displayModels = pickHWTeamMemberLogic.displayModels(deviceGroupId, transaction)

            adapter = PickHWTeamMemberAdapter(displayModels, this@PickHWTeamMemberActivity)

            main {
                recyclerView.adapter = adapter
            }
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            // With nothing selected this is null and the click does nothing.
            val displayModel = adapter?.selectedDisplayModel
            displayModel?.let {
                // If appState.user is null, the ids cannot match and the request branch runs.
                if (appState.user?.id == displayModel.user.id) { // sign
                    horizStartActivityForResult(HWSignInfoActivity.intent(this,
                            transaction.id, null), REQUEST_SIG_FROM_ACTIVITY_STACK)
                } else { // request
                    withIOProgressDialog(R.string.requesting_ellipse) {
                        try {
                            // On success the dialog names the member's email, and OK finishes with
                            // RESULT_OK; on failure the error is logged and handled on the main
                            // thread, and the screen stays open.
                            repository.postSigRequest(transaction.id, displayModel.user.id)
                            main {
                                alertDialog(title = getString(R.string.request_sent),
                                    message = getString(R.string.requests_sent_msg_template, displayModel.user.email),
                                    positiveButtonText = android.R.string.ok,
                                    onPositiveClick = { finishWithOK() })
                            }
                        } catch (e: Exception) {
                            logger.error(e.safeMessage, e)
                            main {
                                commonErrorHandler(e)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSelectionChanged() {
        // The button is enabled only while the adapter holds a selection.
        find<View>(casa.keymaster.R.id.btn_primary).isEnabled = adapter?.selectedDisplayModel != null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SIG_FROM_ACTIVITY_STACK -> {
                // Passes the signing screen's result code and data through unchanged, so the
                // caller sees the outcome of the sign path directly.
                setResult(resultCode, data)
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object: LoggerCompanion(PickHWTeamMemberActivity::class) {
        /**
         * The transaction travels as a JSON string extra, which the transaction lazy parses back.
         */
        fun intent(context: Context, deviceGroupId: String, transaction: CasaTx.Transaction): Intent =
                context.intentFor<PickHWTeamMemberActivity>(
                        "device_group_id" to deviceGroupId,
                        "transaction" to JsonParser.serialize(transaction))
        private const val REQUEST_SIG_FROM_ACTIVITY_STACK = 1000
    }
}
