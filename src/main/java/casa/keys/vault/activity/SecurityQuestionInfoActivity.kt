/*
 * Shows an explanation screen whose continue button opens SecurityQuestionCreationActivity. When
 * that screen returns, this one closes with the same result code, so an OK from question setup
 * reaches this screen's caller.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWith
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SecurityQuestionInfoActivity : HorizontalTransitionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_question_info)
        setupForDarkBackgroundWizard()
        onClick(casa.keymaster.R.id.btn_continue) {
            horizStartActivityForResult(
                    AnkoInternals.createIntent(this, SecurityQuestionCreationActivity::class.java, arrayOf()), REQUEST_CODE_DEFAULT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DEFAULT) {
            // Passing resultCode on, rather than always OK, lets a setup that ended without OK
            // report the same result to the caller.
            finishWith(resultCode)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
