package casa.keys.vault.logic

import kotlinx.coroutines.Deferred

interface MobileKeySetupLogic {
    /**
     * The Deferred carries Unit, so awaiting it signals only completion or failure, never a value.
     */
    fun start(): Deferred<Unit>

    interface Display {
        fun transitionToSuccess()
        fun showNetworkError()
        fun showUnknownError()
    }

    /**
     * Interface for creating new instances of [MobileKeySetupLogic] for a given device group.
     */
    interface Factory {
        fun get(deviceGroupId: String): MobileKeySetupLogic
    }
}
