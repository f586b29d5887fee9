/*
 * Gives screens a ViewModel base that listens to a shared Dispatcher and rebuilds UI state through
 * the subclass's updateUiState whenever the dispatcher notifies it. The subscription follows the
 * lifecycle callbacks: it is added on create and resume and removed on pause. The observeLifecycle
 * composable is what ties such an observer to a Lifecycle. The base also holds a loading flag and
 * the current alert as Compose state, and its error helpers turn errors into an AlertModel written
 * to alertModel.
 */
package casa.keys.vault.viewmodel

import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import com.github.browep.dsdi.DependencySupplier
import com.google.android.gms.common.api.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Observable
import java.util.Observer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

@DependencySupplier.HasInjectees
abstract class BaseReduxViewModel(
    var navController: NavController? = null,
    var dispatcher: Dispatcher? = Dispatcher.instance
) : ViewModel(), Observer, DefaultLifecycleObserver {

    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val alertModel = mutableStateOf<AlertModel?>(null)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Subscribing and refreshing here lets the first UI state be built before any action is
        // dispatched.
        dispatcher?.addObserver(this)
        updateUiState()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Adds back the observer that onPause removed, then refreshes so state changes made while
        // paused are shown on return.
        dispatcher?.addObserver(this)
        updateUiState()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Unsubscribing before pausing stops dispatcher notifications from rebuilding UI state
        // while the screen is in the background.
        dispatcher?.deleteObserver(this)
        super.onPause(owner)
    }

    /**
     * The callback is attached to the action before dispatch, so a notification sent during
     * dispatch is not missed; onUpdate always receives this same action instance.
     */
    fun dispatchAndObserve(action: Action, onUpdate: (Action) -> Unit) {
        action.addObserver { _, _ -> onUpdate.invoke(action) }
        dispatcher?.dispatchHighPriority(action)
    }

    /**
     * Every dispatcher notification triggers a full rebuild, whatever its arguments.
     */
    override fun update(o: Observable?, arg: Any?) {
        updateUiState()
    }

    open fun popBackStack(): Boolean? = navController?.popBackStack()

    open fun popBackStack(destinationId: Int, inclusive: Boolean): Boolean? {
        return navController?.popBackStack(destinationId, inclusive)
    }

    /**
     * Runs on create, on resume and on every dispatcher notification while subscribed, so
     * implementations should rebuild from current state rather than from deltas.
     */
    protected abstract fun updateUiState()

    /**
     * The given callback becomes the secondary, contact-support button; by default it only clears
     * alertModel, which closes the alert.
     */
    open fun showUnknownError(onContactSupportClick: () -> Unit = { alertModel.value = null }) {
        alertModel.value = buildAlert(
            title = R.string.error_generic_title,
            message = R.string.error_generic_msg,
            secondaryButtonText = R.string.contact_casa_support,
            secondaryButtonAction = onContactSupportClick
        )
    }

    open fun showNoNetworkError(onContactSupportClick: () -> Unit = { alertModel.value = null }) {
        alertModel.value = buildAlert(
            title = R.string.error_generic_title,
            message = R.string.error_generic_msg,
            secondaryButtonText = R.string.contact_casa_support,
            secondaryButtonAction = onContactSupportClick
        )
    }

    /**
     * Only this helper lets the caller set the primary button; its default action clears
     * alertModel, and the default secondary action does nothing.
     */
    open fun showError(
        @StringRes title: Int,
        @StringRes message: Int? = null,
        @StringRes primaryButtonText: Int = R.string.dismiss,
        primaryButtonAction: () -> Unit = { alertModel.value = null },
        @StringRes secondaryButtonText: Int? = null,
        secondaryButtonAction: () -> Unit = {}
    ) {
        alertModel.value = buildAlert(
            title,
            message,
            primaryButtonText,
            primaryButtonAction,
            secondaryButtonText,
            secondaryButtonAction
        )
    }

    private fun buildAlert(
        @StringRes title: Int,
        @StringRes message: Int? = null,
        @StringRes primaryButtonText: Int = R.string.dismiss,
        primaryButtonAction: () -> Unit = { alertModel.value = null },
        @StringRes secondaryButtonText: Int?,
        secondaryButtonAction: () -> Unit
    ): AlertModel {
        return AlertModel(
            title,
            message,
            primaryButtonText,
            primaryButtonAction,
            secondaryButtonText,
            secondaryButtonAction
        )
    }

    /**
     * Branches are checked in order and the first match wins, so an ApiException whose message
     * contains both checked substrings gets the network alert. A null e matches no `is` test and
     * falls to the unknown-error alert. onPositiveClick is passed on as the alert's secondary
     * action.
     */
    fun commonErrorHandler(
        e: Exception?,
        onPositiveClick: () -> Unit = { alertModel.value = null }
    ) {
        when {
            e is UnknownHostException -> showNoNetworkError(onPositiveClick)
            e is ApiException && e.message?.contains("7") == true -> showNoNetworkError(onPositiveClick)
            e is SocketTimeoutException -> showNoNetworkError(onPositiveClick)

            // ApiException with status 12501 is ignored without showing an alert
            e is ApiException && e.message?.contains("12501:") == true -> Unit
            else -> showUnknownError(onPositiveClick)
        }
    }
}

/**
 * The DisposableEffect is keyed on lifecycle, so the receiver is removed when the composable
 * leaves composition or the lifecycle changes, then added to the new one.
 */
@Composable
fun <LO : LifecycleObserver> LO.observeLifecycle(lifecycle: Lifecycle) {
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(this@observeLifecycle)
        onDispose {
            lifecycle.removeObserver(this@observeLifecycle)
        }
    }
}
