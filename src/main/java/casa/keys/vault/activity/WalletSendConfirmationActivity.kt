/*
 * Confirms an outgoing send and hands it to signing. The amount, address and account come from
 * intent extras and feed a TransactionCreationLogic, which this activity also serves as Display.
 * onResume steers the logic: it starts creation, rebuilds the transaction after a fee change,
 * confirms after a key unlock, or jumps to signing when the idempotency token is already TxSigned.
 * Once txReady delivers the transaction, a two-page vertical pager shows the details, and swiping
 * to the second page confirms it. The fee, unlock and memo screens report back through
 * onActivityResult, which sets fields that the next onResume reads.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.TransactionComposite
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import casa.keys.vault.IdempotentState
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.safeMessage
import casa.keys.vault.idempotencyState
import casa.keys.vault.idempotencyTokenKey
import casa.keys.vault.logic.TransactionCreationLogic
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.transactionComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.lockScreenIsSetup
import casa.keys.vault.util.openHelpScreen
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory
import java.math.BigInteger
import javax.inject.Inject
import casa.keys.vault.REQUEST_CHANGE_FEE_RATE
import casa.keys.vault.REQUEST_KEY_UNLOCK
import casa.keys.vault.REQUEST_MEMO_EDIT

/**
 * Maps a fee speed to the string describing its expected confirmation time. Custom falls back to
 * the cheapest-fee text, and the when covers all four speeds with no else branch.
 */
val TransactionComposite.Fees.Speed.timeTextResource: Int
    get() {

        return when (this) {
            TransactionComposite.Fees.Speed.Fast -> R.string.fast_fee_time
            TransactionComposite.Fees.Speed.Normal -> R.string.normal_fee_time
            TransactionComposite.Fees.Speed.Slow -> R.string.slow_fee_time
            TransactionComposite.Fees.Speed.Custom -> R.string.cheapest_fee_time
        }
    }


class WalletSendConfirmationActivity : HorizontalTransitionActivity(), TransactionCreationLogic.Display {

    @Inject
    lateinit var logicFactory: TransactionCreationLogic.Factory

    @Inject
    lateinit var repository: Repository

    /**
     * Each extra is read lazily on first access, under the keys the companion's intent() writes. A
     * missing non-null extra makes the cast throw.
     */
    val amount by lazy { intent.extras?.get("amount") as BigInteger }
    val walletGroupId by lazy { intent.extras?.get("wallet_group_id") as String }
    val address by lazy { intent.extras?.get("address") as String }
    val coinShortCode by lazy { intent.extras?.get("coin_type") as String }
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    val walletAccountId by lazy { intent.extras?.get("wallet_account_id") as String }
    /**
     * intent() stores the list as an array via toTypedArray, so it is turned back into a list
     * here. It is null when no addresses were selected.
     */
    val fromAddresses by lazy {
        (intent.extras?.get("selected_addresses") as Array<String>?)?.toList() }
    val idempotencyToken by lazy { intent.extras?.get("idempotency_token") as String }
    val memo by lazy { intent.extras?.get("memo") as String? }

    val viewPager by lazy { findViewById<ViewPager2>(R.id.viewpager) }

    /**
     * Set when the fee screen returns a rate. The next onResume consumes it and resets it to null,
     * so the new rate is applied only once.
     */
    var manualFeeRate: BigInteger? = null

    /**
     * Restored from the saved state so that, after recreation, logic.init receives the id of the
     * transaction created earlier.
     */
    var savedTxId: String? = null

    /**
     * Null until txReady. A successful memo edit also replaces it with the transaction the memo
     * editor returns.
     */
    var tx: CasaTx.Transaction? = null

    /**
     * Built on first use with the activity's coroutineScope. The !! throws if the coin short code
     * does not resolve to a Coin.
     */
    val logic: TransactionCreationLogic by lazy {
        logicFactory.get(coroutineScope, deviceGroupId, Coin.fromShortCode(coinShortCode)!!,
            walletAccountId, amount, address, fromAddresses, walletGroupId, idempotencyToken)
    }

