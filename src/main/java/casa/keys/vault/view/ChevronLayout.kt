/*
 * A horizontal, vertically centered row that inserts an inflated chevron view at index 1 whenever
 * a TextView child is added. The chevron is sized from that TextView's text size.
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

class ChevronLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)

        val textView = child as? TextView
        if (textView != null) {
            val textSize = textView.textSize

            val inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Inflating with this parent but without attaching gives LinearLayout.LayoutParams,
            // which the cast below relies on.
            val chevron = inflater.inflate(
                R.layout.partial_chevron, this, false)

            val params = chevron.layoutParams as LinearLayout.LayoutParams
            // For example, a 40px text size gives a height of 32 and a width of 18 (32 / 1.75
            // truncated).
            params.height = (textSize * 0.80).toInt()
            params.width = (params.height / 1.75).toInt()
            this.addView(chevron, 1)
        }
    }
}
