/*
 * Exercises key and keyset jobs end to end through the app's activities and redux actions,
 * checking each result both in local state and in the server's ledger. KeysetJobTest builds the
 * fixtures the tests start from: a phone keyset with its mobile key, a multisig keyset granted by
 * a plan set on the server, hardware keys added from xpub QR codes, and a hardware key replaced
 * after being marked compromised. The fixtures build on each other in order: multisigAccount
 * starts from multisigKeyset, and replaceHardwareKey expects an active device at location "f".
 * Screens are driven by clicking views and following the activity each click starts, with waits on
 * state between steps.
 */
package casa.keys.vault.jobs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Keys
import casa.keys.vault.activity.ArchivedWalletAccountsActivity
import casa.keys.vault.activity.ConfirmMarkCompromisedActivity
import casa.keys.vault.activity.DeviceKeyDetailActivity
import casa.keys.vault.activity.DeviceKeysActivity
import casa.keys.vault.activity.LinkNewDeviceChooserActivity
import casa.keys.vault.activity.QRWalletLinkFirstInfoActivity
import casa.keys.vault.activity.SecurityAnswerCreationActivity
import casa.keys.vault.activity.SilverWelcomeActivity
import casa.keys.vault.activity.SilverWelcomeKeyBackupActivity
import casa.keys.vault.activity.SwitchKeySetupInfoActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.activity.TransferInfoActivity
import casa.keys.vault.activity.TransferWalletSelectionActivity
import casa.keys.vault.activity.TwoHardwareKeysCheckActivity
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.MobileSetupActivity
import casa.keys.vault.activity.MultiSigSecurityReviewActivity
import casa.keys.vault.logic.DeviceStatusLogic
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.InternetConnectionStateAction
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.action.UpdateExpectedLocationsTypeAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.keysetComposite
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared setup of the key, send, receive and recovery jobs: the user's keysets, with the stand-in's copy at hand. */
abstract class KeysetJobTest : JobTest() {
    /**
     * Throws until the phone keyset's id is in state, so use it only after loggedIn has settled or
     * after a fixture such as payAccount.
     */
    protected val phoneGroupId get() = state.phoneDeviceGroupId!!

