/*
 * Shows a wallet account's receive address as split text and as a QR code, and watches the account
 * for incoming transactions. Callers build the launch intent with the companion intent(), and the
 * lazy properties read those extras back. onResume gets an account that has an address, either
 * from the serialized extra or by polling the dispatcher. It then hands the account to
 * onReceiveWalletAccount, which chooses between the email verification flow, showAddress, an
 * expiration block or a validation-failure snackbar. At the same time a second loop forces
 * ingestion until a new transaction finishes the screen with OK. Both loops stop once isPaused or
 * isDestroyed is set, and every onResume starts them again.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import casa.keys.vault.AppState
import casa.keys.vault.Cache
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.action.UserNeedsVerifiedEmailAction
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromWalletAccount
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.deviceGroupLabelToGenericIcon
import casa.keys.vault.ui.encodeStringToQrBitmap
import casa.keys.vault.ui.getScreenWidth
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.splitAddress
import casa.keys.vault.util.displayAccountExpirationBlock
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.walletGroupComposite
import casa.keys.vault.util.onClick
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.safeMessage
import casa.keys.vault.safeLet
import casa.keys.vault.newAccountKey

import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.WriterException

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.internals.AnkoInternals
import org.joda.time.DateTimeUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_AMOUNT
import casa.keys.vault.REQUEST_CODE_DEFAULT

/**
 * Injection runs at the top of onCreate, so the injected fields must not be touched before that.
 */
class WalletReceiveActivity : ReduxBaseActivity() {

    @Inject lateinit var accountExpirationLogic: AccountExpirationLogic
    @Inject lateinit var addressChecker: BitcoinAddressLogic
    @Inject lateinit var cache: Cache
    @Inject lateinit var repository: Repository
    @Inject lateinit var appState: AppState

    /**
     * Stays null until showAddress finds a non-null address, and the "enter amount" menu option
     * does nothing while it is null.
     */
    var verifiedAddress: String? = null

    /**
     * If the extra is missing, the cast of null to String throws the first time this is read. The
     * same holds for walletGroupId and deviceGroupId.
     */
    val walletAccountId: String by lazy {
        intent.extras?.get("wallet_account_id") as String
    }

    val walletGroupId: String by lazy {
        intent.extras?.get("wallet_group_id") as String
    }

    /**
     * A missing coin_type extra fails at the cast, and a short code that fromShortCode cannot map
     * fails at the !! assertion.
     */
    val coin: Coin by lazy {
        Coin.fromShortCode(intent.extras?.get("coin_type") as String)!!
    }

    /**
     * Null when the caller passed no account. When present and it already holds a current address,
     * onResume skips polling. This snapshot is read once and never refreshed.
     */
    val walletAccount: WalletAccount? by lazy {
        intent.getStringExtra("wallet_account")?.let {
            parser.deserialize(it, WalletAccount::class) as WalletAccount
        }
    }

    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    val progressBar: View by lazy {
        findViewById<View>(R.id.progress_bar)
    }

    val statusText: TextView by lazy {
        findViewById<TextView>(casa.keymaster.R.id.tv_subtitle)
    }

