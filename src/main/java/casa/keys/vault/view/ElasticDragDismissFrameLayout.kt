package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A FrameLayout whose content the user can drag down to dismiss. The layout follows the finger at
 * half speed once its content cannot scroll up any further. Released at least 100 dp down, it
 * tells each listener through onDragDismissed; released earlier, it springs back.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract class ElasticDragDismissCallback {
        open fun onDragDismissed() {}
    }

    private val callbacks = mutableListOf<ElasticDragDismissCallback>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val dragDismissDistance = 100 * resources.displayMetrics.density
    private var downY = 0f
    private var dragging = false

    fun addListener(listener: ElasticDragDismissCallback) {
        callbacks.add(listener)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        trackDrag(ev)
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        trackDrag(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (dragging) translationY = (ev.rawY - downY).coerceAtLeast(0f) / 2
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a finished gesture dismisses; a cancelled one always springs back.
                if (dragging && ev.actionMasked == MotionEvent.ACTION_UP && translationY >= dragDismissDistance) {
                    callbacks.forEach { it.onDragDismissed() }
                } else {
                    animate().translationY(0f).start()
                }
                dragging = false
            }
        }
        return true
    }

    private fun trackDrag(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                dragging = false
            }
            // A downward move past the touch slop starts the drag, unless a child can still
            // scroll up and so should get the gesture.
            MotionEvent.ACTION_MOVE -> if (!dragging && ev.rawY - downY > touchSlop &&
                    (0 until childCount).none { getChildAt(it).canScrollVertically(-1) }) {
                dragging = true
                downY = ev.rawY
            }
        }
    }
}
