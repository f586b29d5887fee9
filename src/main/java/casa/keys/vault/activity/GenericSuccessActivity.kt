/*
 * Shows a success screen built from string resource ids passed as intent extras. The companion's
 * intent() writes the extras and the lazy properties read them back under the same keys. Tapping
 * the button closes the screen with a result code picked by should_cancel.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

import com.jaeger.library.StatusBarUtil

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource

class GenericSuccessActivity: BaseActivity() {

    companion object: LoggerCompanion(GenericSuccessActivity::class) {
        /**
         * Keys here must match those read by the lazy properties below; title and message may be
         * null, buttonText may not.
         */
        fun intent(context: Context, @StringRes title: Int? = null, @StringRes message: Int?, @StringRes buttonText: Int,
                   shouldCancel: Boolean = false) = context.intentFor<GenericSuccessActivity>(
                "title" to title,
                "message" to message,
                "button_text" to buttonText,
                "should_cancel" to shouldCancel)
    }

    val titleRes by lazy { intent.extras?.get("title") as Int? }
    val msgRes by lazy { intent.extras?.get("message") as Int? }
    val btnRes by lazy { intent.extras?.get("button_text") as Int }
    /**
     * Cast to non-null Boolean, so the extra must be present; intent() always supplies it,
     * defaulting to false.
     */
    val shouldCancel by lazy { intent.extras?.get("should_cancel") as Boolean }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_generic_success)
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.lilac))
        inject()

        // A null title hides its view; a null message instead leaves the message view as the
        // layout defines it.
        titleRes?.let { findViewById<TextView>(R.id.tv_success_title).textResource = it }
                ?: run { findViewById<TextView>(R.id.tv_success_title).visibility = View.GONE }
        msgRes?.let { findViewById<TextView>(R.id.tv_success_msg).textResource = it }
        findViewById<TextView>(casa.keymaster.R.id.btn_primary).textResource = btnRes
        onClick(casa.keymaster.R.id.btn_primary) {
            // true sends a canceled result back to the caller, false an OK result.
            if (shouldCancel) finishWithCanceled()
            else finishWithOK()

        }
    }
}
