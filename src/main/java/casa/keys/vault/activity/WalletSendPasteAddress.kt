/*
 * Collects a destination address for one coin, typed or pasted. The continue button's enabled
 * state is recomputed on each text change from whether the trimmed text is a valid address for
 * that coin. Continue returns the trimmed address in the "address" extra with RESULT_OK, and
 * cancel returns RESULT_CANCELED. The window is stretched to full size over a transparent
 * background.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.crypto.addressIsValid
import casa.keys.vault.data.Coin
import casa.keys.vault.ui.OnTextChanged
import org.jetbrains.anko.intentFor

class WalletSendPasteAddress : HorizontalTransitionActivity() {

    /**
     * The cast throws if the activity was started without the extra, so launch it through
     * intent().
     */
    val coinShortCode: String by lazy { intent.extras?.get("coin_type") as String }
    lateinit var addressEditText: EditText
    lateinit var continueBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_send_paste_address)
        addressEditText = findViewById(R.id.address)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window.setBackgroundDrawableResource(android.R.color.transparent)
        continueBtn = findViewById<Button>(casa.keymaster.R.id.btn_continue).apply {
            setOnClickListener {
                val intent = Intent()
                // Trimmed in the same way as the validity check, so the returned text is the exact
                // string that was validated.
                intent.putExtra("address", addressEditText.text.toString().trim())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        findViewById<View>(R.id.btn_cancel).apply {
            setOnClickListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        addressEditText.addTextChangedListener(object : OnTextChanged() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val address = s.toString().trim()
                // Text with surrounding whitespace, such as a paste ending in a newline, is
                // checked after trimming. The !! throws if the short code does not resolve to a
                // Coin.
                continueBtn.isEnabled = coinShortCode.let { Coin.fromShortCode(it)!! }.let { addressIsValid(address, it) }
            }
        })
    }

    companion object {

        fun intent(context: Context, coinShortCode: String) = context.intentFor<WalletSendPasteAddress>(
            "coin_type" to coinShortCode
        )
    }
}
