/*
 * Keeps key-value settings in a SharedPreferences instance, which is the app's default one unless
 * another is passed in. Strings and booleans are stored as they are. BigDecimal values are
 * Java-serialized and Base64-encoded into strings by encode, and getNum restores them through
 * decode. Every write goes through apply(), so the in-memory view updates at once and the disk
 * write runs in the background.
 */
package casa.keys.vault.data

import android.content.Context
import android.preference.PreferenceManager
import android.content.SharedPreferences
import android.util.Base64
import casa.keys.vault.DataStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.math.BigDecimal

class DataStoreImpl(
    context: Context,
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
) : DataStore {

    override fun clear() {
        // Runs the default body declared on DataStore and adds no clearing of its own.
        super.clear()
    }

    override fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    override fun save(key: String, str: String) {
        sharedPreferences.edit().putString(key, str).apply()
    }

    override fun save(key: String, num: BigDecimal) {
        sharedPreferences.edit().putString(key, encode(num)).apply()
    }

    override fun save(key: String, bool: Boolean) {
        sharedPreferences.edit().putBoolean(key, bool).apply()
    }

    override fun getBoolean(key: String): Boolean? {
        return when {
            sharedPreferences.contains(key) -> {
                // The contains check lets a stored false be told apart from a missing key, which
                // yields null.
                sharedPreferences.getBoolean(key, false)
            }
            else -> {
                null
            }
        }
    }

    override fun getNum(key: String): BigDecimal? {
        return when {
            sharedPreferences.contains(key) -> {
                // Expects a string written by save(key, BigDecimal), and the cast throws if the
                // decoded object is of another type.
                decode(sharedPreferences.getString(key, null) ?: "") as BigDecimal
            }
            else -> {
                null
            }
        }
    }

    override fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    override fun keyset(): List<String> {
        // Covers keys of every stored type, sorted alphabetically, so stored keys b and a give [a,
        // b].
        return sharedPreferences.all.keys.toList().sorted()
    }

    private fun decode(s: String): Any? {
        val readObject: Any?
        val bis = ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT))
        ObjectInputStream(bis).also {
            readObject = it.readObject()
            it.close()
        }

        return readObject
    }

    private fun encode(o: Serializable): String {
        val bos = ByteArrayOutputStream()

        val base64: String
        ObjectOutputStream(bos).also {
            it.writeObject(o)
            // Closing first flushes the object stream's buffered bytes into bos, so toByteArray
            // sees the whole serialized object.
            it.close()
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
        }

        return base64
    }
}
