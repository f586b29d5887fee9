package casa.keys.vault.activity

import android.app.Dialog
import android.content.DialogInterface
import android.view.Window
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.GenerateHandoffTokenAction
import casa.keys.vault.ui.showProgress
import com.github.browep.dsdi.DependencySupplier
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay
import org.jetbrains.anko.browse

/**
 * Common setup for all [Dispatcher] activities
 */
@DependencySupplier.HasInjectees
abstract class ReduxBaseActivity : BaseActivity(), Observer {

    /**
     * Throws if Dispatcher.instance has not been set, so the dispatcher must exist before any
     * subclass reaches onResume.
     */
    val dispatcher: Dispatcher
        get() = Dispatcher.instance!!

    /**
     * Remove activity from state observation
     */
    override fun onPause() {
        // Stop observing before pausing so render() is never called on a paused activity.
        dispatcher.deleteObserver(this)
        super.onPause()
    }

    /**
     * Render and observe state
     */
    override fun onResume() {
        super.onResume()
        // Render first because the dispatcher only notifies on later changes. Without this, the
        // screen would show stale state until the next change.
        render()
        dispatcher.addObserver(this)
    }

    /**
     * Dismiss update spinner when [Action] has completed.  If [onUpdate] returns
     * false we continue to wait for another update.
     */
    fun <T : Action> actionSpinner(action: T, textResource: Int, onUpdate: (di: DialogInterface, action: T) -> Boolean, minimumAnimationTime: Long = 0L ) {

        // The spinner is up before the action is dispatched, so every update lands on a visible
        // dialog.
        val di = showProgress(this, getString(textResource))

        val observer: Observer = object : Observer {
            override fun update(observable: Observable?, o: Any?) {
                // This runs on every notification from the action, and it may run more than once.
                // The dialog is only dismissed on the first update where onUpdate returns true.
                if (onUpdate(di, action)) {
                    main {
                        if (minimumAnimationTime > 0L) {
                            // This keeps the spinner on screen for a further minimumAnimationTime
                            // milliseconds after onUpdate returns true. At 0 it is dismissed at
                            // once.
                            delay(minimumAnimationTime)
                        }
                        action.deleteObserver(this)
                        di.dismiss()
                    }
                }
            }
        }

        // The observer is attached before dispatching so that no update from a fast action is
        // missed.
        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }

    fun fullScreenActionProgress(action: Action, onUpdate: (Action) -> Unit) {
        fullScreenProgressDialog().run {

            // Declared first and assigned after, so the lambda can refer to itself and remove
            // itself.
            var observer: Observer? = null
            observer = Observer { observable, o ->
                    if (action.isDone) {
                        // onUpdate is still called on the done update, after the dialog has been
                        // dismissed.
                        dismiss()
                        action.deleteObserver(observer)
                    }
                onUpdate(action)
            }

            action.addObserver(observer)
            dispatcher.dispatchHighPriority(action)
        }
    }


    fun fullScreenProgressDialog(): Dialog =  Dialog(this, R.style.FullScreenProgressDialog).also {
        it.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // requestFeature must come before setContentView, or Android throws.
        it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        it.setContentView(R.layout.partial_full_screen_spinner_dialog)
        it.show()
    }

    fun dispatchAndObserve(action:Action, onUpdate: (Action) -> Unit) {
        // This observer is never removed, so onUpdate fires on every notification the action
        // sends.
        action.addObserver(Observer { observable, o -> onUpdate(action) })
        dispatcher.dispatchHighPriority(action)
    }


    /**
     * Generate a handoff token and then go to the url.  This allows us to do things like log into
     * the portal automatically.
     *
     * @param urlString a string that may contain %s, all %s will be replaced with the app host.  It accepts urls with and without GET params
     */
    fun browseWithHandoffToken(urlString: String){

        this.dispatchAndObserve(GenerateHandoffTokenAction()) {

            // Formatting only happens when "%s" is present, so other URLs are left exactly as
            // given.
            val urlStringFormatted = if(urlString.contains("%s")) String.format(urlString, "app.portal.example") else urlString

            // If the token fails or is null, the plain URL still opens, just without the token.
            if(it.isSuccess && it is GenerateHandoffTokenAction && it.handoffToken != null ){

                // check to see if we have GET param, if we do then append instead of start
                val firstParamSymbol = if(urlStringFormatted.contains("?")) "&" else "?"

                // For example, "/page" becomes "/page?handoffToken=T" and "/page?a=1" becomes
                // "/page?a=1&handoffToken=T".
                val fullUrl = urlStringFormatted + firstParamSymbol + "handoffToken=${it.handoffToken}"

                browse(fullUrl)

            } else {
                browse(urlStringFormatted)
            }


        }

    }

    /**
     * When observable changes re-render the activity
     */
    override fun update(o: Observable?, arg: Any?) {
        // This only fires while resumed, because the observer is removed in onPause.
        render()
    }

    /**
     * Sets up basic [Action] updating spinner.
     * When onUpdate returns true spinner is dismissed.
     */
    fun actionProgress(action: Action, onUpdate: (DialogInterface, action: Action) -> Boolean) {

        val di = showProgress(this, getString(R.string.updating_ellipse))

        val observer: Observer = object : Observer {
            override fun update(observable: Observable?, o: Any?) {
                if (onUpdate(di, action)) {
                    main {
                        action.deleteObserver(this)
                        di.dismiss()
                    }
                }
            }
        }

        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }

    /**
     * Renders the activity; called on resume and whenever the observed state changes.
     */
    abstract fun render()

    /**
     * Sets up basic [Action] updating spinner.
     * When onUpdate returns true spinner is dismissed.
     */
    fun actionProgress(action: Action, minimumAnimationTime: Long, onUpdate: (DialogInterface, action: Action) -> Boolean) {

        // Same as the overload above, but the dismissal waits an extra minimumAnimationTime
        // milliseconds.
        val di = showProgress(this, getString(R.string.updating_ellipse))

        val observer: Observer = object : Observer {
            override fun update(observable: Observable?, o: Any?) {
                if (onUpdate(di, action)) {
                    main {
                        if (minimumAnimationTime > 0L) {
                            delay(minimumAnimationTime)
                        }
                        action.deleteObserver(this)
                        di.dismiss()
                    }
                }
            }
        }

        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }


    /**
     * Dismiss update spinner when [Action] has completed.  If [onUpdate] returns
     * false we continue to wait for another update.
     */
    fun <T : Action> actionSpinner(action: T, onUpdate: (DialogInterface, action: T) -> Boolean) {

        val di = showProgress(this, getString(R.string.updating_ellipse))

        val observer: Observer = object : Observer {
            override fun update(observable: Observable?, o: Any?) {
                if (onUpdate(di, action)) {
                    main {
                        action.deleteObserver(this)
                        di.dismiss()
                    }
                }
            }
        }

        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }

    /**
     * Dismiss update spinner when [Action] has completed.  If [onUpdate] returns
     * false we continue to wait for another update.
     */
    fun <T : Action> actionSpinner(action: T, textResource: Int, onUpdate: (DialogInterface, action: T) -> Boolean) {

        val di = showProgress(this, getString(textResource))

        val observer: Observer = object : Observer {
            override fun update(observable: Observable?, o: Any?) {
                if (onUpdate(di, action)) {
                    main {
                        action.deleteObserver(this)
                        di.dismiss()
                    }
                }
            }
        }

        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }
}
