/*
 * Shows how far a transaction has got in collecting its signatures, lets the user add or request
 * each missing one, and broadcasts the transaction once it is ready. The screen's arguments come
 * from intent extras. They are read lazily and passed to `logicFactory` to build `logic`. That
 * object calls back into this activity through the `Display` methods: `display` redraws the
 * screen, the `show*` methods raise dialogs, and the `transition*` methods open other screens. Row
 * taps and the continue button send the user's choices back into `logic`. Results from the screens
 * this one opens come back through `onActivityResult`, which hands them to `logic` or
 * `backupAuthenticator`. The transaction is validated once in `onCreate`, and it is refreshed on
 * resume and on swipe-to-refresh.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.res.Resources
import casa.keys.vault.R
import casa.keys.vault.logic.TransactionSignaturesLogic
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.getTransaction
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.data.toCoin
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState
import casa.keys.vault.logic.TransactionSignaturesLogic.BroadcastState
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.ResendHWSigEmailAction
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.ui.splitAddress
import casa.keys.vault.util.displayAccountExpirationBlock
import casa.keys.vault.util.appState
import casa.keys.vault.util.transactionComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.lockScreenIsSetup
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import java.math.BigInteger
import java.util.Observer
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_BACKUP_PROMPT
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT
import casa.keys.vault.REQUEST_KEY_UNLOCK
import casa.keys.vault.REQUEST_MEMO_EDIT
import casa.keys.vault.REQUEST_SECURITY_CHALLENGE

/**
 * Row title for one signer. If `keyDisplayName` is set, it is formatted into `key_template`. If
 * not, the location type picks a fixed string, and any type not listed, including null, falls back
 * to `hardware_device_titlecase`. For example, a null name with type "c" gives
 * `office_device_titlecase`.
 */
fun TransactionSignaturesLogic.DisplayModel.headerText(resources: Resources) : String =
        keyDisplayName?.let { resources.getString(R.string.key_template, it) } ?:
            resources.getString(
                    when(locationType) {
                        "a" -> R.string.mobile_key
                        "b" -> R.string.home_device_titlecase
                        "c" -> R.string.office_device_titlecase
                        "d" -> R.string.safe_device_titlecase
                        "e" -> R.string.casa_recovery_key
                        "g" -> R.string.sixth_key_titlecase
                        else -> R.string.hardware_device_titlecase
                    }
            )

/**
 * Row subtitle. The `when` covers every `SigState`, so adding a state makes this fail to compile
 * until the new state is handled here.
 */
fun TransactionSignaturesLogic.DisplayModel.subHeaderText(context : Context) =
        when(this.sigState) {
            SigState.Done -> context.getString(R.string.signed_titlecase)
            SigState.InProgress -> context.getString(R.string.pending_titlecase)
            SigState.Rejected -> context.getString(R.string.user_validation_failed)
            // Only a missing signature has text that depends on the location type: "a" and "e"
            // each get their own call to action, and every other type gets the hardware-ready
            // text.
            SigState.NotPresent ->
                if (locationType == "a") {
                    context.getString(R.string.tap_to_add_signature)
                } else if (locationType == "e") {
                    context.getString(R.string.tap_to_request_recovery_key)
                } else {
                    context.getString(R.string.get_device_hw_ready)
                }
        }


/**
 * Implements both `Display` interfaces, so `logic` and `backupAuthenticator` drive this screen by
 * calling its overridden methods.
 */
class TransactionSignaturesStatusActivity : ReduxHorizontalTransitionActivity(), TransactionSignaturesLogic.Display, BackupAuthenticator.Display {

    @Inject lateinit var logicFactory: TransactionSignaturesLogic.Factory
    @Inject lateinit var backupAuthenticator: BackupAuthenticator
    @Inject lateinit var appState: AppState
    @Inject lateinit var repository: Repository
    @Inject lateinit var accountExpirationLogic: AccountExpirationLogic

    /**
     * The `tx_id`, `key_path_account`, `coin_type` and `device_group_id` extras must be present. A
     * missing one makes its cast to a non-null type throw the first time the property is read.
     */
    val txId: String by lazy { intent.extras?.get("tx_id") as String }
    /**
     * `key_id` is optional. When it is null, null is passed on to the logic factory.
     */
    val keyId: String? by lazy { intent.extras?.get("key_id") as String? }
    val keyPathAccount: Int by lazy { intent.extras?.get("key_path_account") as Int }
    /**
     * The `!!` means a short code that `Coin.fromShortCode` does not recognise throws here, on
     * first access.
     */
    val coin: Coin by lazy { Coin.fromShortCode(intent.extras?.get("coin_type") as String)!! }
    val deviceGroupId: String by lazy { intent.extras?.get("device_group_id") as String }
    /**
     * The logic is built on first use, so `inject()` must have run before anything touches
     * `logic`, because `logicFactory` is a `lateinit` set by injection.
     */
    val logic: TransactionSignaturesLogic by lazy {
        logicFactory.get(deviceGroupId, txId, coin, keyPathAccount, keyId)
    }

