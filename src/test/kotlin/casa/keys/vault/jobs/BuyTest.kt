/*
 * Drives the buy flows end to end against the test's server: card purchases through quote,
 * checkout and callback actions; bank (ACH) onboarding through the status screen and its detail
 * and document screens; Plaid linking; and bank purchases from the amount screen through review to
 * the history. Private helpers build each stage (buyTab, kycBuyer, bankBuyer, amountScreen), so
 * later tests reach their starting state by dispatched actions rather than by screens. Screens are
 * opened with launch or follow and waited on with settle. Photos come from DeviceCamera, whose
 * install must run before any camera screen binds. The BTC price is reset on server.prices before
 * each test and overwritten where a test needs another rate.
 */
package casa.keys.vault.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.ACHSelfieCameraActivity
import casa.keys.vault.activity.BuyBitcoinACHAddressEntryActivity
import casa.keys.vault.activity.BuyBitcoinACHBirthdayEntryActivity
import casa.keys.vault.activity.BuyBitcoinACHConfirmationActivity
import casa.keys.vault.activity.BuyBitcoinACHDocumentCaptureActivity
import casa.keys.vault.activity.BuyBitcoinACHEmailEntryActivity
import casa.keys.vault.activity.BuyBitcoinACHInfoActivity
import casa.keys.vault.activity.BuyBitcoinACHNameActivity
import casa.keys.vault.activity.BuyBitcoinACHPhoneEntryActivity
import casa.keys.vault.activity.BuyBitcoinACHProofAddressActivity
import casa.keys.vault.activity.BuyBitcoinACHSSNEntryActivity
import casa.keys.vault.activity.BuyBitcoinACHSelfieActivity
import casa.keys.vault.activity.BuyBitcoinACHStatusActivity
import casa.keys.vault.activity.BuyBitcoinAmountActivity
import casa.keys.vault.activity.BuyBitcoinRecurringConfirmationActivity
import casa.keys.vault.activity.BuyBitcoinTxHistoryActivity
import casa.keys.vault.activity.GovernmentIdCameraActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ProofAddressIdCameraActivity
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.SendWyrePersonalDetailsModel
import casa.keys.vault.model.sendwyre.ACHAddress
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.impl.action.BuyBitcoinReadyToCheckoutAction
import casa.keys.vault.redux.impl.action.BuyBitcoinTxHistoryRefreshAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.SendWyreAccountAction
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.redux.impl.action.SendWyreOrderRequestAction
import casa.keys.vault.redux.impl.action.SendWyrePersonalDetailsUpdateAction
import casa.keys.vault.redux.impl.action.SendWyreUrlAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ACHAccountStatus
import casa.keys.vault.redux.impl.composite.ACHActionItem
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldType
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.ui.NavigationTest.Companion.nodes
import casa.keys.vault.ui.NavigationTest.Companion.texts
import casa.keys.vault.util.getTextResource
import com.plaid.internal.link.LinkActivity
import com.plaid.link.result.LinkAccount
import com.plaid.link.result.LinkAccountSubtype
import com.plaid.link.result.LinkSuccess
import com.plaid.link.result.LinkSuccessMetadata
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.BottomNavigationRoute

/** I: buying bitcoin by debit card and by bank (ACH), recurring buys, purchase history. */
class BuyTest : JobTest() {
    // Card limits count by the buyer's address, so each test buys from a street of its own.
    private val bio = SendWyreBioInfo("Ada", "Lovelace", "ada@example.com", "${System.nanoTime()} Main St", null, "Springfield", "IL",
        "62701", "US", "2175550100")

    /**
     * Runs before every test, so each starts at 50,000 USD per BTC; tests that set their own price
     * replace this map entry afterwards.
     */
    @Before
    fun market() {
        // The rate the quotes and reviews below are checked against, for example $200 buys 200 /
        // 50,000 = 0.004 BTC.
        server.prices["BTC"] = mutableMapOf("USD" to 50_000.0)
    }

