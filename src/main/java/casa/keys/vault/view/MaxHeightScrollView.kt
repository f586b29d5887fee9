/*
 * ScrollView whose height can be capped by the optional maxHeight attribute; when the cap is set,
 * onMeasure replaces the parent's height spec with an AT_MOST spec of that size.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

import casa.keys.vault.R

class MaxHeightScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {
    /**
     * Null means no cap; it is read on every measure pass.
     */
    var maxHeight: Int? = null

    init {
        attrs?.also {
            context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0).apply {
                // A default of -1 marks a missing attribute and is turned into null below.
                maxHeight = getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, -1)
                if(maxHeight == -1) {
                    this@MaxHeightScrollView.maxHeight = null
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        maxHeight?.let {
            // Discards the parent's height spec, so with maxHeight 300 the view measures at most
            // 300 pixels whatever the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST))
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
