/*
 * Shows a full-screen prompt over a dimmed background. Close and "maybe later" finish with a
 * canceled result, and continue finishes with OK, so the activity that started it learns the
 * choice from the result code.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.ViewGroup
import javax.inject.Inject
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

class TwoOf3UpgradePromptActivity : BaseActivity() {

    @Inject
    lateinit var appState: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_of_3_upgrade_prompt)
        // Stretches the window to fill the screen so the translucent background colour covers
        // everything behind it.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawableResource(R.color.opaque_black_bb)
        inject()

        onClick(R.id.btn_close) {
            finishWithCanceled()
        }

        onClick(R.id.btn_maybe_later) {
            finishWithCanceled()
        }

        onClick(casa.keymaster.R.id.btn_continue) {
            finishWithOK()
        }
    }
}
