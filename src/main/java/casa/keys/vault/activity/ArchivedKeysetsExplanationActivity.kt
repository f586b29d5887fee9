/*
 * Displays a fixed layout under an arrow-only, untitled action bar after injection; tapping the
 * primary button just finishes the activity, so the screen keeps no state and returns no result.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

class ArchivedKeysetsExplanationActivity : HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_keysets_explanation)
        inject()

        setupActionBarArrowOnlyNoTitle()
        onClick(casa.keymaster.R.id.btn_primary) { finish() }
    }
}