    /** A new user with the mobile key set up, online; returns the phone keyset's (pay) account. */
    protected fun payAccount(): WalletAccount {
        val groupId = withMobileKey()
        succeeded(InternetConnectionStateAction(true))
        // single fails if the phone keyset has no account yet or more than one, so the test stops
        // here rather than using the wrong account.
        return state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == groupId }
    }

    /** A new user's 2-of-3 keyset (or [label]), which a paid plan brings (the stand-in's Billing answers unpaid, so the plan is given on the server). */
    protected fun multisigKeyset(label: String = "Basic Multisig", plan: String = "gold"): String {
        val email = loggedIn()
        succeeded(InternetConnectionStateAction(true))
        // The plan is changed on the server's user record, and the keyset is created there
        // directly; the app learns of both only through the refresh dispatched next.
        server.users.values.single { it.email == email }.let { it.role = plan; server.ledger.newGroup(it, label) }
        succeeded(KeysetGroupsUpdatedAction())
        // The keyset is looked up by label, so two keysets with the same label would make the
        // returned id ambiguous.
        settle { state.deviceGroupForLabel(label) != null }
        return state.deviceGroupForLabel(label)!!.id!!
    }

    /** The QR a hardware wallet shows for its xpub (crypto-hdkey). */
    protected fun xpubQr(seed: Byte) = HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { seed }).let {
        // Fills all 32 seed bytes with the same value, so a given seed always gives the same key;
        // seeds 9 and 10 give the two different keys used below. Returns the UR-encoded QR text
        // first and the base58 xpub second, so a test can scan one and compare the other with what
        // the server stored.
        UREncoder.encode(CryptoHDKey(it.pubKey, it.chainCode).toUR()) to it.serializePubB58(MainNetParams.get())
    }

    /** The 2-of-3 keyset with its mobile and hardware keys, so that its wallet opens; returns the wallet's account. */
    protected fun multisigAccount(): WalletAccount {
        val keyset = multisigKeyset()
        succeeded(SetupMobileKeyAction(keyset))
        // Both the mobile key and the hardware key at "f" must be on the keyset before the wait
        // below can see its wallet account.
        succeeded(AirGapXPubFoundAction(keyset, "f", xpubQr(9).first, "keystone"))
        settle { state.walletAccounts?.any { it.walletGroup?.deviceGroupId == keyset } == true }
        return state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == keyset }
    }

    /** The keyset's hardware key is marked compromised and a new one connected in its place, as after the key's status screen. */
    protected fun replaceHardwareKey(keyset: String) {
        // The device to compromise is found on the server as the active one at "f", so this must
        // run before the new key makes a different device active there.
        succeeded(MarkQueuedDevicesCompromisedAction(serverGroup(keyset).active("f")!!.id))
        // Seed 10 differs from the seed 9 used in multisigAccount, so the server gets a genuinely
        // new xpub rather than the same key again.
        succeeded(AirGapXPubFoundAction(keyset, "f", xpubQr(10).first, "keystone"))
        succeeded(KeysetGroupsUpdatedAction())
    }

    /**
     * mapOf keeps insertion order, so answerQuestions walks the screens in this order.
     */
    protected val answers = mapOf("First pet?" to "Rex", "Street you grew up on?" to "Elm", "Favourite teacher?" to "Ms Lee")

    /** Each answer through its screen, confirmed in the dialog, as the app sets them up (the vendor key's part of a Basic Multisig). */
    protected fun answerQuestions() = answers.forEach { (question, answer) ->
        val screen = launch<SecurityAnswerCreationActivity>(SecurityAnswerCreationActivity.intent(context, question))
        screen.findViewById<EditText>(R.id.input_answer).setText(answer)
        screen.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        // Each answer is only saved after the confirmation dialog's positive button; the wait
        // below then checks that the success screen was started before the next question begins.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        settle { shadowOf(screen).nextStartedActivity?.component?.className == GenericSuccessActivity::class.java.name }
    }

    /** A key replacement's transfer, as the keyset offers it: its information, the wallet, then the transaction's signatures, where the mobile key signs. */
    protected fun signTransferWithMobileKey(keyset: String): TransactionSignaturesStatusActivity {
        val info = launch<TransferInfoActivity>(TransferInfoActivity.intent(context, keyset))
        info.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        val selection = follow<TransferWalletSelectionActivity>(info)
        val wallets = selection.findViewById<ViewGroup>(R.id.wallet_list_container)
        // The wait for exactly one row means the user has only this keyset's wallet to transfer
        // from.
        settle { wallets.childCount == 1 }
        wallets.getChildAt(0).performClick()
        val status = follow<TransactionSignaturesStatusActivity>(selection)
        val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
        // The wait uses a safe cast, so rows whose tag is not yet a DisplayModel are skipped while
        // the list fills in; the click below then needs exactly one row for location "a".
        settle { rows.children.any { (it.tag as? DisplayModel)?.locationType == "a" } }
        rows.children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
        return status
    }

    /** The status screen's broadcast, once it shows enough signatures. */
    protected fun TransactionSignaturesStatusActivity.broadcast() {
        val broadcast = findViewById<View>(casa.keymaster.R.id.btn_continue)
        // The button stays hidden until enough signatures are shown, so clicking before it turns
        // visible would do nothing.
        settle { broadcast.visibility == View.VISIBLE }
        broadcast.performClick()
    }

    /**
     * Flattens every server group into its wallet groups and their accounts; single throws if the
     * id is missing or appears twice.
     */
    internal fun onServer(accountId: String) = server.ledger.groups.flatMap { it.walletGroups }.flatMap { it.accounts }.single { it.id == accountId }
    internal fun serverGroup(id: String) = server.ledger.groups.single { it.id == id }
}

/** Area E: keys and keysets. */
class KeysTest : KeysetJobTest() {
    @Test
    fun mobileKeyIsSetUpOnItsScreenOnce() {
        loggedIn()
        settle { state.phoneDeviceGroupId != null }
        val setup = launch<MobileSetupActivity>(MobileSetupActivity.intent(context, phoneGroupId))
        // keyCreated only says the screen has finished; the checks below confirm what the server
        // and local state received.
        settle { setup.keyCreated }
        val onServer = serverGroup(phoneGroupId).devices.single()
        assertEquals("a", onServer.locationType)
        // Waits until local state holds exactly one device whose xpub matches the server's,
        // meaning the app has reloaded the keyset.
        settle { state.deviceGroupFromId(phoneGroupId)!!.devices.singleOrNull()?.xpub == onServer.xpub }
        settle { state.walletAccounts?.size == 1 }
        // Until the key is backed up, its keyset asks for a backup.
        assertEquals(DeviceGroupStatus.UnRestricted.BackupMissing, Dispatcher.keysetComposite!!.deviceGroupState(phoneGroupId)!!.status)

        // Setting it up again keeps the key.
        succeeded(SetupMobileKeyAction(phoneGroupId))
        // Comparing the whole list against the earlier device shows a second setup neither added a
        // key nor replaced the first.
        assertEquals(listOf(onServer), serverGroup(phoneGroupId).devices)
    }

