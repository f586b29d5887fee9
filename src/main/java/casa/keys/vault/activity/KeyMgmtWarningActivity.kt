/*
 * Shows a key management warning over a transparent window, records that it was shown, and closes
 * when the user taps continue.
 */
package casa.keys.vault.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.util.inject
import javax.inject.Inject

class KeyMgmtWarningActivity : BaseActivity() {

    @Inject
    var repository: Repository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before the save below, and if repository stays null, the safe call skips
        // recording the flag.
        inject(this)
        setContentView(R.layout.activity_key_mgmt_warning)

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        repository?.save("shown_key_mgmt_warning", true)

        findViewById<View>(casa.keymaster.R.id.btn_continue).setOnClickListener {
            finish()
        }
    }
}