    /** Quotes, reserves and pays (on the checkout page) a card purchase of [usd]; returns its order's status in the history. */
    private fun cardBuy(walletGroupId: String, usd: Double): String {
        // Asks for a quote for usd dollars to the given wallet group, with the per-test address in
        // bio.
        val quote = succeeded(SendWyreOrderRequestAction(usd, FiatCurrency.USD, bio, walletGroupId)).quote!!
        // At the 50,000 price, the quoted bitcoin amount must equal usd / 50,000 to within 1e-8
        // BTC, for example 0.004 for $200.
        assertEquals(usd / 50_000.0, quote.destAmount.toDouble(), 1e-8)
        // Reserves the order at the quote's sourceAmount and yields the checkout URL the app's web
        // view would open.
        val checkout = succeeded(BuyBitcoinReadyToCheckoutAction(usd, quote.sourceAmount, walletGroupId, bio, FiatCurrency.USD)).checkoutUrl!!
        // The checkout page (the app's web view) takes the card and sends the app to its callback.
        val page = URL(checkout).openConnection() as HttpURLConnection
        // Redirects are not followed, so the checkout's answer stays a redirect whose Location
        // header carries the app callback URL instead of being loaded.
        page.instanceFollowRedirects = false
        // The callback URL is handed to the app as its web view would hand it; the action must
        // report success.
        assertTrue(succeeded(SendWyreUrlAction(page.getHeaderField("Location"))).success!!)
        // The refresh's own result is ignored; the order is read as the first history entry, which
        // holds because each test calls cardBuy only once.
        return succeeded(BuyBitcoinTxHistoryRefreshAction()).let { state.buyBitcoinTxHistory!!.first().status!! }
    }

    @Test
    fun cardBuyIsQuotedPaidAndDelivered() {
        // A fresh user with a mobile key, so the wallet group has no earlier purchases.
        val wallet = walletGroupId(withMobileKey())
        // A card order is expected to be complete as soon as the callback is handled.
        assertEquals("COMPLETE", cardBuy(wallet, 200.0))
        // Exactly one external transaction must reach this wallet group, worth 200 / 50,000 BTC =
        // 0.004 BTC = 400,000 sats.
        assertEquals(400_000L, server.ledger.txs.values.single { it.isExternal && it.account.walletGroup.id == wallet }.total)
    }

    @Test
    fun cardBuyAboveTheDailyLimitIsRefused() {
        // Its own wallet and, through bio, its own street, so no other test's purchases count
        // towards this limit.
        val wallet = walletGroupId(withMobileKey())
        // The first purchase of $900 has to pass, so the day's limit is at least that.
        cardBuy(wallet, 900.0)
        // A second checkout of $200 would bring the day's total to $1,100; the test expects it
        // refused at checkout, without a callback being needed.
        val over = dispatched(BuyBitcoinReadyToCheckoutAction(200.0, 200.0, wallet, bio, FiatCurrency.USD))
        assertTrue(over.isFailure)
    }

