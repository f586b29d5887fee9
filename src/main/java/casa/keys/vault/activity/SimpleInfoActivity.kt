/*
 * Shows whichever layout resource id the caller passes as an intent extra, and intent() builds
 * that intent. Close and continue buttons finish the screen, and learn more opens a browser page.
 * Buttons a layout lacks are skipped.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import casa.keys.vault.R
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class SimpleInfoActivity : BaseActivity() {
    companion object {
        fun intent(context: Context, @LayoutRes layoutResId: Int) = context.intentFor<SimpleInfoActivity>(
            "layout_res_id" to layoutResId
        )
    }

    /**
     * The cast throws if the extra is missing, so callers should start this screen through
     * intent().
     */
    val layoutResId by lazy { intent.extras?.get("layout_res_id") as Int }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutResId)
        // A given layout may have none, one or both of these ids, and the safe call skips missing
        // ones.
        listOf(casa.keymaster.R.id.btn_continue, R.id.btn_close).forEach {
            findViewById<View>(it)?.setOnClickListener {
                finish()
            }
        }
        findViewById<View>(R.id.btn_learn_more)?.setOnClickListener {
            browse("https://blog.wallet-app.example/bitcoin-101-multi-sig/")
        }
    }
}