    /**
     * Saved across recreation. Once it is true, the page-change callback no longer treats a move
     * to page 1 as a new confirmation.
     */
    var userConfirmedTx: Boolean = false

    /**
     * Set by a successful unlock result and cleared by the onResume that then confirms the
     * transaction.
     */
    var userUnlockedKey = false

    /**
     * Filled when page 0 is bound with the "sending" summary text. The lock screen shows it as its
     * description, or generic text if page 0 was never bound.
     */
    var confirmText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_wallet_send_conf)
        setStatusBarColor(R.color.white)
        // Kept hidden until the delayed reveal in txReady.
        viewPager.visibility = View.INVISIBLE
        savedTxId = savedInstanceState?.getString("tx_id")
        userConfirmedTx = savedInstanceState?.getBoolean("user_confirmed_tx") ?: false
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume")
        // The when runs only the first matching branch, so the order matters. For example, with a
        // TxSigned token and a pending manual fee rate, only signing starts. A non-null tx without
        // an unlock matches no branch, and nothing happens.
        val idemState = idempotencyState(baseRepository, idempotencyToken)
        when {
            idemState == IdempotentState.TxSigned -> {
                logger.error("idempotency token Token(${idempotencyTokenKey(idempotencyToken)} " +
                    "was found as $idemState.  going to tx sig list.")
                logic.userSelectStartSigning()
            }
            // Rebuilds the transaction at the new fee rate. It reuses the current tx id and memo,
            // or the saved id and the memo extra when there is no tx yet.
            manualFeeRate != null -> {
                resetViewPager()
                logic.init(null, manualFeeRate, tx?.id ?: savedTxId, tx?.memo ?: memo)
                manualFeeRate = null
            }
            // First resume, or a resume after recreation: creation starts, reusing savedTxId when
            // one was restored.
            tx == null -> {
                logic.init(savedTxId, memo = memo)
            }
            // Runs after a successful unlock, which the key-unlock result sets just before this
            // resume.
            tx != null && userUnlockedKey -> {
                logic.userConfirmedTx()
                userUnlockedKey = false
            }
        }
    }

    /**
     * Returns to page 0 and unregisters the page callback, because the next txReady registers it
     * again.
     */
    private fun resetViewPager() {
        viewPager.currentItem = 0
        viewPager.unregisterOnPageChangeCallback(onPageChangeCallback)
        setStatusBarColor(R.color.white)
        findViewById<View>(R.id.vg_swipe_instructions).visibility = View.INVISIBLE
    }

    // Request codes: 1028 fee adjustment, 1031 key unlock, 1035 memo edit
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The rate comes back as an Int extra and is widened to BigInteger. A missing or non-Int
        // value yields null and is only logged.
        if (requestCode == REQUEST_CHANGE_FEE_RATE && resultCode == Activity.RESULT_OK) {
            val newFeesRate = (data?.extras?.get("manual_fee_rate") as? Int)?.toBigInteger()
            if (newFeesRate != null) {
                // Hides the pager and the continue button until the rebuilt transaction arrives
                // through txReady.
                viewPager.visibility = View.INVISIBLE
                findViewById<View>(casa.keymaster.R.id.btn_continue).visibility = View.INVISIBLE
                manualFeeRate = newFeesRate

                // Drops the stored state for this idempotency token before the transaction is
                // rebuilt with the new fee.
                repository.remove(idempotencyTokenKey(idempotencyToken))
            } else {
                logger.error("result was ok but no manual fee rate was set")
            }
        } else if (requestCode == REQUEST_KEY_UNLOCK && resultCode == Activity.RESULT_OK) {
            logger.debug("successful unlock")
            userUnlockedKey = true
        } else if (requestCode == REQUEST_KEY_UNLOCK) {
            logger.debug("unsuccessful unlock")
            finish()
        } else if (requestCode == REQUEST_MEMO_EDIT && resultCode == Activity.RESULT_OK) {
            logger.debug("memo edited")
            if (data != null) {
                // The memo editor returns the whole transaction as JSON. A fresh adapter rebinds
                // page 0 with the new memo. If parsing throws, the error is logged and the old tx
                // and page are kept.
                data.getStringExtra("transaction")?.let {
                    jsonString ->
                    try {
                        tx = JsonParser.deserialize(jsonString, CasaTx.Transaction::class) as CasaTx.Transaction
                        viewPager.adapter = ViewAdapter(tx!!)
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the id is saved; the transaction itself is not.
        tx?.let { outState.putString("tx_id", it.id) }
        outState.putBoolean("user_confirmed_tx", userConfirmedTx)
        super.onSaveInstanceState(outState)
    }

    /**
     * Provides two pages: page 0 shows the transaction details, and page 1 uses the bottom layout,
     * which is never bound with data. The layout resource id doubles as the view type, so
     * onCreateViewHolder inflates it directly.
     */
    inner class ViewAdapter(val tx: CasaTx.Transaction) : RecyclerView.Adapter<VH>() {

        override fun onBindViewHolder(holder: VH, position: Int) {
            if (position == 0) {
                holder.itemView.apply {
                    setupTopView()
                }
            }
        }

        private fun View.setupTopView() {
            findViewById<TextView>(R.id.destination_address).text = address
            // The total may be negative, so its absolute value is shown. For example, a total of
            // "-150000" is formatted as 150000 in the coin's units.
            val amount = BigInteger(tx.total).abs()
            val coin = Coin.fromShortCode(coinShortCode)!!
            val amountStr = "${CurrencyFormatter.format(amount, coin)} $coinShortCode"
            findViewById<TextView>(R.id.send_amount).text = amountStr
            confirmText = getString(R.string.sending_template, amountStr, address)
            // Uses the speed whose fee display model is marked current. It falls back to Normal
            // when the composite is missing or no model is current.
            val speed = Dispatcher.transactionComposite?.getFeeDisplayModels(tx)?.find {
                it.isCurrent}?.speed ?: TransactionComposite.Fees.Speed.Normal
            // Shown as the speed's time text followed by, for example, " (250 sat fee)".
            findViewById<TextView>(R.id.tv_fees).text = getString(speed.timeTextResource) + " (${tx.fee} sat fee)"
            // Closing discards the pending transaction and its token record before leaving.
            findViewById<View>(R.id.btn_close).apply {
                setOnClickListener {
                    cancelTx()
                    finish()
                }
            }
            findViewById<ViewGroup>(R.id.vg_fee_container).setOnClickListener {
                // The activity's, so that the fee comes back to onActivityResult (not View's own hidden one).
                this@WalletSendConfirmationActivity.startActivityForResult(FeeAdjustmentActivity.intent(this@WalletSendConfirmationActivity, tx),
                        REQUEST_CHANGE_FEE_RATE)
            }
            val addMemoContainer = findViewById<ViewGroup>(R.id.vg_add_memo_container)
            val memoContainer = findViewById<ViewGroup>(R.id.vg_memo_container)
            // With a memo, the memo is shown and tapping it opens the editor. Without one, only
            // the add-memo button shows, and the memo container's listener is cleared so it does
            // not keep one from an earlier bind.
            tx.stub.memoComposite?.let {
                memoContainer.visibility = View.VISIBLE
                addMemoContainer.visibility = View.GONE
                memoContainer.findViewById<TextView>(R.id.tv_memo).apply {
                    text = it
                }
                memoContainer.setOnClickListener {
                    horizStartActivityForResult(TransactionMemoEditActivity.intent(this@WalletSendConfirmationActivity,
                                    tx.id, tx.memo),
                            REQUEST_MEMO_EDIT)
                }
            } ?: run {
                memoContainer.visibility = View.GONE
                addMemoContainer.visibility = View.VISIBLE
                addMemoContainer.findViewById<Button>(R.id.btn_add_memo).setOnClickListener {
                    horizStartActivityForResult(TransactionMemoEditActivity.intent(this@WalletSendConfirmationActivity,
                                    tx.id, null),
                            REQUEST_MEMO_EDIT)
                }
                memoContainer.setOnClickListener(null)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(viewType, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int {
            // The page count is fixed at two: details, then the bottom page that the user swipes
            // to.
            return 2
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                    0 -> R.layout.item_wallet_send_conf_details
                    else -> R.layout.item_send_payment_bottom
                }
            }
    }

    /**
     * Shows the pager on page 1 with input locked, then after ANIMATION_TIME_MILLIS unlocks it,
     * reveals it and moves to page 0. The page callback is registered only after the jump to page
     * 1. The later move to page 0 does nothing in it, since it acts only on page 1.
     */
    override fun txReady(tx: CasaTx.Transaction) {
        this.tx = tx
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        viewPager.setPageTransformer(mAnimator)
        viewPager.adapter = ViewAdapter(tx)
        viewPager.currentItem = 1
        viewPager.isUserInputEnabled = false
        viewPager.registerOnPageChangeCallback(onPageChangeCallback)
        Handler().postDelayed({
            viewPager.isUserInputEnabled = true
            viewPager.visibility = View.VISIBLE
            findViewById<View>(R.id.vg_swipe_instructions).visibility = View.VISIBLE
            viewPager.currentItem = 0
        }, ANIMATION_TIME_MILLIS)
    }

    override fun endDisplay() {
        finish()
    }

    override fun showStartingTxCreation() {

    }

    override fun showSigningTx() {
        main {
            findViewById<TextView>(R.id.tv_status).setText(R.string.confirming)
        }
    }

    /**
     * Hides the progress bar and fades in the checkmark. After the same delay it switches the
     * status text and shows a continue button that starts signing.
     */
    override fun showFinish() {
        main {
            Handler().postDelayed({
                findViewById<TextView>(R.id.tv_status).setText(R.string.ready_to_sign)
                findViewById<View>(casa.keymaster.R.id.btn_continue).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        logic.userSelectStartSigning()
                    }
                }
            }, ANIMATION_TIME_MILLIS)
            findViewById<View>(R.id.progress_bar).visibility = View.INVISIBLE
            findViewById<View>(R.id.img_checkmark).animate().alpha(1f).setDuration(ANIMATION_TIME_MILLIS).start()
        }
    }

    /**
     * Restarts the task with MainActivity at its root and opens the signature status screen for
     * the transaction on top of it.
     */
    override fun transitionToSigStatus(txId: String, keyPathAccount: Int, keyId: String?) {
        startActivities(arrayOf(
            Intent.makeRestartActivityTask(
                Intent(this, MainActivity::class.java).component),
            TransactionSignaturesStatusActivity.intent(this, coinShortCode, txId, keyPathAccount, keyId,
                    deviceGroupId))
        )
    }

    /**
     * Restarts the task at MainActivity alone; the transaction arguments are not passed on.
     */
    override fun transitionToWalletAccount(txId: String, keyPathAccount: Int, keyId: String?) {
        startActivities(arrayOf(
            Intent.makeRestartActivityTask(
                Intent(this, MainActivity::class.java).component)
        ))
    }

    /**
     * The dialog's single button closes the screen with RESULT_CANCELED.
     */
    override fun showNoNetworkError() {
        logger.error("connected state: {}", Dispatcher.instance?.appState?.internetConnected)
        alertDialog(
            R.string.could_not_connect,
            R.string.could_not_connect_msg,
            R.string.try_again_btn_text,
            onPositiveClick = {
                setResult(Activity.RESULT_CANCELED)
                finish()
            })
    }

    override fun showUnknownError() {
        // A new Throwable is logged so that the call stack leading here is recorded.
        logger.error("showUnknownError", Throwable())
        alertDialog(
            R.string.error_generic_title,
            R.string.error_generic_msg,
            positiveButtonText = R.string.contact_casa_support,
            onPositiveClick = {
                this.openHelpScreen()
            },
            negativeButtonText = R.string.cancel_camelcase,
            onNegativeClick = {
                setResult(Activity.RESULT_CANCELED)
                finish()
            })
    }

    override fun showTxAmountTooSmall() {
        alertDialog(
                R.string.error_generic_title,
                R.string.send_amount_too_small_message,
                positiveButtonText = android.R.string.ok,
                onPositiveClick = {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the supervisorJob that the base activity provides.
        supervisorJob.cancel()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Deletes the transaction from state if one was created. It removes the idempotency token
     * record in every case, so it also works before txReady.
     */
    fun cancelTx() {
        tx?.let {
            Dispatcher.instance?.dispatch(DeleteTransactionAction(it.stub))
        }
        repository.remove(idempotencyTokenKey(idempotencyToken))
    }

    override fun onBackPressed() {
        cancelTx()
        super.onBackPressed()
    }

    /**
     * The position is the page's offset from centre: 0 when centred, ±1 one page away. The page
     * moves down by that fraction of 500px; for example, 0.5 gives 250.
     */
    private val mAnimator = ViewPager2.PageTransformer { page, position ->
        page.translationY = Math.abs(position) * 500f
    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            logger.debug("onPageSelected: $position, userConfirmedTx: $userConfirmedTx")
            // Acts on the first arrival at page 1 only. If the lock screen is set up and the
            // device group has a mobile key, it asks for an unlock, and the result plus the next
            // onResume complete the confirmation. Otherwise it confirms at once. userConfirmedTx
            // is set in both cases, before any unlock result.
            if (position == 1 && !userConfirmedTx) {
                setStatusBarColor(R.color.purple)
                findViewById<View>(R.id.vg_swipe_instructions).visibility = View.INVISIBLE
                viewPager.isUserInputEnabled = false
                logger.debug("confirmingUserCreds")
                val deviceHasMobileKey = Dispatcher.keysetComposite?.
                        deviceGroupHasMobileKey(deviceGroupId) == true
                if (lockScreenIsSetup() && deviceHasMobileKey) {
                    startActivityForResult(
                        LockScreenActivity.intent(
                            this@WalletSendConfirmationActivity,
                            getString(R.string.key_unlock_title),
                            getString(R.string.key_unlock_message),
                            confirmText ?: getString(R.string.key_unlock_description)),
                            REQUEST_KEY_UNLOCK)
                } else {
                    logic.userConfirmedTx()
                }
                userConfirmedTx = true
            }
        }
    }

    companion object {
        val logger = LoggerFactory.getLogger(WalletSendConfirmationActivity::class.java)

        /**
         * A single delay shared by the pager reveal, the checkmark fade and the continue button.
         */
        val ANIMATION_TIME_MILLIS = 1000L

        /**
         * The keys written here must match the lazy readers above. The selected addresses are
         * stored as an array, and a null memo is still stored under its key.
         */
        fun intent(context: Context,
                   coinShortCode: String,
                   amount: BigInteger,
                   address: String,
                   deviceGroupId: String,
                   walletGroupId: String,
                   walletAccountId: String,
                   selectedAddresses: List<String>?,
                   idempotencyToken: String,
                   memo: String? = null
        ) =
                context.intentFor<WalletSendConfirmationActivity>(
                        "amount" to amount,
                        "wallet_group_id" to walletGroupId,
                        "wallet_account_id" to walletAccountId,
                        "address" to address,
                        "device_group_id" to deviceGroupId,
                        "coin_type" to coinShortCode,
                        "selected_addresses" to selectedAddresses?.toTypedArray(),
                        "idempotency_token" to idempotencyToken,
                        "memo" to memo)
    }
}
