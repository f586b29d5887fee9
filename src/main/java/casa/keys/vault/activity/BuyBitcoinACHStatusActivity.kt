/*
 * Shows the status of the user's ACH bank-account setup: a colored status badge plus one tappable
 * row per pending action item, all rebuilt from the app state's buy-bitcoin composite on every
 * render. onResume asks for a fresh account refresh and records when the user last opened the
 * screen, so later renders pick up new state. Tapping a row reads the stored item back from the
 * view tag and opens the capture screen that matches its fields, or starts Plaid Link from the
 * parent class. A one-time success bottom sheet is guarded by a persisted flag, the local
 * shownAchFinish field and a mutex together.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.displayNameRes
import casa.keys.vault.redux.impl.action.SendWyreRefreshAccountAction
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ACHAccountStatus
import casa.keys.vault.redux.impl.composite.ACHActionItem
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldStatus
import casa.keys.vault.redux.impl.composite.ACHFieldType
import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.redux.impl.composite.lastAccessedAchStatusKey
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.showAchSetupSuccessBottomSheet
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.appState
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToBuyBitcoin
import casa.keys.vault.util.withAppState
import casa.keys.vault.view.AppButton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.joda.time.DateTimeUtils

class BuyBitcoinACHStatusActivity : PlaidLinkActivity() {
    /**
     * Set before the flag dispatch round-trips through state, so later renders on this instance do
     * not reopen the success sheet while the stored flag still reads false.
     */
    private var shownAchFinish: Boolean = false
    private val actionItemContainer by lazy { findViewById<ViewGroup>(R.id.vg_action_item_container) }
    private val btnAccountStatusWhite by lazy { findViewById<AppButton>(R.id.btn_account_status_white) }
    private val btnAccountStatusGreen by lazy { findViewById<AppButton>(R.id.btn_account_status_green) }
    private val btnAccountStatusPink by lazy { findViewById<AppButton>(R.id.btn_account_status_pink) }
    /**
     * Serializes the check-then-set on shownAchFinish, so two render passes queued on main close
     * together cannot both pass the test.
     */
    private val mutex = Mutex()
    /**
     * Render hides all three badges, then shows exactly one.
     */
    private val allAccountStatusViews by lazy {
        listOf(btnAccountStatusWhite, btnAccountStatusPink, btnAccountStatusGreen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_status)

        inject(this)
        setStatusBarColor(R.color.gradient_purple_light)

        // The primary button restarts the buy-bitcoin flow, while close just finishes this screen.
        onClick(casa.keymaster.R.id.btn_primary) { restartToBuyBitcoin() }
        onClick(R.id.btn_close) { finish() }

        val textView = findViewById<TextView>(R.id.tv_info_msg)
        // The string resource holds HTML markup; LinkMovementMethod is what makes its links
        // respond to taps.
        textView.text = Html.fromHtml(getText(R.string.bank_account_setup_info_text).toString())
        textView.movementMethod = LinkMovementMethod.getInstance()

        // The lambda opens the ACH info explanation screen from the link in this text.
        stripUnderlines(textView, R.color.white) {
            startActivity(intentFor<BuyBitcoinACHInfoExplanationActivity>())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from a capture screen triggers a status refresh.
        dispatcher.dispatch(SendWyreRefreshAccountAction())
        // Stores the current epoch millis as a BigDecimal under a per-user key, and is skipped
        // when there is no user id.
        dispatcher.appState?.user?.id?.also {
            dispatcher.dispatch(
                UserDidAction(
                    lastAccessedAchStatusKey(it),
                    DateTimeUtils.currentTimeMillis().toBigDecimal()
                )
            )
        }
    }

    override fun render() {
        withAppState { appState ->
            val achPair = appState.composite()?.buyBitcoinComposite?.achStatus()
            val achDigest = appState.composite()?.buyBitcoinComposite?.achStatusDigest()
            // Runs only when both values are non-null; otherwise nothing is redrawn and the
            // previous views stay on screen.
            safeLet(achPair, achDigest) { (accountStatus, achActionItems), achDigest ->
                main {
                    mutex.withLock {
                        // A missing flag yields null, and null == false is false, so the sheet
                        // only shows once the flag is present and false.
                        if (appState.composite()?.buyBitcoinComposite?.noMoreUserActions() == true
                            && appState.composite()?.flag("shown_ach_finish") == false
                            && !shownAchFinish
                        ) {
                            // The local guard is set first, so any render waiting on the lock sees
                            // it even before the dispatched action reaches state.
                            shownAchFinish = true
                            dispatcher.dispatch(UserDidAction("shown_ach_finish"))
                            showAchSetupSuccessBottomSheet(this@BuyBitcoinACHStatusActivity)
                        }
                    }
                }

                allAccountStatusViews.forEach { it.visibility = View.GONE }
                // Color precedence: Closed or AttentionNeeded gives pink, then DocumentNeeded
                // gives green, otherwise white. Example: a Pending account with a DocumentNeeded
                // digest gets the green badge.
                val currentStatusView = when {
                    accountStatus == ACHAccountStatus.Closed ||
                        achDigest == ACHStatusDigest.AttentionNeeded -> btnAccountStatusPink

                    achDigest == ACHStatusDigest.DocumentNeeded -> btnAccountStatusGreen

                    else -> btnAccountStatusWhite
                }

                // Text checks account status before the digest, so that same Pending plus
                // DocumentNeeded case reads "in review" on a green badge.
                currentStatusView.textResource = when {
                    accountStatus == ACHAccountStatus.Closed -> R.string.rejected_caps
                    accountStatus == ACHAccountStatus.Approved -> R.string.approved_caps
                    accountStatus == ACHAccountStatus.Pending -> R.string.in_review_caps
                    achDigest == ACHStatusDigest.DocumentNeeded -> R.string.document_needed_caps
                    achDigest == ACHStatusDigest.AttentionNeeded -> R.string.attention_needed_caps
                    else -> R.string.in_progress_caps
                }
                currentStatusView.visibility = View.VISIBLE

                // Cleared on each render so repeated renders do not stack duplicate rows.
                actionItemContainer.removeAllViews()

                // A closed account shows only the closed-account panel; return@safeLet skips the
                // action item rows.
                if (accountStatus == ACHAccountStatus.Closed) {
                    actionItemContainer.inflateChild(R.layout.partial_buy_bitcoin_closed_account)
                    return@safeLet
                }

                // One inflated row per action item, in list order.
                achActionItems.forEach { actionItem ->
                    actionItemContainer.inflateChild(
                        R.layout.partial_buy_bitcoin_action_item
                    ).apply {
                        val tvTitle = findViewById<TextView>(casa.keymaster.R.id.tv_title)
                        val ivChevron = findViewById<View>(R.id.iv_chevron)
                        tvTitle.text = getDisplayText(actionItem)

                        val btnCta = findViewById<Button>(R.id.btn_cta)
                        val ctaBtnTextRes = getCtaButtonTextRes(actionItem)
                        // Open and Rejected items get a text button instead of the chevron;
                        // Pending and Approved keep the chevron.
                        if (ctaBtnTextRes != null) {
                            btnCta.visibility = View.VISIBLE
                            btnCta.textResource = ctaBtnTextRes
                            ivChevron.visibility = View.GONE
                        } else {
                            btnCta.visibility = View.GONE
                            ivChevron.visibility = View.VISIBLE
                        }

                        val ivIcon = findViewById<ImageView>(R.id.icon)
                        val icRes = getIconRes(actionItem)
                        if (icRes != null) {
                            ivIcon.visibility = View.VISIBLE
                            ivIcon.imageResource = icRes
                        } else {
                            ivIcon.visibility = View.GONE
                        }

                        val tvSubTitle = findViewById<TextView>(casa.keymaster.R.id.tv_subtitle)
                        // Visible only for a non-null, non-empty note list.
                        tvSubTitle.visibility = if ((actionItem.note?.isNotEmpty() == true)) {
                            View.VISIBLE
                        } else View.GONE
                        tvSubTitle.text = getDisplayNote(actionItem)

                        backgroundResource = getBackGroundRes(actionItem)
                        // The item is kept on the row so the click listener can recover it; a
                        // failed cast does nothing.
                        tag = actionItem
                        setOnClickListener { (it.tag as? ACHActionItem)?.also(::handleActionItem) }
                    }
                }
            }
        }
    }

    /**
     * Check order matters. Any item with more than one field goes to the name screen whatever
     * those fields are. Single-field items are matched in the order below; for example
     * [IndividualGovernmentId] opens document capture with type DOCUMENT.
     */
    private fun handleActionItem(achActionItem: ACHActionItem) {
        when {
            achActionItem.fields.size > 1 ->
                horizStartActivity(intentFor<BuyBitcoinACHNameActivity>())

            achActionItem.fields.any { it == ACHField.IndividualGovernmentId } -> {
                val docInt = BuyBitcoinACHDocumentCaptureActivity
                    .intent(this, ACHFieldType.DOCUMENT, ACHField.IndividualGovernmentId)
                horizStartActivity(docInt)
            }

            // Source of funds is collected through the Plaid Link flow inherited from the parent
            // activity.
            achActionItem.fields.any { it == ACHField.IndividualSourceOfFunds } ->
                startPlaidLink()

            achActionItem.fields.any { it == ACHField.IndividualProofOfAddress } ->
                horizStartActivity(intentFor<BuyBitcoinACHProofAddressActivity>())

            achActionItem.fields.any { it == ACHField.IndividualAchAuthorizationForm } ->
                horizStartActivity(intentFor<BuyBitcoinACHSelfieActivity>())

            else -> logger.warn("doing nothing for $achActionItem")
        }
    }

    /**
     * Returns null for Pending and Approved, which hides the button in render.
     */
    private fun getCtaButtonTextRes(it: ACHActionItem) = when (it.achFieldStatus) {
        ACHFieldStatus.Open -> R.string.add_caret
        ACHFieldStatus.Rejected -> R.string.edit_caret
        else -> null
    }

    /**
     * Open items get no icon, so render hides the image view.
     */
    private fun getIconRes(it: ACHActionItem) = when (it.achFieldStatus) {
        ACHFieldStatus.Rejected -> R.drawable.ic_pink_circle_white_exclamation
        ACHFieldStatus.Pending -> R.drawable.ic_half_moon_whitish
        ACHFieldStatus.Approved -> R.drawable.ic_green_circle_white_check
        else -> null
    }

    /**
     * One field uses that field's display name. Zero or several fields fall back to the generic
     * personal-details label, which is then formatted into the template for the item's status.
     */
    private fun getDisplayText(it: ACHActionItem): String {
        val description = getString(
            if (it.fields.size == 1) {
                it.fields.first().displayNameRes
            } else R.string.personal_details_titlecase
        )

        // Covers all four statuses with no else branch, so adding a status to the enum stops this
        // from compiling until it is handled here.
        val textTemplateRes = when (it.achFieldStatus) {
            ACHFieldStatus.Open -> R.string.empty_template
            ACHFieldStatus.Rejected -> R.string.rejected_template
            ACHFieldStatus.Pending -> R.string.pending_template
            ACHFieldStatus.Approved -> R.string.completed_template
        }
        return getString(textTemplateRes, description)
    }

    /**
     * Finished or in-review rows get the empty border, while Open and Rejected rows get the
     * whitish one.
     */
    private fun getBackGroundRes(it: ACHActionItem) = when (it.achFieldStatus) {
        ACHFieldStatus.Pending, ACHFieldStatus.Approved ->
            R.drawable.bg_empty_border_selector
        else -> R.drawable.bg_whitish_border_selector
    }

    /**
     * A multi-field item with notes shows one generic rejection note instead of its own notes.
     * Otherwise notes are joined with newlines, for example ["a","b"] gives "a\nb", and a null
     * note list gives null.
     */
    private fun getDisplayNote(it: ACHActionItem): String? {
        return (
            if (it.note?.isNotEmpty() == true && it.fields.size > 1)
                getString(R.string.personal_details_rejected_note)
            else it.note?.joinToString(separator = "\n")
            )
    }

    companion object : LoggerCompanion(BuyBitcoinACHStatusActivity::class) {

        /**
         * Builds an intent for this screen with a boolean extra under "show_cancel".
         */
        fun intent(context: Context, showCancel: Boolean): Intent {
            return context.intentFor<BuyBitcoinACHStatusActivity>("show_cancel" to showCancel)
        }
    }
}
