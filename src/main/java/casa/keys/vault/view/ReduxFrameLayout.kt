/*
 * FrameLayout base whose subclasses call render again on every Dispatcher notification while they
 * are attached to a window. It subscribes on attach and unsubscribes on detach, and it ignores the
 * notification's arguments.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Dispatcher

import java.util.Observable
import java.util.Observer

abstract class ReduxFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), Observer {
    abstract fun render()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Dispatcher.instance?.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // Unsubscribing here stops notifications from re-rendering a detached view.
        Dispatcher.instance?.deleteObserver(this)
        super.onDetachedFromWindow()
    }

    override fun update(o: Observable?, arg: Any?) {
        render()
    }

    val activity: ReduxBaseActivity?
        get() = context as? ReduxBaseActivity
}