    val failureLogger: (Exception) -> Unit = { ex ->
        logger.error(ex.message, ex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as DependencySupplier.CanInject).inject(this)

        setContentView(R.layout.activity_receive_currency)

        setStatusBarColor(R.color.white)

        // Falls back to "Key Shield" when the group or its device group is missing, so the label
        // used for the title and the icon is never null.
        val keysetLabel = Dispatcher.instance?.appState?.walletGroupFromId(walletGroupId)?.deviceGroup?.label
                ?: "Key Shield"

        val keysetName: TextView = findViewById(R.id.tv_keyset_name)

        val keysetTier = Dispatcher.instance?.appState?.user?.tier

        // If safeLet yields no title, the keyset-name row's parent is hidden and the text is set
        // to the unknown string.
        safeLet(keysetLabel, keysetTier) { label, tier ->
            getString(keysetLabelAndTierToTitleResGeneric(label, coin))
        }?.let {
            keysetName.text = it
        } ?: run {
            (findViewById<TextView>(R.id.tv_keyset_name).parent as? View)?.visibility = View.GONE
            keysetName.text = getString(R.string.unknown)
        }

        with(findViewById<ImageView>(R.id.icon)) {
            imageResource = deviceGroupLabelToGenericIcon(keysetLabel)
        }

        // If the wallet group is not in app state, this block is skipped and the title keeps
        // whatever the layout holds. Otherwise a testnet group wins over a collection label, and
        // the generic Casa-app title is the last fallback.
        Dispatcher.instance?.appState?.walletGroupFromId(walletGroupId)?.let { walletGroup ->

            val walletAccountCollection = Dispatcher.instance?.appState
                    ?.walletAccountCollectionFromWalletAccount(walletAccountId)

            if (walletGroup.coinType == TestBitcoin.shortCode) {
                findViewById<TextView>(casa.keymaster.R.id.tv_title).textResource = R.string.receive_testnet_colon
            } else if (null != walletAccountCollection) {
                findViewById<TextView>(casa.keymaster.R.id.tv_title).text =
                        getString(R.string.receive_to_template, walletAccountCollection.label)
            } else {
                findViewById<TextView>(casa.keymaster.R.id.tv_title).textResource = R.string.receive_to_casa_app
            }
        }

        // setup listeners
        onClick(R.id.btn_close) {
            finish()
        }

        onClick(R.id.btn_copy_address) {
            val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Reads the tag, not the visible text, because showAddress puts the unsplit address in
            // the tag. Before showAddress runs the tag is null, so the clip and the toast carry
            // null.
            val address = findViewById<TextView>(R.id.address).tag as String?
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.address), address))
            Toast.makeText(this, getString(R.string.address_was_copied, address), Toast.LENGTH_SHORT).show()
        }

        onClick(R.id.btn_menu) {
            val view = layoutInflater.inflate(R.layout.dialog_receive_options, null)
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)
            view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
                dialog.dismiss()
            }
            view.findViewById<View>(R.id.btn_enter_amount).setOnClickListener {
                dialog.dismiss()
                // Opens the amount screen only once an address has been shown. Its result comes
                // back with REQUEST_CODE_AMOUNT in onActivityResult.
                verifiedAddress?.let {
                    horizStartActivityForResult(WalletReceiveAmountActivity.intent(this, walletAccountId, it), REQUEST_CODE_AMOUNT)
                }
            }
            dialog.show()
        }
    }

    /**
     * Read by both loops started in onResume, including from background coroutines, as their stop
     * signal. onPause sets it and onResume clears it.
     */
    var isPaused = false

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Stays on screen until onReceiveWalletAccount switches it to the validating text.
        statusText.textResource = R.string.loading_address
        val foundAddress = walletAccount?.currentAddress?.address
        if (foundAddress != null) {
            walletAccount?.let {
                // Posting to the main looper defers onReceiveWalletAccount until after onResume
                // returns.
                Handler().post({ onReceiveWalletAccount(it) })
            }
        } else {
            // Polls app state on a background coroutine. Each round dispatches
            // UpdateWalletAccountAction synchronously, re-reads the account and waits
            // POLLING_DELAY when there is still no address. For example, an address that appears
            // after the third update is shown after two waits, about 4 s.
            io {
                var acct = Dispatcher.instance?.appState?.walletAccountFromId(walletAccountId)
                while (acct?.currentAddress?.address == null) {
                    // A pause or destroy ends polling early. acct may then be null, in which case
                    // nothing is called, or it may still lack an address.
                    if (isPaused || isDestroyed) {
                        break
                    }

                    Dispatcher.instance?.dispatchSync(UpdateWalletAccountAction(walletAccountId))
                    acct = Dispatcher.instance?.appState?.walletAccountFromId(walletAccountId)
                    if (acct?.currentAddress?.address == null) {
                        // keep polling
                        delay(POLLING_DELAY)
                    }
                }

                // onReceiveWalletAccount changes views, so it is called back on the main thread.
                main {
                    acct?.let { onReceiveWalletAccount(it) }
                }
            }
        }

        // Runs independently of the address lookup and on every resume. Each round waits one
        // interval, dispatches a forced ingestion of the account synchronously, and checks the
        // action's foundNewTx flag.
        coroutineScope.launch {
            while (true) {
                try {
                    // delay until a definite stop request comes in...
                    logger.debug("delaying: ${POLLING_DELAY}ms ")
                    delay(WalletReceiveInvoiceActivity.POLLING_DELAY)
                    if (isPaused || isDestroyed) {
                        // incoming stop request
                        break
                    }

                    val action = ForceIngestWalletAccountAction(walletAccountId, true)

                    Dispatcher.instance?.dispatchSync(action)
                    logger.debug("action state: ${action.state}")
                    // The snackbar's OK button finishes at once. Otherwise the screen finishes
                    // with OK after 3000 ms, and the break ends polling.
                    if (action.foundNewTx) {
                        // a new transaction was found: offer to close now, otherwise close after 3 seconds
                        Snackbar.make(progressBar, R.string.new_transaction_found, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok) {
                                    finishWithOK()
                                }
                                .show()

                        delay(3000)
                        main {
                            finishWithOK()
                        }
                        break
                    }
                } catch (ex: Exception) {
                    logger.error(ex.safeMessage, ex)
                }

                // Checked again here so that a round which threw an exception also stops promptly
                // after a pause.
                if (isPaused || isDestroyed) {
                    // incoming stop request
                    break
                }
            }
            logger.debug("stopping force ingestion for ${walletAccount?.id}")
        }
    }

    /**
     * Runs its checks on a background coroutine. Email verification is checked first. Next, a
     * cosigning group outside PostGracePeriod is shown without address validation. A validated
     * address is shown unless the state is PostGracePeriod and the phone's device group differs
     * from deviceGroupId. Anything else is blocked in PostGracePeriod or gets the help snackbar.
     * For example, PostGracePeriod with a validated address and a matching phone device group
     * still shows the address.
     */
    private fun onReceiveWalletAccount(acct: WalletAccount) {
        statusText.textResource = R.string.validating_address
        io {
            val isExpired = accountExpirationLogic.state()
            val isEmailVerified = Dispatcher.instance?.appState?.user?.verifiedEmail

            // Only an explicit false counts, so a missing user or a null flag skips the
            // verification step.
            val needsEmailVerification = isEmailVerified == false
            if (needsEmailVerification) {
                showNeedEmailVerification(acct)
            } else {
                // allow only cosigners to receive at a period
                if (isExpired != AccountExpirationLogic.AccountExpirationState.PostGracePeriod &&
                        Dispatcher.walletGroupComposite?.isCosigningWalletGroup(walletGroupId) == true
                ) {
                    // allow cosigner to receive at this period
                    showAddress(acct)
                }
                // if address hasn't been validated then validate it now.
                else if (Dispatcher.walletAccountComposite?.validAddress(acct, walletGroupId) == true) {

                    // allow to receive at this period IFF
                    // * post grace state
                    // BUT sent from this phone
                    if (isExpired != AccountExpirationLogic.AccountExpirationState.PostGracePeriod ||
                            Dispatcher.instance?.appState?.phoneDeviceGroupId == this.deviceGroupId
                    ) {
                        // valid or in grace period
                        showAddress(acct)
                    } else {
                        // expiration done at this point.
                        // if not signed with this phone then block it if past the grace period.
                        displayAccountExpirationBlock()
                        // The activity closes right after the block is displayed.
                        finish()
                    }
                } else {
                    if (isExpired == AccountExpirationLogic.AccountExpirationState.PostGracePeriod) {
                        displayAccountExpirationBlock()
                        finish()
                    } else {
                        // above is valid for addresses signed from this phone.  if not signed from this phone
                        // then we show validation failure for all address types.
                        main {
                            // The address is not shown in this case: the progress bar and the
                            // validating status stay, and the indefinite snackbar offers only the
                            // help screen.
                            Snackbar.make(
                                    findViewById<View>(R.id.address),
                                    R.string.address_validation_failure,
                                    Snackbar.LENGTH_INDEFINITE
                            ).setAction(R.string.help_titlecase) {
                                openHelpScreen()
                            }.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs UserNeedsVerifiedEmailAction through actionProgress, then re-reads the flag with null
     * treated as false. If verified, the address is shown. If not, the confirm-email screen is
     * opened, and its result finishes this screen with OK.
     */
    private fun showNeedEmailVerification(acct: WalletAccount) {
        main {
            actionProgress(UserNeedsVerifiedEmailAction()) { _, _ ->
                val hasEmailVerification = dispatcher.appState?.user?.verifiedEmail ?: false
                if (hasEmailVerification) {
                    showAddress(acct)
                } else {
                    AnkoInternals.internalStartActivityForResult(
                            this, ConfirmEmailBeforeContinueActivity::class.java, REQUEST_CODE_DEFAULT, arrayOf())
                }
                true
            }
        }
    }

    /**
     * Does nothing when the account has no current address. Otherwise it records verifiedAddress,
     * fills the text and the tag, removes the new-account entry, draws the QR code, updates the
     * status and invalidates cache entries. View writes are wrapped in main so the method can be
     * called from the background coroutine in onReceiveWalletAccount.
     */
    private fun showAddress(acct: WalletAccount) {

        val timer = DateTimeUtils.currentTimeMillis()
        logger.debug("${DateTimeUtils.currentTimeMillis() - timer} : showAddress")

        val acctAddress = acct.currentAddress?.address

        if (acctAddress != null) {

            verifiedAddress = acctAddress

            logger.debug("current address: ${acctAddress}")

            main {
                with(findViewById<TextView>(R.id.address)) {
                    text = splitAddress(acctAddress)
                    // The tag keeps the raw address for the copy button, since the text holds the
                    // split form.
                    tag = acctAddress
                    logger.debug("${DateTimeUtils.currentTimeMillis() - timer} : set address text")
                }
            }

            // drop the stored new-account entry for this device group
            repository.remove(newAccountKey(deviceGroupId))

            logger.debug("${DateTimeUtils.currentTimeMillis() - timer} : create QrCodeWriter")

            try {
                val view = findViewById<ImageView>(R.id.qr_code)
                // Encodes the coin's URI prefix, a colon, then the address, sized to the screen
                // width. For example, a coin whose uriPrefix is bitcoin yields bitcoin:<address>.
                val bitmap = encodeStringToQrBitmap("${coin.uriPrefix}:$acctAddress", getScreenWidth())
                main {
                    view.setImageBitmap(bitmap)
                    logger.debug("${DateTimeUtils.currentTimeMillis() - timer} : image set")
                }
            } catch (ex: WriterException) {
                logger.error(ex.message, ex)
            }

            main {
                statusText.textResource = R.string.scan_or_copy_sentencecase
                progressBar.visibility = View.GONE
            }

            // invalidate cached entries for this account so they are regenerated next time
            cache.keyset()
                    .filter { it.contains(acct.id) }
                    .forEach {
                        logger.debug("removing: $it")
                        cache.invalidate(it)
                    }
        }
    }

    /**
     * This screen is updated directly by its coroutines rather than from state renders.
     */
    override fun render() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The email confirmation result finishes this screen with OK whatever its result code is.
        if (requestCode == REQUEST_CODE_DEFAULT) {
            finishWithOK()
        } else if (requestCode == REQUEST_CODE_AMOUNT) {
            when (resultCode) {
                // Only a confirmed amount request closes this screen. A cancelled one returns to
                // the address.
                Activity.RESULT_OK -> {
                    finishWithOK()
                }
                else -> {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(WalletReceiveActivity::class.java)

        /**
         * The interval in milliseconds between address polls, and the figure printed in the
         * ingestion loop's log line.
         */
        val POLLING_DELAY = 2_000L

        /**
         * The extra keys here must match the ones read by the lazy properties. The account is
         * serialized to JSON and read back with parser.deserialize. Passing null leaves that extra
         * null, so onResume has to poll for the address.
         */
        fun intent(
                context: Context,
                coin: Coin,
                walletGroupId: String,
                walletAccountId: String,
                deviceGroupId: String,
                walletAccount: WalletAccount?
        ): Intent {
            return context.intentFor<WalletReceiveActivity>(
                    "wallet_account_id" to walletAccountId,
                    "wallet_group_id" to walletGroupId,
                    "coin_type" to coin.shortCode,
                    "device_group_id" to deviceGroupId,
                    "wallet_account" to walletAccount?.let { JsonParser.serialize(it) }
            )
        }
    }
}