    @Test
    fun welcomeTourGoesOnToTheBackupWhenTheKeyIsAlreadySetUp() {
        withMobileKey()
        val welcome = launch<SilverWelcomeActivity>()
        // Two presses of the primary button step through the tour; since the key already exists,
        // the next screen is the backup instead of key setup.
        repeat(2) { welcome.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick() }
        assertEquals(SilverWelcomeKeyBackupActivity::class.java.name, shadowOf(welcome).nextStartedActivity?.component?.className)
    }

    @Test
    fun securityReviewListsTheMobileKeyAndOpensItsStatus() {
        payAccount()
        val review = launch<MultiSigSecurityReviewActivity>(MultiSigSecurityReviewActivity.intent(context, "Phone", true))
        val keys = review.findViewById<ViewGroup>(R.id.key_list_container)
        // Rows are filled in asynchronously, so the first row is clicked only once one exists.
        settle { keys.childCount > 0 }
        keys.getChildAt(0).performClick()
        val status = follow<DeviceStatusActivity>(review)
        settle { status.findViewById<View>(R.id.btn_perform_hc)?.visibility == View.VISIBLE }
    }

    @Test
    fun hardwareKeyIsAddedFromItsXpubQrAndOtherCodesAreRefused() {
        val keyset = multisigKeyset()
        val (qr, xpub) = xpubQr(7)
        // A UR that holds no key is refused, and the server keeps only its device at "e"; nothing
        // is added at "f".
        assertTrue(dispatched(AirGapXPubFoundAction(keyset, "f", "ur:bytes/notakey", "keystone")).isFailure)
        assertEquals(listOf("e"), serverGroup(keyset).devices.map { it.locationType })

        succeeded(AirGapXPubFoundAction(keyset, "f", qr, "keystone"))
        // The stored xpub must equal the base58 form of the key in the QR, which proves the app
        // decoded the scanned code.
        assertEquals(xpub, serverGroup(keyset).active("f")!!.xpub)
        settle { state.deviceGroupFromId(keyset)!!.devices.any { it.locationType == "f" } }
    }

    @Test
    fun keyIsMarkedCompromisedFromItsStatusScreen() {
        payAccount()
        val status = launch<DeviceStatusActivity>(DeviceStatusActivity.intent(context, "a", phoneGroupId, true))
        status.onActionClick(DeviceStatusLogic.Action.MarkCompromised)   // the key's "mark compromised" row
        // The status screen asks for confirmation with startActivityForResult, so the request is
        // read back here and launched by hand.
        val asked = shadowOf(status).nextStartedActivityForResult
        val confirm = launch<ConfirmMarkCompromisedActivity>(asked.intent)
        confirm.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        // Robolectric does not pass the confirmation's result back automatically, so RESULT_OK is
        // delivered to the status screen, which then marks the key compromised.
        shadowOf(status).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle { !serverGroup(phoneGroupId).devices.single().active }
    }

    @Test
    fun compromisedKeyWaitsInTheQueueWhileOffline() {
        payAccount()
        val device = state.deviceGroupFromId(phoneGroupId)!!.devices.single()
        succeeded(InternetConnectionStateAction(false))
        // Offline, the compromise is only queued; the server's device stays active.
        succeeded(MarkQueuedDevicesCompromisedAction(device.id!!))
        assertTrue(serverGroup(phoneGroupId).devices.single().active)

        succeeded(InternetConnectionStateAction(true))
        // With no device id this action sends what is already queued, and the device now turns
        // inactive on the server.
        succeeded(MarkQueuedDevicesCompromisedAction())
        assertFalse(serverGroup(phoneGroupId).devices.single().active)
    }

