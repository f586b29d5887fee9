/*
 * Drives the settings sheet, two-factor set-up and push-token registration end to end against the
 * in-test server. Each test checks the app state and also what the server recorded for the user.
 * Most tests go through settings, which signs a user in, opens MainActivity with its settings
 * drawer and passes the block a row lookup. The two-factor test computes real codes with totp from
 * the secret the server issues. The email field links the test to its server-side record, so it
 * must be set before user is read, and single there fails unless exactly one server user has that
 * address.
 */
package casa.keys.vault.jobs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.CVSInfoActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TwoFAConfirmationActivity
import casa.keys.vault.model.OTPCode
import casa.keys.vault.redux.Action.State.LoginNextDisplayState.TransitionTo2fa
import casa.keys.vault.redux.impl.action.ConfirmTwoFACodeAction
import casa.keys.vault.redux.impl.action.DeleteTwoFACodeAction
import casa.keys.vault.redux.impl.action.LinkTwoFAAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.redux.impl.action.UpdateCloudMessagingTokenAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.service.CloudMessagingService
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** K: the settings sheet (currency, tax export, clear cache, logging), two-factor codes, the push token. */
class SettingsTest : JobTest() {
    /**
     * With withKey the address is made unique by nanoTime and given a mobile key; otherwise
     * loggedIn supplies it. The row lookup searches only the bottom sheet shown now, and its two
     * !! fail the test at once if no sheet is open or the id is absent.
     */
    private fun settings(withKey: Boolean = false, block: (MainActivity, (Int) -> View) -> Unit) {
        email = if (withKey) "user${System.nanoTime()}@example.com".also { withMobileKey(it) } else loggedIn()
        val main = launch<MainActivity>()
        settleFor(2_000)
        main.showSettingsDrawer()
        block(main) { id -> main.currentBottomSheet!!.findViewById<View>(id)!! }
    }

