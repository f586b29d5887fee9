/*
 * Shows a fixed web page in a WebView with JavaScript turned on and a progress dialog that stays
 * up until a page finishes loading.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import casa.keys.vault.R
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.inject

class AppUpdateActivity : ReduxBaseActivity() {

    lateinit var webView: WebView

    override fun render() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.app_update_webview_layout)
        setStatusBarColor(R.color.white)
        webView = findViewById(R.id.webview)
        webView.webChromeClient = object : WebChromeClient() {
            // The empty body drops the page's console messages.
            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            }
        }
        // Created before the WebViewClient so that the client's closure can capture it and dismiss
        // it later.
        val progressDialog = showProgress(this, getString(R.string.loading_ellipse))
        webView.webViewClient = object : WebViewClient() {
            // This can fire for every page that loads, and each call dismisses the same dialog.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressDialog.dismiss()
            }
        }
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        webView.loadUrl("https://docs.app.example/updates/")
    }
}
