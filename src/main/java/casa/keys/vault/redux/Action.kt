/*
 * Tracks an operation's progress as an observable state that starts at New and ends in a Finished
 * state: Success, Failure with an optional throwable, or a login outcome. Every assignment to
 * state notifies each registered observer.
 */
package casa.keys.vault.redux

import java.util.Observable

open class Action : Observable() {

    sealed class State {
        object New : State()

        sealed class Finished : State() {
            open class Success : Finished()
            data class Failure(val e: Throwable? = null) : Finished()
        }

        /**
         * Each login outcome extends Success, so isDone and isSuccess are true for it.
         */
        sealed class LoginNextDisplayState : Finished() {
            object TransitionHome : Success()
            object TransitionLockdown : Success()
            object TransitionUpgradeRequired : Success()
            object ShowLoginFailure : Success()
            object ShowSSLPinningFailure : Success()
            object PromptContinueOffline : Success()
            object ShowNoNetwork : Success()
            object ShowTooManyRequestsFailure : Success()
            object TransitionTo2fa : Success()
            data class TransitionHWW2fa(val twoFaSigId: String) : Success()
            object HandleInvalid2faCode : Success()
            object TransitionEmailUnverified : Success()
        }
    }

    val isDone get() = state is State.Finished
    val isSuccess get() = state is State.Finished.Success
    val isFailure get() = state is State.Finished.Failure

    /**
     * set state, notify observers, and clear changed
     */
    var state: State = State.New
        set(value) {
            field = value
            // notifyObservers does nothing unless the changed flag is set, so setting it comes
            // first; observers are told even when the value is unchanged.
            setChanged()
            notifyObservers()
            clearChanged()
        }
}

/**
 * True for any state other than New, including every Finished state.
 */
val Action.State.isSet get() = this !is Action.State.New
