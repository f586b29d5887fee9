/*
 * Static screen explaining how backup works; it uses the dark wizard styling and closes when its
 * close button is tapped.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard

class HowItWorksBackupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_it_works_backup)
        setupForDarkBackgroundWizard()
        onClick(R.id.btn_close) {
            finish()
        }
    }
}
