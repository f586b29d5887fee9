/*
 * Saves and restores app state through two stores: a general data store for serialized groups,
 * state and prices, and a safe store for tokens and similar values. Writes go through hash-gated
 * helpers that serialize an object to JSON only when its hashCode differs from the one saved
 * beside it under a key ending in _HASH. Reads run in coroutines: lightLoad fetches device groups,
 * wallet groups, the main state and fiat prices in parallel on the IO dispatcher and merges them
 * with the tokens into one CasaReduxState. load hands an existing state to loadStateTimed, and
 * clear removes every key in the companion's key list.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.DataStore
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.ReduxStore
import casa.keys.vault.toolbox.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.joda.time.DateTimeUtils

class CasaReduxStore(
        internal val dataStore: DataStore,
        internal val safeStore: SafeStore
) : ReduxStore() {

    /**
     * Key names for the data store; the strings are used as they stand and must stay stable, or
     * saved data is no longer found.
     */
    companion object : LoggerCompanion(CasaReduxStore::class) {
        const val REDUX_STATE = "redux_state"
        const val REDUX_STATE_DEVICEGROUPS = "redux_state.devicegroups"
        const val REDUX_STATE_WALLETGROUPS = "redux_state.walletgroups"
        const val REDUX_STATE_WALLETACCOUNTS = "redux_state.callstacks"
        const val REDUX_STATE_TRANSACTIONS = "redux_state.transactions"
        const val REDUX_STATE_BUYBTC_TX_HISTORY = "redux_state.butteriest"

        const val REDUX_STATE_FIAT_PRICES = "redux_state.Matrices"

        /**
         * clear walks this list, so a new data-store key that should be wiped needs adding here.
         */
        val REDUX_STATE_DATA_STORE_KEY_NAMES = listOf(
                REDUX_STATE,
                REDUX_STATE_DEVICEGROUPS,
                REDUX_STATE_WALLETGROUPS,
                REDUX_STATE_WALLETACCOUNTS,
                REDUX_STATE_TRANSACTIONS,
                REDUX_STATE_BUYBTC_TX_HISTORY,
                REDUX_STATE_FIAT_PRICES
        )

        /**
         * Per-user keys are built by prefixing the user id, e.g. user "7" gives "debit_card_7".
         */
        fun keyForDebitCardInfo(userId: String) = "debit_card_$userId"
        fun keyForBioInfo(userId: String) = "bio_info_$userId"
    }

    override suspend fun persist(reduxState: ReduxState) {
        // Refuses any state that is not a CasaReduxState, and any write before the inherited
        // hasLoadedCachedState flag is set; both cases only log and return.
        if (reduxState !is CasaReduxState || !hasLoadedCachedState) {
            logger.error("could not persist object of type: ${reduxState::class}")
            return
        }

        coroutineScope {

            persistCasaState(reduxState, this@CasaReduxStore)
        }
    }

    /**
     * Writes objToSave as JSON under key only when its hashCode changed. For key
     * "redux_state.devicegroups" the hash lives under "redux_state.devicegroups_HASH"; if the
     * stored value is "-42" and the object hashes to -42, nothing is written.
     */
    internal fun conditionalDataStorePersist(key: String, objToSave: Any, tag: String) {
        val hashKey = "${key}_HASH"
        val hashCode = objToSave.hashCode()

        val storedHashStr = dataStore.getString(hashKey)
        // The stored hash is read back as a decimal integer; a missing entry becomes null and
        // forces a save.
        val storedHash = if (storedHashStr != null) Integer.parseInt(storedHashStr) else null
        if (storedHash == null || hashCode != storedHash) {
            val jsonStr = JsonParser.serialize(objToSave).lenSaveLog(tag)
            // Data is saved before its hash, so the hash only marks content that has already been
            // written.
            dataStore.save(key, jsonStr)
            dataStore.save(hashKey, hashCode.toString())
        } else {
            logger.debug("not saving $key, values have not changed")
        }
    }

    /**
     * Same hash-gated write as the data-store variant but against the safe store, with the
     * argument order reversed and no length logging.
     */
    internal fun conditionalSafeStorePersist(objToSave: Any, key: String) {
        val hashKey = "${key}_HASH"
        val hashCode = objToSave.hashCode()

        val storedHashStr = safeStore.get(hashKey)
        val storedHash = if (storedHashStr != null) Integer.parseInt(storedHashStr) else null
        if (storedHash == null || hashCode != storedHash) {
            val jsonStr = JsonParser.serialize(objToSave)
            safeStore.save(key, jsonStr)
            safeStore.save(hashKey, hashCode.toString())
        } else {
            logger.debug("not saving $key, values have not changed")
        }
    }

    /**
     * Starts four reads concurrently, reads both tokens on the calling coroutine meanwhile, then
     * awaits all of them before building the result.
     */
    override suspend fun lightLoad(): ReduxState {
        val startTime = DateTimeUtils.currentTimeMillis()
        return coroutineScope {

            val deviceGroupsDeferred = async(Dispatchers.IO) {
                val parsedVal: List<DeviceGroup>? = loadObjects(
                    key = REDUX_STATE_DEVICEGROUPS
                )
                parsedVal
            }

            val walletGroupsDeferred = async(Dispatchers.IO) {
                val parsedVal: List<WalletGroup>? = loadObjects(
                    key = REDUX_STATE_WALLETGROUPS
                )
                parsedVal
            }

            val casaStateDeferred = async(Dispatchers.IO) { loadCasaState(this@CasaReduxStore) }
            val fiatPricesDeferred = async(Dispatchers.IO) { loadFiatPrices(this@CasaReduxStore) }

            // These token values overwrite whatever apiToken and apiRefreshToken the loaded state
            // held, including with null.
            val authToken = safeStore.get("auth_token")
            val refreshToken = safeStore.get("refresh_token")

            val deviceGroups = deviceGroupsDeferred.await()
            val walletGroups = walletGroupsDeferred.await()
            val casaState = casaStateDeferred.await()
            val fiatPrices = fiatPricesDeferred.await()

            logger.debug("light load time: ${DateTimeUtils.currentTimeMillis() - startTime}ms")
            (casaState ?: CasaReduxState())
                .copy(
                    deviceGroups = deviceGroups,
                    walletGroups = walletGroups,

                    fiatPrices = fiatPrices ?: emptyMap(),

                    apiToken = authToken,
                    apiRefreshToken = refreshToken
                )
        }
    }

    override suspend fun load(state: ReduxState): ReduxState {
        // Only a CasaReduxState is accepted; anything else throws instead of returning the input.
        if (state !is CasaReduxState) {
            throw IllegalArgumentException("State must be CasaReduxState")
        }
        val startTime = DateTimeUtils.currentTimeMillis()
        return coroutineScope {
            loadStateTimed(state, startTime, this@CasaReduxStore)
        }
    }

    /**
     * Logs the string's length and returns the same string, so it can sit inside a call chain.
     */
    internal fun String.lenSaveLog(tag: String) = apply {
        logger.debug("save $tag len: ${length}")
    }

    /**
     * Returns null both when the key is absent and when parsing throws, so callers cannot tell the
     * two apart; reified T lets the element class be passed to the parser.
     */
    internal inline fun <reified T : Any> loadObjects(key: String): List<T>? {
        logger.debug("start: $key")
        val startTime = DateTimeUtils.currentTimeMillis()
        val jsonStr = dataStore.getString(key)
        return if (jsonStr == null) {
            logger.debug("load $key empty, took ${DateTimeUtils.currentTimeMillis() - startTime}ms")
            null
        } else try {
            // readTime covers only the store lookup; the parse time is the total minus this.
            val readTime = DateTimeUtils.currentTimeMillis() - startTime
            val parsedVal = JsonParser.deserialize(jsonStr, T::class) as List<T>
            val totalTime = DateTimeUtils.currentTimeMillis() - startTime
            logger.debug("load $key size: ${jsonStr.length}, length: ${parsedVal.size}, took ${totalTime}ms total, read: $readTime, parse: ${totalTime-readTime}")
            parsedVal
        } catch (e: Exception) {
            logger.error("could not parse $key: ${e.message}")
            null
        }
    }

    /**
     * Unlike loadObjects, a parse failure here yields an empty map without logging, while an
     * absent key still yields null.
     */
    private fun <T, V> loadObject(key: String): Map<T, V>? {
        logger.debug("start: $key")
        val startTime = DateTimeUtils.currentTimeMillis()
        val jsonStr = dataStore.getString(key)
        return if (jsonStr == null) {
            logger.debug("load $key empty, took ${DateTimeUtils.currentTimeMillis() - startTime}ms")
            null
        } else try {
            val readTime = DateTimeUtils.currentTimeMillis() - startTime
            val parsedVal = JsonParser.deserializeMap(jsonStr) as Map<T, V>
            val totalTime = DateTimeUtils.currentTimeMillis() - startTime
            logger.debug("load $key size: ${jsonStr.length}, length: ${parsedVal.size}, took ${totalTime}ms total, read: $readTime, parse: ${totalTime-readTime}")
            parsedVal
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun clear() = REDUX_STATE_DATA_STORE_KEY_NAMES.forEach{ dataStore.remove(it) }
}