    /** The Buy tab: the main screen on its "buy" start destination, as the buy screens' restart opens it. */
    private fun buyTab(): MainActivity {
        // The start_destination extra selects the Buy route as the bottom navigation's first
        // screen.
        val tab = launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("start_destination", BottomNavigationRoute.Buy.route))
        // Waits until the Buy title shows anywhere on screen, compared without case, before any
        // tap is tried.
        settle { tab.texts().any { it.equals(tab.getString(R.string.buy_bitcoin_titlecase), true) } }
        return tab
    }

    /** Taps the Buy tab's control that shows, or is described by, [label]. */
    private fun MainActivity.tap(label: String) {
        // Picks the first semantics node with an OnClick action whose text equals label without
        // case, or whose content description list holds label exactly, and invokes that action;
        // with no match first throws, so a missing control fails the test here.
        nodes().first { n -> SemanticsActions.OnClick in n.config && (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(label, true) } ||
            label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * findViewById gives null for an id absent from the screen, and the call then throws instead
     * of clicking nothing.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads the shown text of a TextView by id as a plain string, for comparing with expected
     * strings.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types [digits] on the screen's number pad. */
    private fun Activity.type(digits: String) = digits.forEach {
        // Each character picks its pad button by its distance from '0', for example '7' - '0' = 7
        // selects btn_wallet_send_seven; any non-digit falls outside the ten-entry list and
        // throws.
        click(listOf(R.id.btn_wallet_send_zero, R.id.btn_wallet_send_one, R.id.btn_wallet_send_two, R.id.btn_wallet_send_three, R.id.btn_wallet_send_four,
            R.id.btn_wallet_send_five, R.id.btn_wallet_send_six, R.id.btn_wallet_send_seven, R.id.btn_wallet_send_eight, R.id.btn_wallet_send_nine)[it - '0'])
    }

    /** The bank status screen's action item for [field]. */
    private fun BuyBitcoinACHStatusActivity.item(field: ACHField): View? =
        findViewById<ViewGroup>(R.id.vg_action_item_container).children.firstOrNull { field in (it.tag as ACHActionItem).fields }

    /** Takes a photo on the attach sheet [from] opened: its camera screen opens and binds its camera, and the photo goes back to [from]. */
    private inline fun <reified C : Activity> photo(from: Activity) {
        // The attach sheet is expected to be the latest dialog shown; its capture button starts
        // the camera screen for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.capture_photo_btn).performClick()
        // The request is peeked before follow, so its intent is still at hand to route the photo
        // back to the same request.
        val request = shadowOf(from).peekNextStartedActivityForResult()
        // Opens the camera screen of type C that the capture button started.
        val camera = follow<C>(from)
        // Waits until the camera screen's preview has a SurfaceView, which only happens after
        // DeviceCamera.install has given it cameras to bind.
        settle { DeviceCamera.bound(camera) }
        // Answers the peeked request with RESULT_OK and the path of a fresh JPEG under
        // picture_file_path, as the camera screen would.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("picture_file_path", DeviceCamera.photo().path))
    }

    /** [withMobileKey], the key backed up as a Drive backup records it: a keyset whose key isn't backed up takes no purchase. */
    private fun withBackedUpMobileKey(email: String = "user${System.nanoTime()}@example.com") {
        // Records a seed phrase backup check for the new mobile key's device at the current time
        // in milliseconds, which the buy flow looks for before it allows a purchase.
        supplied<Repository>().save(lastSeedPhraseBackupCheck(mobileDeviceId(withMobileKey(email))), BigDecimal.valueOf(System.currentTimeMillis()))
    }

    @Test
    fun newBuyerIsApprovedAfterTheDetailScreensAndDocuments() {
        // Starts from a backed-up mobile key, so the Buy tab goes on into the bank onboarding
        // rather than stopping at the backup.
        withBackedUpMobileKey()
        // Must come before any camera screen opens, as photo waits for a bound camera.
        DeviceCamera.install(context)
        val tab = buyTab()
        tab.tap(tab.getString(R.string.buy_bitcoin_titlecase))
        val info = follow<BuyBitcoinACHInfoActivity>(tab)
        // The info screen's primary button starts the status screen, which is awaited on the next
        // line before follow opens it.
        info.click(casa.keymaster.R.id.btn_primary)
        settle { shadowOf(info).peekNextStartedActivity() != null }
        val status = follow<BuyBitcoinACHStatusActivity>(info)
        // The action items load asynchronously; the legal name item marks that the list is filled.
        settle { status.item(ACHField.IndividualLegalName) != null }
        // the government ID still to come needs the buyer's attention
        settle { status.findViewById<View>(R.id.btn_account_status_pink).isShown }
        // The pink badge must carry the attention-needed text while documents are still to come.
        assertEquals(status.getString(R.string.attention_needed_caps), status.text(R.id.btn_account_status_pink))

        // The detail screens from the status screen's item: typed the first time; opened again, each shows what was entered and goes on.
        fun details(typed: Boolean) {
            // The name item opens the first of six detail screens, each followed from the one
            // before it.
            status.item(ACHField.IndividualLegalName)!!.performClick()
            val name = follow<BuyBitcoinACHNameActivity>(status)
            // Only typed on the first pass; on the second pass the screen must already hold the
            // name for the primary button to go on.
            if (typed) name.findViewById<EditText>(R.id.input).setText("Ada Lovelace")
            name.click(casa.keymaster.R.id.btn_primary)
            // the email is the user's own
            val email = follow<BuyBitcoinACHEmailEntryActivity>(name)
            email.click(casa.keymaster.R.id.btn_primary)
            val birthday = follow<BuyBitcoinACHBirthdayEntryActivity>(email)
            // Typed on the number pad as eight digits, month, day and year: 03 07 1988.
            if (typed) birthday.type("03071988")
            birthday.click(casa.keymaster.R.id.btn_primary)
            val phone = follow<BuyBitcoinACHPhoneEntryActivity>(birthday)
            // Ten digits typed on the pad, without a country code.
            if (typed) phone.type("2175550134")
            phone.click(casa.keymaster.R.id.btn_primary)
            val address = follow<BuyBitcoinACHAddressEntryActivity>(phone)
            // Only the fields the address screen requires here are filled; the second line is left
            // empty.
            if (typed) mapOf(R.id.input_address1 to "12 Main St", R.id.input_city to "Springfield", R.id.input_state to "IL", R.id.input_postal to "62701")
                .forEach { (id, value) -> address.findViewById<EditText>(id).setText(value) }
            address.click(casa.keymaster.R.id.btn_primary)
            val ssn = follow<BuyBitcoinACHSSNEntryActivity>(address)
            // Nine digits, the form the SSN screen takes on its pad.
            if (typed) ssn.type("123456789")
            ssn.click(casa.keymaster.R.id.btn_primary)
            // The SSN screen submits and starts its next screen; the wait keeps the second pass
            // from starting before the first has finished.
            settle { shadowOf(ssn).peekNextStartedActivity() != null }
        }
        // First pass enters every detail.
        details(typed = true)
        // Second pass checks that each screen comes back filled with what was entered and still
        // lets the buyer go on.
        details(typed = false)

        // The government ID item opens the document capture screen, where front and back are
        // photographed in turn.
        status.item(ACHField.IndividualGovernmentId)!!.performClick()
        val id = follow<BuyBitcoinACHDocumentCaptureActivity>(status)
        listOf(R.id.vg_front_image, R.id.vg_back_image).forEach { side ->
            id.click(side)
            photo<GovernmentIdCameraActivity>(id)
            // Each side's view is expected to become activated once its photo has come back,
            // before the other side is taken.
            settle { id.findViewById<View>(side).isActivated }
        }
        id.click(casa.keymaster.R.id.btn_primary)
        // The capture screen finishes after submitting, which returns control to the status screen
        // for the next item.
        settle { id.isFinishing }

        status.item(ACHField.IndividualProofOfAddress)!!.performClick()
        val proof = follow<BuyBitcoinACHProofAddressActivity>(status)
        // The first document type in the list is chosen; photo then expects the attach sheet that
        // choice opened.
        proof.findViewById<ViewGroup>(R.id.vg_doc_container).getChildAt(0).performClick()
        photo<ProofAddressIdCameraActivity>(proof)
        proof.click(casa.keymaster.R.id.btn_primary)
        settle { proof.isFinishing }

        // The ACH authorization form item opens the selfie screen, which needs a photo like the
        // documents.
        status.item(ACHField.IndividualAchAuthorizationForm)!!.performClick()
        val selfie = follow<BuyBitcoinACHSelfieActivity>(status)
        selfie.click(R.id.vg_item_add)
        photo<ACHSelfieCameraActivity>(selfie)
        selfie.click(casa.keymaster.R.id.btn_primary)
        settle { selfie.isFinishing }

        // reviewed and approved; the bank account is still to come
        val approved = status.getString(R.string.approved_caps)
        // The approved text may appear on any of the three status badges, so each shown one is
        // checked until one carries it.
        settle { listOf(R.id.btn_account_status_white, R.id.btn_account_status_green, R.id.btn_account_status_pink).any { status.findViewById<View>(it).isShown && status.text(it) == approved } }
        // Once approved, the primary button restarts the main screen on the Buy tab.
        status.click(casa.keymaster.R.id.btn_primary)
        val restarted = follow<MainActivity>(status)
        // The restarted main screen is waited on like buyTab waits, before its Buy control is
        // tapped.
        settle { restarted.texts().any { it.equals(restarted.getString(R.string.buy_bitcoin_titlecase), true) } }
        restarted.tap(restarted.getString(R.string.buy_bitcoin_titlecase))
        // With approval in place but no bank account yet, tapping Buy is expected to open the
        // amount screen.
        follow<BuyBitcoinAmountActivity>(restarted)
    }

    /** A buyer whose details (with [ssn]) and documents are in, as the bank screens send them. */
    private fun kycBuyer(ssn: String = "123456789") {
        // The bank account is created first, as the detail and document updates below apply to it.
        succeeded(SendWyreAccountAction())
        // Sends the details as one update, with a fixed birthday and phone and the given ssn, as
        // the detail screens would.
        succeeded(SendWyrePersonalDetailsUpdateAction(SendWyrePersonalDetailsModel("Ada Lovelace", "ada@example.com", LocalDate(1990, 7, 4), "+12175550100",
            ACHAddress("12 Main St", null, "Springfield", "IL", "62701", "US"), ssn)))
        // Three documents, each with its own fresh JPEG, covering the three document items the
        // status screen lists.
        listOf(ACHField.IndividualGovernmentId, ACHField.IndividualProofOfAddress, ACHField.IndividualAchAuthorizationForm).forEach {
            succeeded(SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction(it, ACHFieldType.DOCUMENT, listOf(DeviceCamera.photo())))
        }
    }

    @Test
    fun aDetailFailingTheReviewGoesBackToTheBuyer() {
        withMobileKey()
        // An SSN the test expects the review to reject, so the account stays open rather than
        // approved.
        kycBuyer(ssn = "000123456")
        assertEquals(ACHAccountStatus.Open.str, state.sendWyreAccount!!.status)
        // The SSN entry screen, opened directly, is expected to show the review's message for the
        // rejected field.
        val ssn = launch<BuyBitcoinACHSSNEntryActivity>()
        settle { ssn.findViewById<View>(R.id.tv_error_msg).isShown }
        assertEquals("The SSN is not valid.", ssn.text(R.id.tv_error_msg))

        // Replacing just the rejected field is enough for the account to become approved.
        succeeded(SendWyreFieldUpdateAction.SendWyreStringUpdateAction(ACHField.IndividualSsn, "123456789"))
        assertEquals(ACHAccountStatus.Approved.str, state.sendWyreAccount!!.status)
    }

    @Test
    fun bankAccountIsLinkedThroughPlaid() {
        withMobileKey()
        kycBuyer()
        // The device's part: a portrait screen, which Plaid's Link asks for, and starting a screen no app declares fails.
        shadowOf(context.packageManager).setSystemFeature("android.hardware.screen.portrait", true)
        // checkActivities makes starting a screen that no app declares fail, so the Link screen's
        // start is checked against the manifest.
        shadowOf(context as android.app.Application).checkActivities(true)
        val status = launch<BuyBitcoinACHStatusActivity>()
        // The source-of-funds item appears only after the account loads.
        settle { status.item(ACHField.IndividualSourceOfFunds) != null }
        status.item(ACHField.IndividualSourceOfFunds)!!.performClick()
        settle { shadowOf(status).peekNextStartedActivityForResult() != null }
        // Taking, not peeking, the started request: its intent must name Plaid's LinkActivity and
        // is reused to answer it.
        val link = shadowOf(status).nextStartedActivityForResult.intent
        assertEquals(LinkActivity::class.java.name, link.component?.className)

        // Plaid's Link screen (the host's part) answers with the public token of the account the buyer picked.
        val account = LinkAccount(id = "account-1", name = "Checking", mask = "0000", subtype = LinkAccountSubtype.DEPOSITORY.CHECKING, verificationStatus = null)
        // A fresh public token for each run, with one checking account picked.
        val picked = LinkSuccess("public-sandbox-${UUID.randomUUID()}", LinkSuccessMetadata(null, listOf(account), "session-1", "{}"))
        // The result goes back to the status screen under the intent of the request it made, with
        // the LinkSuccess under link_result.
        shadowOf(status).receiveResult(link, 96171, Intent().putExtra("link_result", picked))
        // the app's bank account: the payment method the stand-in made from Plaid's processor token
        settle { state.composite()?.buyBitcoinComposite?.achHasValidPaymentMethod() == true }
    }

    /** An approved buyer whose bank account Plaid linked; the user's email is verified, as buying asks. */
    private fun bankBuyer() {
        // A unique email, so the single lookup on the server's users finds just this user.
        val email = "user${System.nanoTime()}@example.com"
        withBackedUpMobileKey(email)
        // Marked verified on the server only; the login that follows lets the app see it.
        server.users.values.single { it.email == email }.verifiedEmail = true
        // Logs in again with the same email so the app's state holds the verified user.
        succeeded(LoginAction(email, PASSWORD, false, "4.0.1", null))
        kycBuyer()
        // Sends the Plaid public token and account id directly, as the link result would, skipping
        // the Link screen.
        succeeded(SendWyreFieldUpdateAction.SendWyrePlaidStringUpdateAction(ACHField.IndividualSourceOfFunds, "public-sandbox-1", "account-1"))
        settle { state.composite()?.buyBitcoinComposite?.achHasValidPaymentMethod() == true }
    }

    /** Opens the amount screen from the Buy tab, once the bank limits are loaded, and asks to buy [usd] dollars. */
    private fun amountScreen(usd: String): BuyBitcoinAmountActivity {
        val tab = buyTab()
        // The Buy control is tapped only after the account limits are in state, as the amount
        // screen's header shows them.
        settle { state.sendWyreAccountLimits != null }
        tab.tap(tab.getString(R.string.buy_bitcoin_titlecase))
        val amount = follow<BuyBitcoinAmountActivity>(tab)
        // Digits typed on the pad form whole dollars, for example "1234" for $1,234.
        amount.type(usd)
        return amount
    }

    @Test
    fun bankBuyIsReviewedAtThePriceWithItsFees() {
        bankBuyer()
        // Set after the buyer is made, so the quote on the review screen uses 38,765.
        server.prices["BTC"] = mutableMapOf("USD" to 38_765.0)
        val amount = amountScreen("1234")
        // the limits header, weekly then yearly
        val limits = amount.findViewById<TextSwitcher>(R.id.tv_limits_switcher)
        assertTrue(limits.isShown)
        // The switcher holds two views, weekly then yearly, with the amounts the server gives this
        // buyer.
        assertEquals(listOf(amount.getString(R.string.limits_weekly, "$5,000"), amount.getString(R.string.limits_yearly, "$100,000")),
            limits.children.map { (it as TextView).text.toString() }.toList())
        // The switcher is expected to show the yearly view at this point.
        assertEquals(amount.getString(R.string.limits_yearly, "$100,000"), (limits.currentView as TextView).text.toString())

        // The primary button opens the frequency dialog before any review screen.
        amount.click(casa.keymaster.R.id.btn_primary)
        // one time is the frequency chosen first
        ShadowDialog.getLatestDialog().findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        settle { shadowOf(amount).peekNextStartedActivity() != null }
        val review = follow<BuyBitcoinACHConfirmationActivity>(amount)
        // $1,234 less the 0.75% processing fee and 2,000 sats of network fee, at the stand-in's price
        assertEquals("$38,765", review.text(R.id.tv_price))
        // 0.75% of $1,234 is 9.255, shown and charged as $9.25.
        assertEquals("$9.25", review.text(R.id.tv_processing_fees))
        // 2,000 sats at 38,765 is 0.00002 × 38,765 = 0.7753, shown as $0.78.
        assertEquals("$0.78", review.text(R.id.tv_mining_fees))
        // (1,234 − 9.25) / 38,765 = 0.03159422 BTC, less 0.00002 for the network fee, gives
        // 0.03157422; only the first six decimals are checked, and the message is the shown text.
        assertTrue(review.text(R.id.tv_btc_amt), review.text(R.id.tv_btc_amt).startsWith("0.031574"))

        review.click(casa.keymaster.R.id.btn_primary)
        // Confirming starts the next screen; the wait ensures the order was placed before history
        // is read.
        settle { shadowOf(review).peekNextStartedActivity() != null }
        succeeded(BuyBitcoinTxHistoryRefreshAction())
        val order = state.buyBitcoinTxHistory!!.single()
        // The order is pending with 1234.00 dollars and 3,157,422 sats, the 3,159,422 the net
        // dollars buy less the 2,000 sats network fee.
        assertEquals(Triple("PENDING", "1234.00", "3157422"), Triple(order.status, order.currencyAmount, order.destinationAmount))
    }

    @Test
    fun debitCardIsChosenAsTheSourceOnTheAmountScreen() {
        bankBuyer()
        val amount = amountScreen("120")
        // With a linked bank account the amount screen starts on the bank as its source.
        assertEquals(amount.getString(R.string.buy_with_bank_account), amount.text(R.id.tv_source))
        // Opens the source picker; the debit card row in it switches the source.
        amount.click(R.id.btn_select_source)
        amount.click(R.id.vg_debit_card_container)
        assertEquals(amount.getString(R.string.buy_with_debit_card), amount.text(R.id.tv_source))
    }

    @Test
    fun weeklyBankBuyRepeatsAndIsStoppedFromThePurchaseHistory() {
        bankBuyer()
        // Set after the buyer is made, so the recurring review shows this rate.
        server.prices["BTC"] = mutableMapOf("USD" to 41_000.0)
        val amount = amountScreen("120")
        amount.click(casa.keymaster.R.id.btn_primary)
        // The weekly row is picked before confirming, in the same dialog that one-time purchases
        // confirm in.
        ShadowDialog.getLatestDialog().apply {
            findViewById<View>(R.id.vg_weekly).performClick()
            findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        }
        settle { shadowOf(amount).peekNextStartedActivity() != null }
        // A recurring frequency leads to the recurring confirmation screen, not the one-time
        // review.
        val review = follow<BuyBitcoinRecurringConfirmationActivity>(amount)
        assertEquals(review.getString(BuyFrequency.Weekly.getTextResource()), review.text(R.id.tv_recurring_label))
        assertEquals("$41,000", review.text(R.id.tv_price))
        review.click(casa.keymaster.R.id.btn_primary)
        // The order is created with frequency WEEKLY; the wait holds until exactly one repeat
        // order exists.
        settle { state.repeatBuyOrders.singleOrNull()?.frequency == "WEEKLY" }
        assertTrue(state.repeatBuyOrders.single().active)

        // the purchase history, from the Buy tab's top bar
        val tab = buyTab()
        // The history opens from the icon whose content description is RoundedInfoIcon, matched
        // exactly by tap.
        tab.tap("RoundedInfoIcon")
        val history = follow<BuyBitcoinTxHistoryActivity>(tab)
        val rows = history.findViewById<RecyclerView>(casa.keymaster.R.id.recycler_view)
        // The row's bitcoin amount fills in after the list loads; only then are its settings
        // opened.
        settle { rows.adapter?.itemCount == 1 && rows.getChildAt(0)?.findViewById<TextView>(R.id.tv_btc_amt)?.text?.isNotBlank() == true }
        // The settings icon opens the dialog with the cancel control.
        history.click(R.id.iv_settings)
        val stop = ArrayList<View>().also {
            // findViewsWithText matches any view whose text contains the cancel string,
            // case-insensitively, in the dialog's whole view tree.
            ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, history.getString(R.string.cancel_titlecase), View.FIND_VIEWS_WITH_TEXT)
        }
        // Exactly one match is required, so a second cancel-like text in the dialog fails the
        // test.
        stop.single().performClick()
        // The order is kept but marked inactive once stopped.
        settle { !state.repeatBuyOrders.single().active }
    }
}