    /**
     * Lazy, so it can only be read after `setContentView` has inflated the layout.
     */
    val refreshLayout: SwipeRefreshLayout by lazy { find<SwipeRefreshLayout>(R.id.vg_swipe_refresh) }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(TransactionSignaturesStatusActivity::class.java)

        /**
         * The extra keys here must match the ones the lazy properties read back. `keyId` may be
         * null.
         */
        fun intent(
            context: Context,
            coinType: String,
            txId: String,
            keyPathAccount: Int,
            keyId: String?,
            deviceGroupId: String
        ): Intent =
            context.intentFor<TransactionSignaturesStatusActivity>(
                "coin_type" to coinType,
                "tx_id" to txId,
                "key_path_account" to keyPathAccount,
                "key_id" to keyId,
                "device_group_id" to deviceGroupId
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the validation block below, because that block is the first
        // to read `logic`.
        inject()
        setContentView(R.layout.activity_transaction_signatures_status)
        setupForDarkBackgroundWizard()

        val vgWrappedContract = this
        // The continue button is always wired, but `display` hides it unless the broadcast state
        // is `Ready`.
        find<Button>(casa.keymaster.R.id.btn_continue).setOnClickListener { broadcast() }
        // The spinner stays up until the first `display` call hides it.
        find<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        // The refresh runs on the IO side and waits for completion, then clears the pull indicator
        // on the main thread.
        refreshLayout.setOnRefreshListener {
            io {
                vgWrappedContract.logic.refresh().await()
                main { vgWrappedContract.refreshLayout.isRefreshing = false }
            }
        }

        // Validation runs off the main thread. A false result shows the generic error, whose
        // cancel button finishes with RESULT_CANCELED. A thrown exception is logged and shows the
        // same error.
        io {
            try {
                when (logic.validateTx(txId)) {
                    true -> logger.info("tx validated")
                    false -> main { showUnknownError() }
                }
            } catch (ex: Exception) {
                logger.error("issue validating", ex)
                main { showUnknownError() }
            }
        }
    }

    /**
     * Finds the coin from the wallet account of the cached transaction. If either lookup fails,
     * `apiCoin` is null and the `else` branch uses `legacyBroadcast`. Only `Ethereum` and
     * `TestEthereum` go through the redux `BroadcastTxAction`.
     */
    private fun broadcast() {
        val tx = Dispatcher.transactionComposite?.transactionById(txId)
        val apiCoin = Dispatcher.instance?.appState?.walletAccountFromId(tx?.walletAccountId ?: "")?.coinType?.toCoin
        when (apiCoin) {
            TestEthereum, Ethereum -> {
                val action = BroadcastTxAction(txId)
                // The holder is created empty, filled after the observer is built, and passed into
                // that observer. This lets the observer reach its own instance later.
                val observer = Ref.ObjectRef<Observer>()
                observer.element = BroadcastSpinnerObserver(
                    showProgress(this, getString(R.string.updating_ellipse)), action, this, 0L, observer, this
                )
                // The observer is attached before the action is dispatched, so it is registered
                // for any update that dispatching causes.
                action.addObserver(observer.element)
                dispatcher.dispatchHighPriority(action)
            }
            else -> legacyBroadcast()
        }
    }

    /**
     * The first call passes confirmed=false. If the fee has gone up or down, the logic throws, and
     * answering yes retries with confirmed=true. Each fee direction gets its own prompt.
     */
    internal fun legacyBroadcast(confirmed: Boolean = false) {
        withIOProgressDialog {
            try {
                // May throw one of the fee exceptions handled below. Every UI reaction is posted
                // back with `main`.
                logic.broadcastTx(confirmed)
                main { showSuccessfulBroadcast() }
            } catch (ex: TransactionSignaturesLogicImpl.FeeHasIncreased) {
                // Builds the prompt object and invokes it at once through its `invoke` operator.
                main { FeeIncreasedPrompt(this@TransactionSignaturesStatusActivity, ex)() }
            } catch (ex: TransactionSignaturesLogicImpl.FeeHasDecreased) {
                main { legacyBroadcastFeeDecreasedDialog(ex) }
            } catch (ex: Exception) {
                // Any other failure is logged and its message shown. The user stays on this screen
                // and can retry.
                logger.error(ex.safeMessage, ex)
                main {
                    alertDialog(getString(R.string.error_generic_title),
                        ex.safeMessage,
                        positiveButtonText = android.R.string.ok,
                        onPositiveClick = { it.dismiss() })
                }
            }
        }
    }

