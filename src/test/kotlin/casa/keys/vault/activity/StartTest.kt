/*
 * Drives the sign-in, sign-up and log-in screens through their buttons and checks where each one
 * leads. After each click, follow<T> is given the screen that was clicked, and its return value is
 * used as the next screen. settle waits on a condition before steps whose effect arrives later.
 * Outcomes are checked on screen and also against server.users and the dispatcher's app state.
 */
package casa.keys.vault.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import casa.keys.vault.AppTest
import casa.keys.vault.R
import casa.keys.vault.util.appState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: sign-in and sign-up for a new user, signing up, and logging in. */
class StartTest : AppTest() {
    @Test
    fun loggedOutUserChoosesSignInOrSignUp() {
        val splash = launch<SplashActivity>()
        // The sign-in button cannot be clicked until findViewById finds it, so the test waits for
        // it first.
        settle { splash.findViewById<View>(R.id.btn_sign_in) != null }
        splash.findViewById<View>(R.id.btn_sign_in).performClick()
        follow<LoginActivity>(splash)
        splash.findViewById<View>(R.id.btn_sign_up).performClick()
        follow<RegisterInfoActivity>(splash)
    }

    @Test
    fun newUserSignsUpAndIsLoggedIn() {
        // nanoTime makes the address unique, so the check on server.users can only match this
        // run's user.
        val email = "new${System.nanoTime()}@example.com"
        val info = launch<RegisterInfoActivity>()
        info.findViewById<EditText>(R.id.input_name).setText("Ada")
        info.findViewById<EditText>(R.id.input_email).setText(email)
        info.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()

        val password = follow<RegisterPasswordActivity>(info)
        password.findViewById<EditText>(R.id.input_password).setText(PASSWORD)
        password.findViewById<EditText>(R.id.input_password_confirm).setText(PASSWORD)
        val continueButton = password.findViewById<View>(casa.keymaster.R.id.btn_continue)
        // Clicking before the continue button has a listener would do nothing, so the test waits
        // for the listener.
        settle { continueButton.hasOnClickListeners() }
        continueButton.performClick()
        settle { shadowOf(password).peekNextStartedActivity() != null }

        follow<RegisterSilverGoldUpsellActivity>(password)
        assertTrue(server.users.values.any { it.email == email })
        assertTrue(dispatcher.appState!!.apiToken != null)
    }

    @Test
    fun userLogsInAndAWrongPasswordIsRefused() {
        val email = loggedIn()
        val login = launch<LoginActivity>()
        login.findViewById<EditText>(R.id.input_email).setText(email)
        login.findViewById<EditText>(R.id.input_password).setText("not the password")
        login.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        // A wrong password must show the unable_to_authenticate dialog and start no screen; the
        // same screen then accepts PASSWORD.
        settle { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message)?.text == login.getString(R.string.unable_to_authenticate) }
        assertEquals(null, shadowOf(login).peekNextStartedActivity())

        login.findViewById<EditText>(R.id.input_password).setText(PASSWORD)
        login.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        settle { shadowOf(login).peekNextStartedActivity() != null }
        follow<MainActivity>(login)
        assertTrue(dispatcher.appState!!.apiToken != null)
    }
}
