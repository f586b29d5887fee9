/*
 * Hosts a web payment page for a debit-card purchase of a quote, captures the card details typed
 * into it, fills in stored details, and sends the user to a success or failure screen. onCreate
 * sets up the WebView and loads the url. Certain page scripts are swapped for a fetched script
 * plus a bundled asset and saved-value code, and a bridge named "Android" passes the card JSON
 * back into debitCardInfo. Each navigation is dispatched as a SendWyreUrlAction whose observed
 * result picks the next screen. On a success result, a captured card that differs from the stored
 * one first raises a sheet offering to save it.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.safeLet
import casa.keys.vault.data.ApiClient
import casa.keys.vault.model.sendwyre.DebitCardInfo
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.redux.impl.action.DebitCardInformationAction
import casa.keys.vault.redux.impl.action.SendWyreUrlAction
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import java.io.ByteArrayInputStream
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SendWyreDebitCardActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(SendWyreDebitCardActivity::class) {
        /**
         * The extra keys here must match the ones read by the url, quote and walletGroupId lazies;
         * the quote travels as a JSON string.
         */
        fun intent(context: Context, quote: SendWyreOrderQuote, url: String, walletGroupId: String): Intent =
            context.intentFor<SendWyreDebitCardActivity>(
                "quote" to JsonParser.serialize(quote),
                "url" to url,
                "wallet_group_id" to walletGroupId
            )
    }

    /**
     * Only valid after setContentView in onCreate has inflated the layout.
     */
    val webView: WebView by lazy { findViewById<WebView>(R.id.webview) as WebView }

    val apiClient = ApiClient("4.0.1", "2cb2b2bd81e989438c6840c260277031c02f7223")
    /**
     * Bound to the looper of the thread that creates the activity; it runs card-fill attempts and
     * their 300 ms retries.
     */
    val handler = Handler()

    /**
     * The cast throws if the extra is missing, on first access.
     */
    val url: String by lazy { intent.extras?.get("url") as String }

    /**
     * Parses the JSON from the "quote" extra; a missing extra makes the cast of null throw.
     */
    val quote: SendWyreOrderQuote by lazy {
        intent.getStringExtra("quote")?.let {
            parser.deserialize(it, SendWyreOrderQuote::class) as SendWyreOrderQuote
        } as SendWyreOrderQuote
    }

    val walletGroupId: String by lazy { intent.extras?.get("wallet_group_id") as String }

    /**
     * Last card captured from the page, written by cardValidatedInner and by JSON console
     * messages; read when a success result arrives to decide whether to offer saving it.
     */
    var debitCardInfo: DebitCardInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_wyre_debit_card)
        this.inject()
        setupActionBarArrowOnlyNoTitle()
        setStatusBarColor(R.color.white)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                logger.debug("shouldOverrideUrlLoading: $url")
                dispatchAndObserve(SendWyreUrlAction(url)) {
                    if (it is SendWyreUrlAction) {
                        when (it.success) {
                            true -> {
                                logger.debug("grabbed card info:                  ${debitCardInfo != null}")
                                logger.debug("dispatcher.appState?.debitCardInfo: ${dispatcher.appState?.debitCardInfo != null}")

                                // Shows the save sheet when a card was captured and differs from
                                // the stored one, including when nothing is stored; the sheet's
                                // button then opens the success screen, so returning here avoids
                                // opening it twice.
                                debitCardInfo?.let {
                                    if (dispatcher.appState?.debitCardInfo != it) {
                                        showSaveDebitBottomSheet(debitCardInfo!!)

                                        return@dispatchAndObserve
                                    }
                                }

                                startActivityForResult(
                                    BuyBitcoinPurchaseSuccessActivity.intent(
                                        this@SendWyreDebitCardActivity,
                                        quote.sourceAmount,
                                        quote.destAmount,
                                        walletGroupId,
                                        FundingSource.DEBIT
                                    ),
                                    REQUEST_CODE_DEFAULT
                                )
                            }
                            false -> {
                                startActivity<BuyBitcoinPurchaseFailureActivity>()
                            }
                            // A null outcome leaves the screen as it is.
                            null -> {}
                        }
                    }
                }
                return url.startsWith("casa://casa")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                logger.debug("onPageFinished: $url")
                // Only on the initial url: defines window.cardValidated, which stringifies the
                // card object and hands it to the bridge registered under "Android".
                if (url == this@SendWyreDebitCardActivity.url) view?.let {
                    it.evaluateJavascript(
                        """
                    window.cardValidated = function(cardObj) { Android.cardValidatedInner(JSON.stringify(cardObj)) };
                    console.log("cardValidated: " + window.cardValidated);
                """.trimIndent()
                    ) { str ->
                        logger.debug("injected debit card retrieval")
                    }
                }
            }

            // Scripts of the payment page are fetched here and extended with the bundled script and saved card values
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Intercepts only sub-frame requests whose URL contains the host string and ends
                // in ".js"; e.g. a main-frame .js request or a .css file falls through to the
                // default.
                return if (request != null && !request.isForMainFrame && request.url != null
                    && request.url.toString().contains("worldpay.com")
                    && request.url.toString().endsWith(".js")
                ) {
                    logger.debug("intercepting: ${request.url}")
                    val stream = assets.open("js/sendwyre_inject.js")
                    val casaJs = stream.bufferedReader().use { it.readText() }
                    // With a stored card, builds a setSavedVals call whose five arguments are
                    // JSONObject.quote-escaped string literals, null fields becoming ""; with
                    // none, adds nothing.
                    val savedValsJs =
                        dispatcher.appState?.debitCardInfo?.let {
                            """
                                console.log('setting saved vals');
                                setSavedVals(${JSONObject.quote(it.cardNumber ?: "")},${JSONObject.quote(it.cardHolderName ?: "")},${JSONObject.quote(it.expiryMonth ?: "")},${JSONObject.quote(it.expiryYear ?: "")},${JSONObject.quote(it.securityCode
                                ?: "")});
                                console.log('set saved vals');
                            """.trimIndent()
                        } ?: ""

                    // Blocks the calling thread until the script is fetched; the pair's second
                    // value is the body, followed by the bundled asset and then the saved-values
                    // code.
                    val content = runBlocking {
                        val rsp = apiClient.doCallInner(HttpMethod.Get, request.url.toString()).second
                        "$rsp $casaJs $savedValsJs"
                    }
                    val str = ByteArrayInputStream(content.toByteArray())
                    // String.toByteArray() encodes as UTF-8, matching the declared encoding.
                    WebResourceResponse("text/javascript", "UTF-8", str)
                } else super.shouldInterceptRequest(view, request)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Can fire at both 99 and 100, so fillCardDetails may start more than once.
                if (newProgress >= 99) {
                    dialog?.dismiss()

                    fillCardDetails(view)
                }
            }

            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                // Only messages beginning with "{" are parsed; a parse failure is logged and
                // debitCardInfo keeps its previous value.
                if (message.trim().startsWith("{"))
                    try {
                        debitCardInfo = JsonParser.deserialize(message, DebitCardInfo::class) as DebitCardInfo
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }
            }
        }

        // The name must match the Android.cardValidatedInner call in the script injected in
        // onPageFinished.
        webView.addJavascriptInterface(this.WebAppInterface(), "Android")

        // Stored in dialog so onProgressChanged can dismiss it once loading reaches 99.
        dialog = showProgress(this, getString(R.string.loading_ellipse))

        webView.loadUrl(url)
    }

    /**
     * Shape of the page's card object; it has no holder name, so cards built from it leave
     * cardHolderName unset.
     */
    data class SendWyreDebitCard(
        val cardNumber: String? = null,
        val year: String? = null,
        val month: String? = null,
        val cvc: String? = null
    )

    inner class WebAppInterface {
        @JavascriptInterface
        fun cardValidatedInner(jsonString: String?) {
            logger.debug("cardValidated")
            jsonString?.let {
                try {
                    val card = JsonParser.deserialize(it, SendWyreDebitCard::class) as SendWyreDebitCard
                    debitCardInfo = DebitCardInfo(
                        cardNumber = card.cardNumber,
                        expiryMonth = card.month,
                        expiryYear = card.year,
                        securityCode = card.cvc
                    )
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                }
                logger.info("grabbed card details")
            }
        }
    }

    fun fillCardDetails(view: WebView?) {
        logger.debug("fillCardDetails: url:${view?.url}")
        // Stops the retry loop once the page has navigated away from the initial url, the activity
        // is ending, or the view is detached.
        if (url == view?.url && !isFinishing && !isDestroyed && view?.isAttachedToWindow == true) {
            // The elvis branch logs when safeLet yields null instead of running the block.
            val fillCardDetailsRunnable = {
                safeLet(view, dispatcher.appState?.debitCardInfo) { webView, debitCardInfo ->
                    logger.debug("injecting card details")
                    // A two-character expiry year gets "20" prefixed and is inserted unquoted,
                    // e.g. "27" becomes 2027. The script returns true only when the cardNumber
                    // field ends up non-empty; any exception returns false.
                    webView.evaluateJavascript(
                        """
                    (function() {
                      try {            
                        console.log(fillCardDetails);
                        console.log("calling fillCardDetails");
                        fillCardDetails( "${debitCardInfo.cardNumber
                            ?: ""}", "${debitCardInfo.expiryMonth ?: ""}", ${debitCardInfo.expiryYear?.let { if (it.length == 2) "20$it" else it }
                            ?: ""}, "${debitCardInfo.securityCode ?: ""}" );
                        console.log("called fillCardDetails");
                        return document.getElementById('cardNumber').value != "";
                      } catch (e) {
                        console.log(e);
                        return false;
                      }
                    })();    
                """.trimIndent()
                    ) {
                        logger.debug("evaluateCallbackResult: $it")
                        // The callback gets the JSON-encoded result, so only "true" means filled;
                        // anything else schedules another attempt 300 ms later, which re-checks
                        // the guard above.
                        if (it != "true") {
                            handler.postDelayed({
                                fillCardDetails(webView)
                            }, 300)
                        }
                    }
                } ?: logger.debug("no card details, not adding card")
            }
            handler.post(fillCardDetailsRunnable)
        } else logger.debug("webview no longer valid, not continuing")
    }

    /**
     * The checkbox starts checked when a card is already stored. Only the secondary button acts:
     * when checked it dispatches the card for storing, then dismisses the sheet and opens the
     * success screen.
     */
    fun showSaveDebitBottomSheet(debitCardInfo: DebitCardInfo) {
        val dialog = BottomSheetDialog(this)
        val view = dialog.layoutInflater.inflate(R.layout.dialog_remember_debit_card, null)
        val saveCheckBox = view.findViewById<CheckBox>(R.id.switch_dont_show_again)
        saveCheckBox.isChecked = dispatcher.appState?.debitCardInfo != null
        view.findViewById<View>(R.id.btn_secondary).setOnClickListener {
            if (saveCheckBox.isChecked) {
                dispatcher.dispatch(DebitCardInformationAction(debitCardInfo))
            }

            dialog.dismiss()

            startActivityForResult(
                BuyBitcoinPurchaseSuccessActivity.intent(
                    this,
                    quote.sourceAmount,
                    quote.destAmount,
                    walletGroupId,
                    FundingSource.DEBIT
                ),
                REQUEST_CODE_DEFAULT
            )
        }
        dialog.setContentView(view)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for REQUEST_CODE_DEFAULT finishes this screen with OK, regardless of
        // resultCode.
        if (requestCode == REQUEST_CODE_DEFAULT)
            finishWithOK()
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Nothing is redrawn from state here; outcomes arrive through the dispatchAndObserve callback
     * instead.
     */
    override fun render() {}
}
