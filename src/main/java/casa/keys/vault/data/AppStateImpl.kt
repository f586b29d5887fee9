/*
 * Exposes app-wide state backed by a repository, a parser, a secure store and a cache.
 * Construction registers a listener in the shared "repo_update" subscriber list; that listener
 * dispatches a keyset-groups action through the global dispatcher when one exists. The user is
 * re-read from the repository on every access. reset clears the stored tokens and the offline
 * flag.
 */
package casa.keys.vault.data

import casa.keys.vault.AppState
import casa.keys.vault.Cache
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.safeMessage
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.state.Balances
import casa.keys.vault.toolbox.KDispatcher
import casa.keys.vault.toolbox.Notification

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AppStateImpl(
    val repository: Repository,
    val parser: Parser,
    val safeStore: SafeStore,
    val cache: Cache,
) : AppState {
    init {
        // Refresh the keyset groups whenever the repository reports an update
        val subscriber: (Notification<Any>) -> Unit = {
            Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())
        }
        val subscribers = KDispatcher.subscribers
        val list = subscribers.getOrPut("repo_update") { ArrayList() }
        // Adds the listener only when no equal entry is already in the list.
        if (list.indexOf(subscriber) < 0) {
            list.add(subscriber)
        }
    }

    override val balances: Balances = Balances(cache)

    /**
     * Nothing is memoized, so each read parses "user_json" again.
     */
    override val user: User? get() = parseUser(repository, parser)

    override fun reset() {
        safeStore.remove("auth_token")
        safeStore.remove("refresh_token")
        repository.remove("offline_mode")
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AppStateImpl::class.java)

        /**
         * Returns null when nothing is stored and also when parsing or the cast fails; failures
         * are logged, not thrown.
         */
        fun parseUser(repository: Repository, parser: Parser): User? = try {
            repository.getString("user_json")?.let {
                parser.deserialize(it, User::class) as User
            }
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            null
        }
    }


}
