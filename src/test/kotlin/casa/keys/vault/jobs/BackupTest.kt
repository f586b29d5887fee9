package casa.keys.vault.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.activity.ExportKeyBackupActivity
import casa.keys.vault.activity.ImportKeyBackupActivity
import casa.keys.vault.activity.SeedExportConfirmPasswordActivity
import casa.keys.vault.activity.SeedExportWordListActivity
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.model.QrBackupCipherText
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ImportKeyBackupAction
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.EncryptedKeyContentProvider
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.util.keysetComposite
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** G: the mobile key's QR backup out and back in, and the seed words behind the password check. Cloud backup needs Google sign-in: not here. */
class BackupTest : JobTest() {
    private fun backupOf(groupId: String) =
        JsonParser.serialize(QrBackupCipherText(groupId, Dispatcher.keysetComposite!!.getCipherTextsForDeviceGroup(groupId)))

    /** The QR code shown for the PDF holds the backup. (Writing the PDF needs PdfDocument's native part, which Robolectric lacks.) */
    @Test
    fun keyBackupIsShownAsAQrCodeForThePdf() {
        val groupId = withMobileKey()
        val export = launch<ExportKeyBackupActivity>(ExportKeyBackupActivity.intent(context, groupId))
        settle { export.ivQRCode.drawable != null }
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
    fun backupOfAnotherKeysetOrNotABackupIsRefused() {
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
        Robolectric.setupContentProvider(EncryptedKeyContentProvider::class.java, "casa.keymaster.encryptedkeys")
        fun query(user: String): List<String> {
            val token = server.newSession(server.users.values.single { it.email == user }).access
            val rows = Executors.newSingleThreadExecutor().submit<List<String>> {
                context.contentResolver.query(Uri.parse("content://casa.keymaster.encryptedkeys"), null, "$deviceId|$token", null, null)!!
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            }
            settle { rows.isDone }
            return rows.get()
        }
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
        assertEquals(12, supplied<SafeStore>()[seedPhraseKey(deviceId)]!!.split(" ").size)
        assertEquals(words.getString(R.string.seed_phrase_count_template, "1", "12"),
            words.findViewById<android.widget.TextView>(R.id.tv_word_count).text.toString())
    }
}
