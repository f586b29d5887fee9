/*
 * First step of the inheritance downgrade wizard. The secondary button cancels, and the primary
 * button opens InheritanceDowngradeSecondActivity for a result. When that step is canceled, this
 * one finishes as canceled too.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class InheritanceDowngradeFirstActivity : HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inheritance_downgrade_one)
        setupForDarkBackgroundWizard()

        onClick(R.id.btn_secondary) {
            finishWithCanceled()
        }

        onClick(R.id.btn_primary) {
            horizStartActivityForResult(AnkoInternals.createIntent(this, InheritanceDowngradeSecondActivity::class.java, arrayOf()),
                    REQUEST_CODE_DEFAULT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Passing the cancel on unwinds the whole wizard to whoever started it; other results
            // fall to super and leave this screen open.
            requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_CANCELED -> finishWithCanceled()

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
