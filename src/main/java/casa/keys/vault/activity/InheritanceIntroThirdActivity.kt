/*
 * Is the last inheritance intro screen, and its primary button opens the screen for adding an
 * inheritance key manager.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withAppState
import org.jetbrains.anko.internals.AnkoInternals

class InheritanceIntroThirdActivity : ReduxHorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inheritance_intro_third)
        inject(this)

        setupActionBarArrowOnlyNoTitle()
    }

    /**
     * The button is wired during render rather than in onCreate, as on the first intro screen, and
     * the app state passed in goes unused.
     */
    override fun render() {
        withAppState { _ ->
            onClick(casa.keymaster.R.id.btn_primary) {
                horizStartActivity(AnkoInternals.createIntent(this, AddInheritanceKeyManagerActivity::class.java, arrayOf()))
            }
        }
    }
}
