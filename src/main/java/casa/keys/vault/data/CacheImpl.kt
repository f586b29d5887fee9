/*
 * Caches values in two layers: a WeakHashMap of live objects sits in front of a DataStore of
 * serialized strings. Each entry's optional expiry is kept as epoch millis under a separate
 * "_EXPIRY" key. Reads check memory first, then the store, honour the expiry and memoize what they
 * parse. Writes update both layers and then notify observers with the key; every read and write
 * locks on the instance.
 */
package casa.keys.vault.data

import casa.keys.vault.Cache
import casa.keys.vault.DataStore
import casa.keys.vault.Parser
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.sanitizedError
import casa.keys.vault.toolbox.AlwaysChangedObservable

import java.util.WeakHashMap

import kotlin.reflect.KClass

import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CacheImpl(val dataStore: DataStore, val parser: Parser) :
    AlwaysChangedObservable(),
    Cache {
    /**
     * With weak keys, an entry can vanish once its key string is no longer referenced; get then
     * falls back to the store.
     */
    private val map = WeakHashMap<String, Any?>()
    override fun <T : Any> get(key: String, parseClass: KClass<T>, ignoreTTL: Boolean?): Any? {
        synchronized(this) {
            val fromMap = map[key]
            val fromCache = fromMap ?: (dataStore.getString(key))
            if (fromCache != null) {
                val ttl = dataStore.getNum(expiryKey(key))
                // Example: an expiry of 1,060,000 is usable while the current time is below it; an
                // expired entry returns null but stays stored.
                if (ignoreTTL == true || ttl == null || ttl.toLong().let { DateTime(it).isAfterNow }) {
                    if (fromCache is String) {
                        try {
                            return parser.deserialize(fromCache, parseClass).also { map[key] = it }
                        } catch (e: Exception) {
                            logger.error(e.message, e)
                            // Drops the unparseable value so later reads miss; its expiry key
                            // stays.
                            dataStore.remove(key)
                        }
                    } else {
                        return if (parseClass.isInstance(fromCache)) {
                            fromCache
                        } else if (fromCache is List<*>) {
                            if (fromCache.isEmpty()) {
                                fromCache
                            } else {
                                // An empty list passes; otherwise each element must be null or an
                                // instance of parseClass.
                                fromCache.all { it == null || parseClass.isInstance(it) }
                                    .let {
                                        if (it) {
                                            fromCache
                                        } else {
                                            logger.sanitizedError("type mismatch: $fromCache, parseClass: $parseClass, key: $key")
                                            null
                                        }
                                    }
                            }
                        } else {
                            // Clearing the memory entry makes the next read go back to the stored
                            // string.
                            map[key] = null
                            null
                        }
                    }
                }
            }
        }
        return null
    }

    override fun contains(key: String, ignoreTTL: Boolean?): Boolean {
        return synchronized(this) {
            get(key, Any::class, ignoreTTL) != null
        }
    }

    override fun save(key: String, value: Any, keepMillis: Long?) {
        logger.sanitizedDebug("saving: $key->$value for $keepMillis")
        synchronized(this) {
            if (keepMillis != null) {
                // Example: keepMillis 60000 at time 1,000,000 stores 1,060,000. A null keepMillis
                // writes no expiry and leaves any earlier one in place.
                val expiry = keepMillis.toBigDecimal().plus(DateTimeUtils.currentTimeMillis().toBigDecimal())
                dataStore.save(expiryKey(key), expiry)
            }
            map[key] = value
            dataStore.save(key, parser.serialize(value))
        }
        notifyObservers(key)
    }

    override fun invalidate(keyPrefix: String?) {
        synchronized(this) {
            // Memory is cleared whatever the prefix; only store keys are filtered, so a prefix
            // such as "price" also matches "price_EXPIRY".
            map.clear()
            dataStore.keyset().forEach {
                if (keyPrefix == null || it == keyPrefix || it.startsWith(keyPrefix)) {
                    logger.sanitizedDebug("removing from cache: $it")
                    dataStore.remove(it)
                    map[it] = null
                    notifyObservers(it)
                }
            }
        }
    }

    override fun keyset(): List<String> = synchronized(this) {
        (map.keys.toMutableSet() + dataStore.keyset()).toList()
    }

    override fun toString(): String {
        return "map=$map dataStore=$dataStore"
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CacheImpl::class.java)
        fun expiryKey(key: String) = key + "_EXPIRY"
    }


}
