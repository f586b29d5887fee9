/*
 * Second screen of an inheritance downgrade wizard. The secondary button opens the third step and
 * waits for its result. The primary button starts an email that includes the user's tier. If the
 * third step comes back as RESULT_CANCELED, this screen also finishes as cancelled, so the cancel
 * reaches whoever started it.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.onSendEmail
import casa.keys.vault.util.setupForDarkBackgroundWizard
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class InheritanceDowngradeSecondActivity : HorizontalTransitionActivity() {

  @Inject
  lateinit var appState: AppState

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_inheritance_downgrade_two)
    setupForDarkBackgroundWizard()

    // Injection comes before the click handlers, which read appState only when tapped.
    inject(this)

    onClick(R.id.btn_secondary) {
      horizStartActivityForResult(
        intentFor<InheritanceDowngradeThirdActivity>(),
        REQUEST_CODE_DEFAULT)
    }
    onClick(casa.keymaster.R.id.btn_primary) {
      // When no user is set, a null tier is passed.
      onSendEmail(appState.user?.tier)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // The next wizard step was cancelled, so this one is cancelled too
      REQUEST_CODE_DEFAULT -> if (resultCode == Activity.RESULT_CANCELED) {
        finishWithCanceled()
      } else {
        // Any other result for this request goes to the base class handling.
        super.onActivityResult(requestCode, resultCode, data)
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
