package casa.keys.vault.view

import android.os.SystemClock
import android.view.View

import java.util.WeakHashMap

/**
 * Simple debounce click listener.
 *
 * Tracks each view passed to its [onClick] and calls [onDebouncedClick]
 * on the first click, and afterwards only when more than [minimumInterval]
 * milliseconds have passed since the previous click on that view.
 */
abstract class DebouncedOnClickListener(private val minimumInterval: Long): View.OnClickListener {

    /**
     * Weak keys let discarded views be collected.
     */
    private val lastClickMap = WeakHashMap<View, Long>()

    abstract fun onDebouncedClick(v: View)

    override fun onClick(clickedView: View) {
        val previousClickTimestamp = lastClickMap[clickedView]
        val currentTimestamp = SystemClock.uptimeMillis()

        // The time is stored even for suppressed clicks. With a 500 ms interval, clicks at 0, 300
        // and 600 fire only once.
        lastClickMap[clickedView] = currentTimestamp
        if (previousClickTimestamp == null || currentTimestamp - previousClickTimestamp > minimumInterval) {
            onDebouncedClick(clickedView)
        }
    }
}
