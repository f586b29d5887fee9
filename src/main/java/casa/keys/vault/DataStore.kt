package casa.keys.vault

import java.math.BigDecimal

/**
 * Allows persisting key-value pairs of type `Object`
 *
 */
interface DataStore {

    fun getString(key: String): String?

    fun getNum(key: String): BigDecimal?

    fun getBoolean(key: String): Boolean? = null

    /**
     * Saves the value
     *
     * @param key
     * @param str
     */
    fun save(key: String, str: String)

    /**
     * Saves the value
     *
     * @param key
     * @param num
     */
    fun save(key: String, num: BigDecimal)

    /**
     * Does nothing by default, and getBoolean defaults to null. An implementation that overrides
     * neither loses booleans: save(k, true) followed by getBoolean(k) gives null. Likewise clear()
     * does nothing and keyset() is empty unless overridden.
     */
    fun save(key: String, bool: Boolean) {}

    /**
     * Removes value for key
     *
     * @param key
     */
    fun remove(key: String)

    /**
     * Deletes all stored key-value pairs
     */
    fun clear() {}

    /**
     * @return A list read only of all the keys in the `DataStore`
     */
    fun keyset(): List<String> = emptyList()
}
