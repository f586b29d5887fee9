/*
 * Runs the mobile key's backup flows end to end on a JobTest. These are the QR backup shown by
 * ExportKeyBackupActivity and read back by ImportKeyBackupActivity or ImportKeyBackupAction, the
 * encrypted seed served by EncryptedKeyContentProvider, and the seed words behind a password
 * check. They also include the cloud backup made at set-up, restored later and found by the health
 * check. The helpers at the bottom drive the set-up steps, answer the sign-in request by feeding a
 * result to the screen that asked, and walk BackupNotFoundActivity. Tests compare what SafeStore
 * and Repository hold with the files server.drive keeps for each email.
 */
package casa.keys.vault.jobs

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.activity.BackupFailedActivity
import casa.keys.vault.activity.BackupNotFoundActivity
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.ExportKeyBackupActivity
import casa.keys.vault.activity.ImportKeyBackupActivity
import casa.keys.vault.activity.MobileSetupActivity
import casa.keys.vault.activity.SeedExportConfirmPasswordActivity
import casa.keys.vault.activity.SeedExportWordListActivity
import casa.keys.vault.data.GoogleDriveEncryptedBackup
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.joinCipherText
import casa.keys.vault.model.QrBackupCipherText
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ImportKeyBackupAction
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.EncryptedKeyContentProvider
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.util.keysetComposite
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * G: the mobile key's QR backup out and back in, the seed words behind the password check, and the cloud backup to
 * Google Drive (the stand-in server's): at set-up, restored on a new phone, found by the health check. Google sign-in's
 * answer, the signed-in account, is the host's part: the tests give it as the sign-in screen's result.
 */
class BackupTest : JobTest() {
    /**
     * Serializes the group's cipher texts from the dispatcher's keyset composite together with the
     * group id; the QR test compares against this text, and the import tests feed it in.
     */
    private fun backupOf(groupId: String) =
        JsonParser.serialize(QrBackupCipherText(groupId, Dispatcher.keysetComposite!!.getCipherTextsForDeviceGroup(groupId)))

    /** The QR code shown for the PDF holds the backup. (Writing the PDF needs PdfDocument's native part, which Robolectric lacks.) */
    @Test
    fun keyBackupIsShownAsAQrCodeForThePdf() {
        val groupId = withMobileKey()
        val export = launch<ExportKeyBackupActivity>(ExportKeyBackupActivity.intent(context, groupId))
        settle { export.ivQRCode.drawable != null }
        // The bitmap's ARGB pixels go to QRCodeReader through a luminance source and
        // HybridBinarizer, and the decoded text must equal backupOf.
        val qr = (export.ivQRCode.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals(backupOf(groupId), text)
    }

    @Test
    fun scannedKeyBackupRestoresTheMobileKey() {
        val groupId = withMobileKey()
        val deviceId = mobileDeviceId(groupId)
        val safeStore = supplied<SafeStore>()
        val words = safeStore[seedPhraseKey(deviceId)]!!
        val backup = backupOf(groupId)
        // The seed is removed only after the backup text is taken, so the words can only come back
        // through the import.
        safeStore.remove(seedPhraseKey(deviceId))

        val import = launch<ImportKeyBackupActivity>(ImportKeyBackupActivity.intent(context, groupId, deviceId))
        import.findViewById<View>(R.id.btn_primary).performClick()
        // The camera is the user's: the scanner's answer is the backup's text.
        shadowOf(import).receiveResult(shadowOf(import).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", backup))
        settle { dialogText(R.id.title) == import.getString(R.string.key_import_successful_sentencecase) }
        assertEquals(words, safeStore[seedPhraseKey(deviceId)])
    }

    @Test
    fun aDeviceWhoseKeyCantBeFetchedIsSkippedAndTheRestRestored() {
        val groupId = withMobileKey()
        val deviceId = mobileDeviceId(groupId)
        val safeStore = supplied<SafeStore>()
        val words = safeStore[seedPhraseKey(deviceId)]!!
        val cipherTexts = Dispatcher.keysetComposite!!.getCipherTextsForDeviceGroup(groupId)
        // An entry under a device id the keyset lacks, holding a copy of a real cipher text, is
        // put first in the map. The import still returns Success(1, 0) and restores the real
        // device's words.
        val backup = JsonParser.serialize(QrBackupCipherText(groupId, mapOf("unknown-device" to cipherTexts.values.first()) + cipherTexts))
        safeStore.remove(seedPhraseKey(deviceId))
        assertEquals(KeyBackupAction.Result.Success(1, 0), succeeded(ImportKeyBackupAction(backup)).result)
        assertEquals(words, safeStore[seedPhraseKey(deviceId)])
    }

    @Test
    fun backupOfAnotherKeysetOrNotABackupIsRefused() {
        // This backup is taken before the second withMobileKey call, so it belongs to another
        // group and must be refused as WrongDeviceGroup. Plain text fails as NotCorrectFormat.
        val other = backupOf(withMobileKey())
        withMobileKey()
        assertEquals(KeyBackupAction.Result.Failure.WrongDeviceGroup, succeeded(ImportKeyBackupAction(other)).result)
        assertEquals(KeyBackupAction.Result.Failure.NotCorrectFormat, succeeded(ImportKeyBackupAction("not a backup")).result)
    }

    /** Another app asks the companion key provider for the mobile key's encrypted seed, with a user's token (on its own thread, as a binder call comes). */
    @Test
    fun companionProviderGivesTheEncryptedSeedOnlyForItsOwnersToken() {
        val email = "user${System.nanoTime()}@example.com"
        val deviceId = mobileDeviceId(withMobileKey(email))
        val other = "other${System.nanoTime()}@example.com"
        succeeded(RegisterAccountAction("Bo", other, PASSWORD, "token"))
        // The provider is registered under the same authority as the content URI that query uses.
        Robolectric.setupContentProvider(EncryptedKeyContentProvider::class.java, "casa.keymaster.encryptedkeys")
        fun query(user: String): List<String> {
            // Each query gets a fresh access token for the named user, and the selection passes
            // the device id and that token joined by "|".
            val token = server.newSession(server.users.values.single { it.email == user }).access
            val rows = Executors.newSingleThreadExecutor().submit<List<String>> {
                context.contentResolver.query(Uri.parse("content://casa.keymaster.encryptedkeys"), null, "$deviceId|$token", null, null)!!
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            }
            // Polling isDone through settle keeps the test thread from blocking on get() before
            // the query's thread finishes.
            settle { rows.isDone }
            return rows.get()
        }
        // The owner gets exactly one row, equal to the encrypted seed Repository holds; the other
        // user's token gets no rows rather than an error.
        assertEquals(listOf(supplied<Repository>().getString(encryptedSeedPhraseKey(deviceId))), query(email))
        assertEquals(emptyList<String>(), query(other))
    }

    @Test
    fun seedWordsShowOnlyAfterThePasswordIsConfirmed() {
        val deviceId = mobileDeviceId(withMobileKey())
        val confirm = launch<SeedExportConfirmPasswordActivity>(SeedExportConfirmPasswordActivity.intent(context, deviceId))
        val password = confirm.findViewById<EditText>(R.id.input_password)
        password.setText("not the password")
        confirm.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        settle { dialogText() == confirm.getString(R.string.unable_to_authenticate) }
        assertNull(shadowOf(confirm).peekNextStartedActivity())

        password.setText(PASSWORD)
        confirm.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        settle { shadowOf(confirm).peekNextStartedActivity() != null }
        val words = follow<SeedExportWordListActivity>(confirm)
        // The word-count label must read "1" of "12", matching the twelve words stored for the
        // device.
        assertEquals(12, supplied<SafeStore>()[seedPhraseKey(deviceId)]!!.split(" ").size)
        assertEquals(words.getString(R.string.seed_phrase_count_template, "1", "12"),
            words.findViewById<android.widget.TextView>(R.id.tv_word_count).text.toString())
    }

    // ---- cloud backup ----------------------------------------------------------------------------------------

    private fun newEmail() = "ada${System.nanoTime()}@example.com"

    /** Answers the Google sign-in screen [screen] asked for with [account] signed in, or as cancelled (null). */
    private fun answerSignIn(screen: Activity, account: String?) {
        // Waits until the screen asks for a result with request code 1022, then answers that same
        // intent. A cancel carries no data; OK carries a GoogleSignInAccount under
        // googleSignInAccount.
        settle { shadowOf(screen).peekNextStartedActivityForResult()?.requestCode == 1022 }
        val asked = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(asked.intent, if (account == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            account?.let { Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account(it, "com.google"))) })
    }

    /** BackupNotFoundActivity, opened by [from], is left with its "sign in" button (which brings the sign-in back). */
    private fun signInAgainFrom(from: Activity) {
        settle { shadowOf(from).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(from).nextStartedActivityForResult
        assertEquals(BackupNotFoundActivity::class.java.name, asked.intent.component?.className)
        // The not-found screen is launched on its own from the requesting intent. The resultCode
        // it sets after its secondary button is tapped is passed back to the screen that asked.
        val notFound = launch<BackupNotFoundActivity>(asked.intent)
        settle { notFound.findViewById<View>(R.id.btn_secondary).hasOnClickListeners() }
        notFound.findViewById<View>(R.id.btn_secondary).performClick()
        shadowOf(from).receiveResult(asked.intent, shadowOf(notFound).resultCode, null)
    }

    /** Taps the button [id] of the set-up step on top. */
    private fun MobileSetupActivity.tap(id: Int) {
        // The button is looked up afresh in the view of the top controller on the router's
        // backstack, because the top step changes after each tap.
        val button = { router.backstack.lastOrNull()?.controller()?.view?.findViewById<View>(id) }
        settle { button() != null }
        button()!!.performClick()
    }

    /** A new user [email] sets the mobile key up on its screen and taps "OK, let's back up", which asks for Google sign-in. */
    private fun setUpAndAskToBackUp(email: String): MobileSetupActivity {
        loggedIn(email)
        // The set-up screen's intent needs the phone's device group id, so the test waits until
        // state has one.
        settle { state.phoneDeviceGroupId != null }
        val setup = launch<MobileSetupActivity>(MobileSetupActivity.intent(context, state.phoneDeviceGroupId!!))
        // keyCreated must be true before the first tap; btn_primary and then btn_continue lead to
        // the sign-in request.
        settle { setup.keyCreated }
        setup.tap(R.id.btn_primary)
        setup.tap(casa.keymaster.R.id.btn_continue)
        return setup
    }

    /** The key set up and backed up, signed in to Google as [email]; returns the key's device id. */
    private fun backedUp(email: String): String {
        val setup = setUpAndAskToBackUp(email)
        answerSignIn(setup, email)
        // A dialog titled seed_phrase_backed_up marks the finished backup, and the device id is
        // then read from the phone's group.
        settle { dialogText(R.id.title) == setup.getString(R.string.seed_phrase_backed_up) }
        return mobileDeviceId(state.phoneDeviceGroupId!!)
    }

    private fun shows(activity: Activity, text: Int): Boolean {
        // Collects the text of every TextView in the window's view tree, so a string shown
        // anywhere on the screen counts.
        fun texts(v: View): List<String> = if (v is ViewGroup) v.children.flatMap { texts(it) }.toList() else listOfNotNull((v as? TextView)?.text?.toString())
        return activity.getString(text) in texts(activity.window.decorView)
    }

    @Test
    fun keySetUpBacksTheKeyUpToDriveInTheAppFolder() {
        val email = newEmail()
        val deviceId = backedUp(email)
        val files = server.drive.files(email)
        // Drive must hold exactly one folder and one file named by encryptedSeedPhraseKey. The
        // file sits in that folder and carries the user id, and its app properties joined back
        // together equal the encrypted seed in Repository.
        val folder = files.single { it.mimeType == GoogleDriveEncryptedBackup.GOOGLE_DRIVE_FOLDER_MIMETYPE }
        val backup = files.single { it.name == encryptedSeedPhraseKey(deviceId) }
        assertEquals(GoogleDriveEncryptedBackup.CASA_FILE_ROOT, folder.name)
        assertEquals(listOf(folder.id), backup.parents)
        assertEquals(state.user!!.id, backup.appProperties[GoogleDriveEncryptedBackup.USER_ID_FIELD])
        assertEquals(supplied<Repository>().getString(encryptedSeedPhraseKey(deviceId)), joinCipherText(backup.appProperties))
    }

    @Test
    fun cancelledSignInAtSetUpOpensBackupFailed() {
        val email = newEmail()
        val setup = setUpAndAskToBackUp(email)
        answerSignIn(setup, null)
        settle { shadowOf(setup).peekNextStartedActivityForResult()?.intent?.component?.className == BackupFailedActivity::class.java.name }
        // The cancelled sign-in leads to BackupFailedActivity, and nothing is written to Drive for
        // this email.
        assertTrue(server.drive.files(email).isEmpty())
    }

    @Test
    fun restoreCloudBackupBringsTheSameWordsToANewPhone() {
        val email = newEmail()
        val deviceId = backedUp(email)
        val safeStore = supplied<SafeStore>()
        val words = safeStore[seedPhraseKey(deviceId)]!!
        // A new phone: neither the key nor the app's local copies of it are on the device.
        safeStore.keyset().filter { it.endsWith(deviceId) || it.startsWith("xpub_md5") || it == "mobile_wallet_seed_phrase" }
            .forEach { safeStore.remove(it) }
        assertNull(supplied<Repository>().getString(encryptedSeedPhraseKey(deviceId)))

        val status = launch<DeviceStatusActivity>(DeviceStatusActivity.intent(context, "a", state.phoneDeviceGroupId!!, true))
        val list = status.findViewById<RecyclerView>(R.id.recycler_view)
        // The restore row is found by its text among the recycler's children and looked up again
        // on each check until it is there.
        val restore = { list.children.firstOrNull { it.findViewById<TextView>(R.id.text)?.text?.toString() == status.getString(R.string.restore_cloud_backup) } }
        settle { restore() != null }
        restore()!!.performClick()
        // Sign-in cancelled: no backup found, and the screen offers to sign in again.
        answerSignIn(status, null)
        signInAgainFrom(status)
        // The second answer signs in with the backed-up email, and the restored words must equal
        // the twelve set up.
        answerSignIn(status, email)
        settle { safeStore[seedPhraseKey(deviceId)] != null }
        assertEquals(words, safeStore[seedPhraseKey(deviceId)])
        assertEquals(12, words.split(" ").size)
    }

    @Test
    fun healthCheckBackupCheckFindsTheCloudBackup() {
        val email = newEmail()
        val deviceId = backedUp(email)
        val status = launch<DeviceStatusActivity>(DeviceStatusActivity.intent(context, "a", state.phoneDeviceGroupId!!, true))
        settle { status.findViewById<View>(R.id.btn_perform_hc)?.visibility == View.VISIBLE }
        status.findViewById<View>(R.id.btn_perform_hc).performClick()
        // The health check's dialog must offer check_backup on its positive button, and tapping
        // that button starts the backup check.
        settle { dialogText(R.id.positive_btn) == status.getString(R.string.check_backup) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        // Not signed in to Google on this screen yet: it says no backup was found and offers to sign in.
        signInAgainFrom(status)
        answerSignIn(status, email)
        settle { shows(status, R.string.backup_found) }
        // The count stays at one, so finding the backup added no second file with the device's
        // name.
        assertEquals(1, server.drive.files(email).count { it.name == encryptedSeedPhraseKey(deviceId) })
    }
}
