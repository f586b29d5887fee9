/*
 * Lets the user enter a fee rate in sats/vB, checks it as they type, and returns it to the caller.
 * The companion builds the launch intent with the current rate and the transaction size in vbytes,
 * and onCreate reads both back under the same keys. onCreate fills the field, wires the close and
 * save buttons, and attaches a text watcher. The watcher shows a warning for rates outside 2..100;
 * otherwise it asks the shared currency composite for a fiat estimate using the rate and the vbyte
 * size. render does nothing, so the screen is set up only once, in onCreate.
 */
package casa.keys.vault.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.onClick
import org.jetbrains.anko.internals.AnkoInternals

class CustomFeeActivity : ReduxBaseActivity() {

    companion object {
        private const val CURRENT_AMOUNT = "CURRENT_AMOUNT"
        private const val BYTES = "BYTES"

        /**
         * Both extras default to zero, so a caller that passes neither opens the screen showing
         * "0".
         */
        fun intent(context: Context, currentRate: Int = 0, vBytes: Double = 0.0) : Intent {
            return AnkoInternals.createIntent(context, CustomFeeActivity::class.java, arrayOf(
                    CURRENT_AMOUNT to currentRate,
                    BYTES to vBytes
            ))
        }
    }
    /**
     * Kept empty because every view is wired once in onCreate.
     */
    override fun render() { }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_fee_activity)
        setStatusBarColor(R.color.black)
        onClick(R.id.btn_close) {
            finish()
        }
        onClick(R.id.btn_save) {
            // An empty or unreadable field is saved as 0
            val rate = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    ?.findViewById<EditText>(R.id.edit_text)?.text?.toString()?.toIntOrNull() ?: 0
            finishWithOK("manual_fee_rate" to rate)
        }

        // The views are looked up under the first child of the content view with null-safe calls,
        // so if a view is missing its updates are just skipped.
        val satsWarning = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.findViewById<ViewGroup>(R.id.sats_warning)
        val satsWarningText = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.findViewById<TextView>(R.id.tv_sats_warning)
        val fiatEstimate = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.findViewById<TextView>(R.id.tv_fiat_estimate)
        // The size is read once here and captured by the watcher for every estimate.
        val vBytes = intent.getDoubleExtra(BYTES, 0.0)

        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.findViewById<EditText>(R.id.edit_text)?.run {
            setText("${intent.getIntExtra(CURRENT_AMOUNT, 0)}")

            // Gaining focus empties the field, so typing replaces the value instead of adding to
            // it. Leaving an empty field writes "0", which fires the watcher with 0 and shows the
            // below-two warning.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text?.clear()
                    setSelection(length())
                } else if (text.isEmpty()) {
                    setText("0")
                }
            }

            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.run {
                        // Empty text is ignored, for example right after focus clears the field,
                        // so the warning shown before stays on screen.
                        if (isNotEmpty()) {
                            val feeRate = s.toString().toInt()
                            // For example, 1 shows the lower-limit warning, 150 shows the
                            // upper-limit warning, and 2 through 100 inclusive are accepted.
                            when {
                                feeRate < 2 -> {
                                    satsWarning?.visibility = View.VISIBLE
                                    fiatEstimate?.visibility = View.GONE
                                    satsWarningText?.text = getString(R.string.sats_b_must_be_greater_than_two)
                                }
                                feeRate > 100 -> {
                                    satsWarning?.visibility = View.VISIBLE
                                    fiatEstimate?.visibility = View.GONE
                                    satsWarningText?.text = getString(R.string.sats_b_must_be_less_than)
                                }
                                else -> {
                                    satsWarning?.visibility = View.GONE
                                    val composite = Dispatcher.currencyComposite
                                    val estimate = composite?.getFiatEstimateForFeeRate(feeRate, vBytes, Bitcoin)
                                    // If there is no composite or no estimate, the fiat view keeps
                                    // its last visibility, so it stays hidden after a warning.
                                    estimate?.run {
                                        fiatEstimate?.visibility = View.VISIBLE
                                        fiatEstimate?.text = getString(R.string.dollar_value, estimate.toString())
                                    }
                                }
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
    }
}
