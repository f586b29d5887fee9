/*
 * A vertical, centred layout that inflates an info-button layout into itself and splits a string
 * resource across a top and a bottom TextView. Clicks on the info icon are forwarded to
 * infoButtonOnClick. Attribute 0 gives the text and attribute 1 a text appearance applied to both
 * lines.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.halfSplitByWhiteSpace

class InfoButtonTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Read at click time, so it may be set after construction; while it is null, clicks are
     * ignored.
     */
    var infoButtonOnClick: OnClickListener? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.partial_info_button, this)
        val textTop = findViewById<TextView>(R.id.tv_top)
        val textBottom = findViewById<TextView>(R.id.tv_bottom)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.InfoButtonTextView, 0, 0)
            // -1 marks an attribute that is not set, and the matching step is then skipped.
            val resId = a.getResourceId(0, -1)
            if (resId != -1) {
                val text = context.getString(resId)
                text.halfSplitByWhiteSpace().let {
                    val top = it.first
                    val bottom = it.second
                    textTop.text = top
                    textBottom.text = bottom
                }
            }
            val styleResId = a.getResourceId(1, -1)
            if (styleResId != -1) {
                textTop.setTextAppearance(styleResId)
                textBottom.setTextAppearance(styleResId)
            }
            a.recycle()
        }

        findViewById<View>(R.id.iv_info).setOnClickListener { v -> infoButtonOnClick?.onClick(v) }
    }

}
