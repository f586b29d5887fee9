/*
 * Shows the text of the bundled git_info.txt asset, or the error message if it cannot be read,
 * plus a button that opens the store listing.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import casa.keys.vault.R
import kotlin.io.readText
import org.jetbrains.anko.browse
import org.jetbrains.anko.find

/**
 * Simple activity for viewing commit version and link to app store
 */
class CVSInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cvs_info)

        val bodyText = find<TextView>(R.id.body_text)
        try {
            // use closes the reader after reading, even if readText throws.
            bodyText.text = assets.open("git_info.txt").reader().use { it.readText() }
        } catch (e: Exception) {
            bodyText.text = e.message
        }
        val cta = find<Button>(casa.keymaster.R.id.btn_check_update)
        cta.setOnClickListener {
            browse("market://details?id=com.example.wallet")
        }
    }

}
