/*
 * Screen reached after security answers are rejected. Its only control, the help button, calls
 * openHelpScreen.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.view.AppButton

class SecurityChallengeRejectedActivity : HorizontalTransitionActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_security_challenge_rejected)
    findViewById<AppButton>(R.id.btn_help).setOnClickListener { openHelpScreen() }
  }
}
