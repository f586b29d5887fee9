/*
 * Dead-end screen telling the user to upgrade, whose single button opens the app's store listing.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.Button
import casa.keys.vault.R
import org.jetbrains.anko.browse

class UpgradeRequiredActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_required)

        findViewById<Button>(R.id.btn_check_update).setOnClickListener {
            // The market scheme needs an app-store app installed to handle it.
            browse("market://details?id=casa.keymaster")
        }
    }
}
