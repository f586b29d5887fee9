package casa.keys.vault.jobs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import casa.keys.vault.R
import casa.keys.vault.activity.ConfirmMarkCompromisedActivity
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.MobileSetupActivity
import casa.keys.vault.activity.MultiSigSecurityReviewActivity
import casa.keys.vault.logic.DeviceStatusLogic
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
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Shared setup of the key, send, receive and recovery jobs: the user's keysets, with the stand-in's copy at hand. */
abstract class KeysetJobTest : JobTest() {
    protected val phoneGroupId get() = state.phoneDeviceGroupId!!

    /** A new user with the mobile key set up, online; returns the phone keyset's (pay) account. */
    protected fun payAccount(): WalletAccount {
        val groupId = withMobileKey()
        succeeded(InternetConnectionStateAction(true))
        return state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == groupId }
    }

    /** A new user's 2-of-3 keyset, which a paid plan brings (the stand-in's Billing answers unpaid, so the plan is given on the server). */
    protected fun multisigKeyset(label: String = "Basic Multisig"): String {
        val email = loggedIn()
        succeeded(InternetConnectionStateAction(true))
        server.users.values.single { it.email == email }.let { it.role = "gold"; server.ledger.newGroup(it, label) }
        succeeded(KeysetGroupsUpdatedAction())
        settle { state.deviceGroupForLabel(label) != null }
        return state.deviceGroupForLabel(label)!!.id!!
    }

    /** The QR a hardware wallet shows for its xpub (crypto-hdkey). */
    protected fun xpubQr(seed: Byte) = HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { seed }).let {
        UREncoder.encode(CryptoHDKey(it.pubKey, it.chainCode).toUR()) to it.serializePubB58(MainNetParams.get())
    }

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
        settle { setup.keyCreated }
        val onServer = serverGroup(phoneGroupId).devices.single()
        assertEquals("a", onServer.locationType)
        settle { state.deviceGroupFromId(phoneGroupId)!!.devices.singleOrNull()?.xpub == onServer.xpub }
        settle { state.walletAccounts?.size == 1 }

        // Setting it up again keeps the key.
        succeeded(SetupMobileKeyAction(phoneGroupId))
        assertEquals(listOf(onServer), serverGroup(phoneGroupId).devices)
    }

    @Test
    fun securityReviewListsTheMobileKeyAndOpensItsStatus() {
        payAccount()
        val review = launch<MultiSigSecurityReviewActivity>(MultiSigSecurityReviewActivity.intent(context, "Phone", true))
        val keys = review.findViewById<ViewGroup>(R.id.key_list_container)
        settle { keys.childCount > 0 }
        keys.getChildAt(0).performClick()
        val status = follow<DeviceStatusActivity>(review)
        settle { status.findViewById<View>(R.id.btn_perform_hc)?.visibility == View.VISIBLE }
    }

    @Test
    fun hardwareKeyIsAddedFromItsXpubQrAndOtherCodesAreRefused() {
        val keyset = multisigKeyset()
        val (qr, xpub) = xpubQr(7)
        assertTrue(dispatched(AirGapXPubFoundAction(keyset, "f", "ur:bytes/notakey", "keystone")).isFailure)
        assertEquals(listOf("e"), serverGroup(keyset).devices.map { it.locationType })

        succeeded(AirGapXPubFoundAction(keyset, "f", qr, "keystone"))
        assertEquals(xpub, serverGroup(keyset).active("f")!!.xpub)
        settle { state.deviceGroupFromId(keyset)!!.devices.any { it.locationType == "f" } }
    }

    @Test
    fun keyIsMarkedCompromisedFromItsStatusScreen() {
        payAccount()
        val status = launch<DeviceStatusActivity>(DeviceStatusActivity.intent(context, "a", phoneGroupId, true))
        status.onActionClick(DeviceStatusLogic.Action.MarkCompromised)   // the key's "mark compromised" row
        val asked = shadowOf(status).nextStartedActivityForResult
        val confirm = launch<ConfirmMarkCompromisedActivity>(asked.intent)
        confirm.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        shadowOf(status).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle { !serverGroup(phoneGroupId).devices.single().active }
    }

    @Test
    fun compromisedKeyWaitsInTheQueueWhileOffline() {
        payAccount()
        val device = state.deviceGroupFromId(phoneGroupId)!!.devices.single()
        succeeded(InternetConnectionStateAction(false))
        succeeded(MarkQueuedDevicesCompromisedAction(device.id!!))
        assertTrue(serverGroup(phoneGroupId).devices.single().active)

        succeeded(InternetConnectionStateAction(true))
        succeeded(MarkQueuedDevicesCompromisedAction())
        assertFalse(serverGroup(phoneGroupId).devices.single().active)
    }

    @Test
    fun expectedKeyLocationsChangeOnlyToASetupOfTheKeysetsSize() {
        val keyset = multisigKeyset()
        succeeded(UpdateExpectedLocationsTypeAction(keyset, DeviceGroup.KeySetupType.TwoHW))
        assertEquals(setOf("b", "d", "e"), serverGroup(keyset).expected.toSet())
        assertTrue(dispatched(UpdateExpectedLocationsTypeAction(keyset, DeviceGroup.KeySetupType.StandardKeyShield)).isFailure)
        assertEquals(setOf("b", "d", "e"), serverGroup(keyset).expected.toSet())
    }
}