    @Test
    fun expectedKeyLocationsChangeOnlyToASetupOfTheKeysetsSize() {
        val keyset = multisigKeyset()
        succeeded(UpdateExpectedLocationsTypeAction(keyset, DeviceGroup.KeySetupType.TwoHW))
        assertEquals(setOf("b", "d", "e"), serverGroup(keyset).expected.toSet())
        // A setup that does not fit the keyset's size is refused and the expected locations stay
        // as the previous setup left them.
        assertTrue(dispatched(UpdateExpectedLocationsTypeAction(keyset, DeviceGroup.KeySetupType.StandardKeyShield)).isFailure)
        assertEquals(setOf("b", "d", "e"), serverGroup(keyset).expected.toSet())
    }

    @Test
    fun setUpKeysetSwitchesToTwoHardwareKeys() {
        val keyset = multisigAccount().walletGroup!!.deviceGroupId
        val info = launch<SwitchKeySetupInfoActivity>(SwitchKeySetupInfoActivity.intent(context, state.deviceGroupFromId(keyset)!!))
        info.findViewById<View>(R.id.btn_continue).performClick()
        val check = follow<TwoHardwareKeysCheckActivity>(info)
        check.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        val chooser = follow<LinkNewDeviceChooserActivity>(check)
        chooser.findViewById<View>(R.id.iv_keystone).performClick()
        chooser.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        // The chooser starts its next screen only after work has settled; peeking does not consume
        // it, so follow can still take it.
        settle { shadowOf(chooser).peekNextStartedActivity() != null }
        follow<QRWalletLinkFirstInfoActivity>(chooser)
        // Reaching the QR linking screen has already made two hardware keys the expected setup,
        // shown by the server's expected locations.
        assertEquals(setOf("b", "d", "e"), serverGroup(keyset).expected.toSet())
    }

    @Test
    fun keyDetailShowsTheKeysYpubAndMasterFingerprint() {
        payAccount()
        val xpub = state.deviceGroupFromId(phoneGroupId)!!.devices.single().xpub!!
        val keys = launch<DeviceKeysActivity>(DeviceKeysActivity.intent(context, "a", phoneGroupId))
        val rows = keys.findViewById<ViewGroup>(R.id.vg_key_list_container)
        settle { rows.childCount == 1 }
        rows.getChildAt(0).performClick()
        val detail = follow<DeviceKeyDetailActivity>(keys)
        // The path passed to getYPub is the three child numbers 49, 0 and 0, and the screen must
        // show the same ypub.
        val accountPath = listOf(ChildNumber(49), ChildNumber(0), ChildNumber(0))
        assertEquals(supplied<Keys>().getYPub(xpub, accountPath, MainNetParams.get()), detail.findViewById<TextView>(R.id.tv_xpub).text.toString())
        // The fingerprint is written as eight zero-padded hex digits, so a fingerprint of 0x1a2b
        // would be shown as 00001a2b.
        assertEquals("%08x".format(DeterministicKey.deserializeB58(xpub, MainNetParams.get()).fingerprint),
            detail.findViewById<TextView>(R.id.tv_master_fingerprint_value).text.toString())
    }

    @Test
    fun replacedKeyOpensANewAccountAndTheOldOneIsArchived() {
        val old = multisigAccount()
        val keyset = old.walletGroup!!.deviceGroupId
        replaceHardwareKey(keyset)
        // The security review reads the replacement, not the compromised key, at its location.
        settle { Dispatcher.keysetComposite?.deviceGroupState(keyset)?.keys?.single { it.locationType == "f" }?.status == DeviceGroupStatus.Key.Status.Ok }
        val walletGroup = state.walletGroups!!.single { it.deviceGroupId == keyset }
        // The newest account is expected first in the wallet group, so a new active id here means
        // the replacement opened a new account.
        val current = walletGroup.walletAccounts.first()
        assertTrue(current.active && current.id != old.id)
        // The new account's key at "f" must be the device now active on the server, not the
        // compromised one.
        assertEquals(serverGroup(keyset).active("f")!!.id, current.keys!!.single { it.locationType == "f" }.deviceId)

        val archived = launch<ArchivedWalletAccountsActivity>(ArchivedWalletAccountsActivity.intentWalletGroup(context, walletGroup.id))
        val list = archived.findViewById<RecyclerView>(R.id.recycler_view)
        // Exactly one archived account is listed, namely the account used before the key was
        // replaced.
        settle { list.adapter?.itemCount == 1 }
    }
}
