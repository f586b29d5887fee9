/*
 * A TextView that parses its text as HTML, both the string resource named in its HtmlTextView
 * attribute and any text later passed to setText(text, type).
 */
package casa.keys.vault.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R

class HtmlTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : TextView(context, attrs, defStyle) {

    companion object : LoggerCompanion(HtmlTextView::class)

    init {

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.HtmlTextView, 0, 0)
            // -1 marks a missing attribute. super.setText is called so the already parsed text
            // does not go back through the override's toString and a second parse.
            val resId = a.getResourceId(0, -1)
            if (resId != -1) {
                super.setText(Html.fromHtml(context.getText(resId).toString()), BufferType.NORMAL)
            }
            a.recycle()
        }

    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Every text set here is parsed as HTML. A null text becomes empty text.
        super.setText(Html.fromHtml(text?.toString() ?: ""), type)
    }

}
