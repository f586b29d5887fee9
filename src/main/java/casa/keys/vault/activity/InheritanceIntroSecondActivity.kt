/*
 * Is the second inheritance intro screen, and its primary button only slides on to the third
 * screen, with no injection or app state needed.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.onClick
import org.jetbrains.anko.internals.AnkoInternals

class InheritanceIntroSecondActivity : HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inheritance_intro_second)

        setupActionBarArrowOnlyNoTitle()

        // Uses the horizontal transition helper to match the other intro steps.
        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivity(AnkoInternals.createIntent(this, InheritanceIntroThirdActivity::class.java, arrayOf()))
        }
    }
}
