/*
 * Intro screen for single-party inheritance; once rendered, its primary button opens the
 * inheritance page with a handoff token and closes this screen.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard

class InheritanceIntroSinglePartyActivity : ReduxHorizontalTransitionActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_inheritance_single_party_intro)
    inject(this)

    setupForDarkBackgroundWizard()
  }

  override fun render() {
    onClick(casa.keymaster.R.id.btn_primary) {
      browseWithHandoffToken("https://%s/inheritance")
      finish()
    }
  }
}
