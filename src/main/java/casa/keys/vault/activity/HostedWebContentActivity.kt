/*
 * Shows one web page inside the app, with a progress bar that is hidden once loading finishes and
 * a primary button that closes the screen. Other screens start it through the companion intent
 * factory, which stores the page address as the url extra.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.onClick
import org.jetbrains.anko.internals.AnkoInternals

class HostedWebContentActivity : HorizontalTransitionActivity() {

    /**
     * Read on first use, and it must be a String stored under "url", as the companion intent
     * function puts it.
     */
    val url: String by lazy {
        intent.extras?.get("url") as String
    }

    /**
     * Lazy so that the lookup happens only after setContentView has inflated the layout that holds
     * the view.
     */
    val webView: WebView by lazy {
        findViewById<WebView>(R.id.webview)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hosted_web_content)

        setupActionBarArrowOnlyNoTitle()

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, s: String?) {
                super.onPageFinished(view, s)
                // Hides the spinner each time a page load completes.
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
        }

        webView.settings.run {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        webView.loadUrl(url)

        onClick(casa.keymaster.R.id.btn_primary) { finish() }
    }



    companion object : LoggerCompanion(HostedWebContentActivity::class) {
        fun intent(context: Context, url: String): Intent {
            return AnkoInternals.createIntent(context, HostedWebContentActivity::class.java, arrayOf("url" to url))
        }
    }
}
