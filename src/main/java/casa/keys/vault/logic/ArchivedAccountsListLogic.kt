/*
 * Defines how archived wallet accounts are loaded asynchronously as display models, how a display
 * shows them or a network or unknown error, and how instances are made per wallet group.
 */
package casa.keys.vault.logic

import java.math.BigInteger
import kotlinx.coroutines.Deferred
import org.joda.time.DateTime

interface ArchivedAccountsListLogic {

    data class DisplayModel(
        val walletAccountId: String,
        val createdDate: DateTime,
        val primary: Boolean,
        var balance: BigInteger?
    )

    fun refresh(): Deferred<List<DisplayModel>>

    interface Display {
        fun display(displayModels: List<DisplayModel>)
        fun showNoNetworkError()
        fun showUnknownError()
    }

    /**
     * Interface for creating new instances of [ArchivedAccountsListLogic] for a given wallet group.
     */
    interface Factory {
        fun get(walletGroupId: String): ArchivedAccountsListLogic
    }
}
