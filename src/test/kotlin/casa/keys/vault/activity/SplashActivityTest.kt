package casa.keys.vault.activity

import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import casa.keys.vault.R
import casa.keys.vault.StandInHosts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: a new user sees sign-in and sign-up, and each button opens its screen. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun hosts() {
        StandInHosts.server
    }

    @Test
    fun loggedOutUserChoosesSignInOrSignUp() {
        ActivityScenario.launch(SplashActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                activity.findViewById<Button>(R.id.btn_sign_in).performClick()
                assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
                activity.findViewById<Button>(R.id.btn_sign_up).performClick()
                assertEquals(RegisterInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            }
        }
    }
}
