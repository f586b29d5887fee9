/*
 * Measures as a RelativeLayout given the width constraint for both axes, so the height comes out
 * equal to the width.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A [RelativeLayout] that measures to a square.
 */
class SquareRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr)
{
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        // The incoming height spec is ignored entirely.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
