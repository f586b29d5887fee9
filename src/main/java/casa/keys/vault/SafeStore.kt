/*
 * Declares a string store addressed by property name: save, read with store[name] syntax, and
 * remove; keyset returns an empty list unless an implementation overrides it.
 */
package casa.keys.vault

interface SafeStore {
    fun save(
        propName: String,
        value: String
    )

    operator fun get(propName: String): String?

    fun remove(propName: String)

    fun keyset(): List<String> = emptyList()
}