    /**
     * Choosing OK sets `RESULT_OK` and then finishes, so the calling screen receives success only
     * after the user acknowledges it.
     */
    override fun showSuccessfulBroadcast() {
        closeDialog()
        alertDialog(
            R.string.success_titlecase,
            R.string.success_broadcastmsg,
            android.R.string.ok,
            {
                setResult(RESULT_OK)
                finish()
            }
        )
    }

    /**
     * Only logs the failure; no dialog is shown.
     */
    override fun authFailure(ex: Exception) {
        logger.error(ex?.safeMessage, ex)
    }

    /**
     * Runs after backup sign-in. It loads the transaction, takes the wallet account's key whose
     * location type is "a", and asks the syncer to restore it for this device group. If no such
     * key exists, the `let` block is skipped.
     */
    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        withIOProgressDialog {
            try {
                val tx = repository.getTransaction(txId)
                val walletAccount = tx.walletAccount
                val keyId: String? = walletAccount?.keys?.find { it.locationType == "a" }?.deviceId
                keyId?.let {
                    // `restoreKey` reports failure as `false`, which leads to the generic error;
                    // an exception leads to the same error through the catch.
                    val success: Boolean = backupSyncer.restoreKey(deviceGroupId, it)
                    main {
                        closeDialog()
                        if (!success) showUnknownError()
                    }
                }
            } catch (ex: Exception) {
                logger.error(ex.safeMessage, ex)
                main {
                    closeDialog()
                    showUnknownError()
                }
            }
        }
    }

    /**
     * If the transaction is not cached yet, a progress dialog covers a full refresh and the method
     * returns early. Otherwise the logic is first refreshed with the cached copy and then asked to
     * refresh again.
     */
    override fun onResume() {
        super.onResume()
        val tx = Dispatcher.transactionComposite?.transactionById(txId) ?: run {
            val vgWrappedContract = this
            val pd = showProgress(this, getString(R.string.updating_ellipse))
            io {
                vgWrappedContract.logic.refresh().await()
                main { pd.dismiss() }
            }
            return
        }
        logic.refresh(tx)
        logic.refresh() ?: return
    }

    override fun transitionHWSig(txId: String, signingUserId: String?) {
        horizStartActivity(
            HWSignInfoActivity.intent(
                this,
                txId,
                signingUserId
            )
        )
    }

    /**
     * Updates the transaction under a spinner before choosing a signing type. The next screen
     * opens only when the update succeeds. The lambda's result, `action.isDone`, is returned to
     * `actionSpinner`.
     */
    override fun transitionToHWSigSelect(deviceGroupId: String, transaction: CasaTx.TxStub) {
        actionSpinner(UpdateTransactionAction(txId)) { _, action ->
            if (action.isSuccess) this@TransactionSignaturesStatusActivity.horizStartActivity(
                ChooseHWSigTypeActivity.intent(
                    this,
                    deviceGroupId,
                    txId
                )
            )
            action.isDone
        }
    }

    /**
     * Offers a restore from backup. Answering yes calls `backupAuthenticator.prompt()`, and
     * answering no only dismisses the dialog.
     */
    override fun showBadSignatureError() {
        closeDialog()
        alertDialog(getString(R.string.private_key_not_found),
            getString(R.string.restore_from_backup_prompt_msg),
            positiveButtonText = R.string.yes,
            onPositiveClick = { backupAuthenticator.prompt() },
            negativeButtonText = R.string.no_cancel,
            onNegativeClick = { it.dismiss() },
            image = R.drawable.ic_error_thin_icon)
    }

    override fun showNoNetworkError() {
        closeDialog()
        // Logs the connectivity flag, or an empty string when there is no dispatcher.
        logger.error("connected state: {}", Dispatcher.instance?.appState?.internetConnected ?: "")
        alertDialog(
            R.string.could_not_connect,
            R.string.could_not_connect_msg,
            android.R.string.ok,
            { it.dismiss() }
        )
    }

    override fun showWaitingState() {
        // The progress dialog is stored in `dialog`, which is what `closeDialog` at the top of the
        // other display methods closes.
        dialog = showProgress(this, getString(R.string.confirming))
    }

    /**
     * The support button opens the help screen. Cancel finishes the screen with `RESULT_CANCELED`.
     */
    override fun showUnknownError() {
        closeDialog()
        alertDialog(R.string.error_generic_title,
            R.string.error_generic_msg,
            R.string.contact_casa_support,
            { this.openHelpScreen() },
            R.string.cancel_camelcase,
            {
                setResult(RESULT_CANCELED)
                finish()
            })
    }

    override fun transitionCasaSignReq(txId: String, tier: User.Tier) {
        // Started for a result. A `RESULT_CANCELED` under `REQUEST_SECURITY_CHALLENGE` makes
        // `onActivityResult` delete the recovery signature.
        horizStartActivityForResult(InitiateRecoveryActivity.intent(this, txId, tier), REQUEST_SECURITY_CHALLENGE)
    }

    /**
     * A no-op: the screen is drawn through `display`, not through the redux render hook.
     */
    override fun render() = Unit

    /**
     * Set by `display` to the amount and address text. It is used as the lock-screen message, and
     * while it is still null the generic unlock description is shown.
     */
    private var confirmText: String? = null

    /**
     * Redraws the whole screen from the given state on every call: title, amounts, memo, one row
     * per signer, and whether the continue button shows.
     */
    override fun display(
        broadcastState: BroadcastState,
        displayModels: List<DisplayModel>,
        sendAmount: BigInteger,
        feeAmount: BigInteger,
        toAddress: String,
        requiredSigs: Int,
        memo: String?
    ) {
        // Closes any waiting dialog before redrawing.
        closeDialog()
        find<TextView>(R.id.title).textResource =
            if (broadcastState == BroadcastState.Broadcasted) {
                R.string.transcation_has_been_broadcast
            } else {
                // The title depends on how many rows are `Done` compared with the required count.
                // For example, 3 required with 2 done gives `need_one_more_sigs`.
                titleRes(displayModels.count { it.sigState ==
                    SigState.Done }, requiredSigs)
            }

        find<TextView>(R.id.tv_fees).text = "${CurrencyFormatter.format(feeAmount, coin)} ${coin.shortCode}"
        val amountStr = "${CurrencyFormatter.format(sendAmount, coin)} ${coin.shortCode}"
        find<TextView>(R.id.tv_amount).text = amountStr
        find<TextView>(R.id.tv_to_addr).text = splitAddress(toAddress)
        confirmText = getString(R.string.sending_template, amountStr, toAddress)
        // The memo row is shown only when a memo exists. Tapping it opens the memo editor under
        // `REQUEST_MEMO_EDIT`.
        if (memo != null) {
            val tvMemo = find<TextView>(R.id.tv_memo)
            tvMemo.text = memo
            tvMemo.setOnClickListener {
                horizStartActivityForResult(TransactionMemoEditActivity.intent(this, txId, memo, false), REQUEST_MEMO_EDIT)
            }
            find<ViewGroup>(R.id.vg_memo_container).visibility = View.VISIBLE
        } else {
            find<ViewGroup>(R.id.vg_memo_container).visibility = View.GONE
        }
        val vgSignatures = find<ViewGroup>(R.id.vg_signatures)
        // Rows are rebuilt from scratch each time, so repeated `display` calls never duplicate
        // them.
        vgSignatures.removeAllViews()

        for (model in displayModels) {
            val itemView = vgSignatures.inflateChild(R.layout.item_hw_sig_status)
            val headerView = itemView.find<TextView>(R.id.header)
            headerView.text = model.headerText(resources)

            itemView.find<TextView>(R.id.subheader).text = model.subHeaderText(this@TransactionSignaturesStatusActivity)

            val checkMarkView = itemView.find<ImageView>(R.id.checkmark)

            // `InProgress` and `Rejected` swap the image. `Done` and every other state keep the
            // layout's drawable and only tint it, green or grey.
            when (model.sigState) {
                SigState.InProgress -> checkMarkView.setImageResource(R.drawable.ic_clock_yellow)
                SigState.Done -> checkMarkView.setColorFilter(resources.getColor(R.color.light_green), PorterDuff.Mode.SRC_ATOP)
                SigState.Rejected -> checkMarkView.setImageResource(R.drawable.ic_pink_exclamation)
                else -> checkMarkView.setColorFilter(resources.getColor(R.color.grey_status), PorterDuff.Mode.SRC_ATOP)
            }
            // The model is stored as the row's tag so the click handler can hand it to
            // `logic.onSelect`.
            itemView.tag = model
            itemView.setOnClickListener {
                // The branches are checked in order, and the first match wins. A pending resend
                // request comes first. Next, a type "e" row is blocked after the account's grace
                // period. Then a missing type "a" signature may require a device unlock.
                // Everything else goes to `logic.onSelect`.
                when {
                    model.teamSignerRequestingResend -> {
                        actionSpinner(ResendHWSigEmailAction(txId)) { _, action ->
                            logic.refresh()
                            action.isDone
                        }
                    }
                    (model.locationType == "e"
                        &&
                        accountExpirationLogic.state() == AccountExpirationState.PostGracePeriod
                        ) -> {
                        displayAccountExpirationBlock()
                    }
                    model.locationType == "a" && model.sigState == SigState.NotPresent -> {
                        // If a lock screen is set up, the row is not selected here. A successful
                        // `REQUEST_KEY_UNLOCK` result later selects it in `onActivityResult`.
                        // Without a lock screen, the row is selected at once.
                        if (lockScreenIsSetup()) {
                            val confirmTitle = getString(R.string.key_unlock_title)
                            val headerMessage = getString(R.string.key_unlock_message)
                            val confirmMessage = confirmText ?: getString(R.string.key_unlock_description)
                            startActivityForResult(
                                LockScreenActivity.intent(
                                    this,
                                    confirmTitle,
                                    headerMessage,
                                    confirmMessage
                                ), REQUEST_KEY_UNLOCK
                            )
                        } else {
                            logic.onSelect(it.tag as DisplayModel)
                        }
                    }
                    else -> logic.onSelect(it.tag as DisplayModel)
                }
            }
        }

        // Broadcasting is offered only in the `Ready` state.
        find<Button>(casa.keymaster.R.id.btn_continue).visibility = if (broadcastState == BroadcastState.Ready) {
            View.VISIBLE
        } else {
            View.GONE
        }

        find<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    /**
     * Routes child-screen results. Any request code or result not matched below goes to `super`.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only a canceled challenge is acted on. Any other result for this request code falls
            // through to `super`.
            requestCode == REQUEST_SECURITY_CHALLENGE && resultCode == Activity.RESULT_CANCELED -> {
                logic.deleteRecoverySig()
            }
            requestCode == REQUEST_BACKUP_PROMPT -> {
                // If the authenticator accepts the result, a syncing dialog is shown and stored in
                // `dialog`.
                val handled = backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)
                if (handled) {
                    dialog = showProgress(this, getString(R.string.syncing))
                }
            }
            requestCode == REQUEST_BACKUP_SIGN_OUT_AND_PROMPT -> {
                // Signs out and prompts again only when the returned intent carries
                // `signOutAndPrompt=true`.
                if (data?.getBooleanExtra("signOutAndPrompt", false) == true) {
                    backupAuthenticator.signOut()
                    backupAuthenticator.prompt()
                }
            }
            requestCode == REQUEST_KEY_UNLOCK && resultCode == Activity.RESULT_OK -> {
                logger.debug("successful unlock")
                // Builds a fresh model (`NotPresent`, type "a`") instead of reusing the tapped
                // row. This matches the only row kind whose tap starts the unlock screen.
                logic.onSelect(DisplayModel(SigState.NotPresent, "a"))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Finishes without setting a result.
        finish()
    }

    /**
     * Maps the signed count to a title. For 2 required: 0 gives `need_two_more_sigs`, 1 gives
     * `need_one_more_sigs`, and anything else gives ready. For 3 required: 1 gives
     * `need_two_more_sigs`. For any other required count, only exactly 1 signature gives ready;
     * every other count gives `transaction_needs_approval`.
     */
    private fun titleRes(numSigs: Int?, requiredSigs: Int): Int {
        return when (requiredSigs) {
            2 -> {
                when (numSigs) {
                    0 -> R.string.need_two_more_sigs
                    1 -> R.string.need_one_more_sigs
                    else -> R.string.transaction_ready
                }
            }
            3 -> {
                when (numSigs) {
                    0 -> R.string.need_three_more_sigs
                    1 -> R.string.need_two_more_sigs
                    2 -> R.string.need_one_more_sigs
                    else -> R.string.transaction_ready
                }
            }
            else -> {
                if (numSigs == 1) {
                    R.string.transaction_ready
                } else {
                    R.string.transaction_needs_approval
                }
            }
        }
    }
}
