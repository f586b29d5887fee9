/*
 * Shows the final seed export screen using the generic success layout with export-specific texts
 * and a lilac status bar. Both the primary button and the back key go to next(). That method
 * checks login state through the Dispatcher and starts either MainActivity or SplashActivity as
 * the root of a fresh task.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import com.jaeger.library.StatusBarUtil
import javax.inject.Inject
import org.jetbrains.anko.textResource

class SeedExportSuccessActivity : HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills appState before the layout is set.
        inject()
        setContentView(R.layout.activity_generic_success)
        findViewById<TextView>(R.id.tv_success_title).textResource = R.string.seed_phrase_exported
        findViewById<TextView>(R.id.tv_success_msg).textResource = R.string.seed_phrase_exported_msg
        findViewById<TextView>(casa.keymaster.R.id.btn_primary).textResource = R.string.continue_home

        // Uses the color without translucency so the status bar matches the screen.
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.lilac))

        onClick(casa.keymaster.R.id.btn_primary) {
            next()
        }
    }

    fun next(){
        // Any null along the chain yields false, so the user is sent to SplashActivity.
        val loggedIn = Dispatcher.instance
            ?.let { it.appState }
            ?.let { it.composite() }
            ?.appStatusComposite
            ?.isLoggedIn() == true
        if(loggedIn){
            // makeRestartActivityTask clears the task, so the wizard screens can't be reached with
            // back afterwards.
            startActivity(Intent.makeRestartActivityTask(Intent(this@SeedExportSuccessActivity, MainActivity::class.java).component))
        }else{
            startActivity(Intent.makeRestartActivityTask(Intent(this@SeedExportSuccessActivity, SplashActivity::class.java).component))
        }
    }

    /**
     * Back is rerouted to next() rather than returning to the word list.
     */
    override fun onBackPressed() {
        next()
    }

    @Inject
    lateinit var appState: AppState

}