    /**
     * Clicks the positive button of the newest dialog, so it must follow the click that opened
     * that dialog.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()

    private var email = ""
    private val user get() = server.users.values.single { it.email == email }

    @Test
    fun fiatCurrencyChoiceIsSaved() = settings { _, row ->
        row(R.id.sr_currency).performClick()
        val choices = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the list entry at EUR's ordinal, which holds only while the dialog lists
        // currencies in enum order.
        choices.listView.performItemClick(null, FiatCurrency.EUR.ordinal, 0)
        settle { state.user!!.userPreferences?.currency == "EUR" }
        // The choice must reach the app state (awaited above) and also the server-side
        // preferences.
        assertEquals("EUR", user.preferences.getString("currency"))
    }

    @Test
    fun yearlyTransactionsAreSharedAsCsv() = settings(withKey = true) { main, row ->
        val account = server.ledger.groups.single { it.user == user }.walletGroups.single().accounts.single()
        // 150_000 satoshis is 0.00150000 BTC at eight decimals, the amount the CSV row must show
        // between its commas.
        server.ledger.credit(account, 150_000)
        row(R.id.sr_download_tax_reporting_csv).performClick()
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val share = shadowOf(main).nextStartedActivity
        // walkTopDown searches every folder under the cache, and single fails if the export wrote
        // the file zero or several times.
        val csv = main.cacheDir.walkTopDown().single { it.name == "Casa_Transaction_History.csv" }
        assertTrue(csv.readText().contains(",0.00150000,BTC,"))
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("Casa_Transaction_History.csv"))
    }

    @Test
    fun cacheIsClearedOnLogOutOnlyWhenChosen() = settings { _, row ->
        succeeded(LogoutAction())
        assertTrue(state.user != null)  // kept for the next log-in
        succeeded(LoginAction(email, PASSWORD, false, null, null))
        // clear_cache_on_logout becomes true only once the row is confirmed, and only then does
        // the next log-out leave state.user null.
        row(R.id.sr_clear_cache).performClick()
        confirmDialog()
        assertEquals(true, supplied<Repository>().getBoolean("clear_cache_on_logout"))
        succeeded(LogoutAction())
        settle { state.user == null }
    }

    @Test
    fun debugLoggingIsTurnedOnAfterConfirming() = settings { _, row ->
        assertEquals(View.GONE, row(R.id.sr_view_send_logs).visibility)
        row(R.id.sr_view_logging).performClick()
        confirmDialog()
        assertEquals(true, supplied<Repository>().getBoolean("logging_enabled"))
        assertEquals(View.VISIBLE, row(R.id.sr_view_send_logs).visibility)
    }

    @Test
    fun twoFactorCodeIsLinkedAndDeletedOnlyWithAValidCode() {
        email = loggedIn()
        val secret = succeeded(LinkTwoFAAction()).otpCode!!.secret
        // wrong shifts each digit, so the server must reject the code, and a rejected confirm
        // leaves totpActive false.
        assertTrue(dispatched(ConfirmTwoFACodeAction(wrong(totp(secret)))).isFailure)
        assertFalse(user.totpActive)
        succeeded(ConfirmTwoFACodeAction(totp(secret)))
        assertTrue(user.totpActive)
        // A log-in now asks for the code.
        assertEquals(TransitionTo2fa, dispatched(LoginAction(email, PASSWORD, false, null, null)).state)
        succeeded(LoginAction(email, PASSWORD, false, null, OTPCode(totp(secret))))

        // Deleting also needs a valid code: the shifted one fails and leaves two-factor on, and
        // the current one turns it off.
        assertTrue(dispatched(DeleteTwoFACodeAction(wrong(totp(secret)))).isFailure)
        succeeded(DeleteTwoFACodeAction(totp(secret)))
        assertFalse(user.totpActive)
    }

    @Test
    fun backspaceAfterAPastedCodeEmptiesItsLastDigit() {
        email = loggedIn()
        val confirm = launch<TwoFAConfirmationActivity>(Intent(context, TwoFAConfirmationActivity::class.java)
            .putExtra(TwoFAConfirmationActivity.TWO_FA_FROM, TwoFAConfirmationActivity.TWO_FA_LINK))
        // Reads the digit boxes in layout order; any child that is not an EditText would throw on
        // the cast.
        val fields = confirm.findViewById<LinearLayout>(R.id.number_entry_layout).children.map { it as EditText }.toList()
        fields[0].setText("1")
        fields[1].setText("2")
        // Two boxes are typed by hand first, so the paste has to overwrite them with the full code
        // on the clipboard.
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", "123456"))
        confirm.findViewById<View>(R.id.btn_paste).performClick()
        // Backspace after the paste clears only the last box and keeps the five pasted digits
        // before it.
        confirm.onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals(listOf("1", "2", "3", "4", "5", ""), fields.map { it.text.toString() })
    }

    @Test
    fun pushTokenIsRegisteredAfterLogInAndWhenRenewed() {
        email = loggedIn()
        settle { user.notificationTokens.isNotEmpty() }
        val token = user.notificationTokens.single()
        user.notificationTokens.clear()
        // The list was emptied just before, so an empty list afterwards shows that the unchanged
        // token was not sent again.
        succeeded(UpdateCloudMessagingTokenAction(token))  // unchanged: not sent again
        assertTrue(user.notificationTokens.isEmpty())
        // A token from the messaging service differs from the one last sent, so it reaches the
        // server without a new log-in.
        Robolectric.setupService(CloudMessagingService::class.java).onNewToken("renewed")
        settle { "renewed" in user.notificationTokens }
    }

    /** The app-info screen (the settings' version row opens it outside release builds) shows the commit the app was built from. */
    @Test
    fun appInfoShowsTheCommitTheAppWasBuiltFrom() {
        // Reads the hash of the checked-out commit by running git in the test's working folder, so
        // the test needs git and a repository there.
        val head = ProcessBuilder("git", "log", "-1", "--format=%H").start().inputStream.reader().readText().trim()
        val info = launch<CVSInfoActivity>()
        assertTrue(info.findViewById<TextView>(R.id.body_text).text.startsWith("commit $head\n"))
    }

    /**
     * Replaces each digit d with (d + 5) mod 10, so "123456" becomes "678901": every digit is
     * wrong while length and format stay valid.
     */
    private fun wrong(code: String) = code.map { '0' + (it - '0' + 5) % 10 }.joinToString("")

    /** The code an authenticator app shows now (RFC 6238: HMAC-SHA1, 30 s, 6 digits). */
    private fun totp(secret: String): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // Decodes the secret as base32: each letter becomes five bits, the bits are cut into
        // bytes, and a trailing group shorter than eight is dropped, so 16 letters give 80 bits
        // and 10 key bytes.
        val bits = secret.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // The HMAC input is the number of whole 30-second steps since the epoch, written as eight
        // big-endian bytes, ByteBuffer's default order.
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // The low four bits of the last of the 20 HMAC bytes pick an offset from 0 to 15, so the
        // four bytes read from it always lie inside the hash.
        val o = h[19].toInt() and 0xf
        // Clearing the sign bit keeps the remainder in 0 to 999999, and %06d pads with zeros, so
        // 4321 shows as "004321".
        return "%06d".format((ByteBuffer.wrap(h, o, 4).int and 0x7fffffff) % 1_000_000)
    }
}
