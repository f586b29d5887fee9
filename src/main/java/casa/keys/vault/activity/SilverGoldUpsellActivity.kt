/*
 * Shows an upgrade offer with two buttons. The secondary button closes the screen with its exit
 * transition. The primary button opens an upgrade web page through browseWithHandoffToken.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle

import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.ui.setDarkStatusBar
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

import javax.inject.Inject

class SilverGoldUpsellActivity : ReduxBaseActivity() {

    @Inject lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_silver_gold_upsell)
        setDarkStatusBar()
        onClick(R.id.btn_secondary) { finishAfterTransition() }
        onClick(casa.keymaster.R.id.btn_primary) {
            browseWithHandoffToken("""https://vault.example/gold?pk_campaign=silver-cycle-persistent&pk_source=app&pk_medium=app""")
        }
    }

    override fun render() = Unit

    /**
     * Any result, whatever its request or result code, ends this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }
}
