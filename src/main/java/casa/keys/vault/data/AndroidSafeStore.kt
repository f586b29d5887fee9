/*
 * Keeps string properties encrypted in a DataStore, using one AES-GCM key held in the Android
 * Keystore under KEY_NAME. get and save fetch the key through getKey, which creates it on first
 * use, and pass both the value and the property name to Cryptographer. get turns every decryption
 * or keystore failure into a logged null, so callers see the same result for a missing and an
 * unreadable value. save and remove announce changes with a SafeStorePropChangeAction through the
 * Dispatcher, when one exists.
 */
package casa.keys.vault.data

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import casa.keys.vault.DataStore
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Machine
import casa.keys.vault.SafeStore
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SafeStorePropChangeAction
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.util.Date
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidSafeStore(val context: Context, private val dataStore: DataStore, private val machine : Machine) : SafeStore {

    companion object : LoggerCompanion(AndroidSafeStore::class) {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_NAME = "safe_store_key"
    }

    override fun get(propName: String): String? {
        // A name with no stored value returns null before the keystore is opened.
        val value = dataStore.getString(propName) ?: return null
        @Suppress("TooGenericExceptionCaught")
        return try {
            Cryptographer.decrypt(value, propName, getKey())
        } catch (e : AEADBadTagException) {
            // AEADBadTagException same as a decrypting failure
            logger.error("${e.safeMessage} $propName")
            null
        } catch (e : KeyStoreException) {
            // KeyStoreException is usually thrown when the device is locked
            logger.error("${e.safeMessage} $propName, device locked=${machine.isLocked}", e)
            null
        } catch (e : KeyException) {
            // e.g. KeyPermanentlyInvalidatedException, UserNotAuthenticatedException
            logger.error("${e.safeMessage} $propName, device locked=${machine.isLocked}", e)
            null
        } catch (e : Exception) {
            // other android keystore exceptions
            logger.error("${e.safeMessage} $propName", e)
            null
        }
    }

    override fun save(propName: String, value: String) {
        val encryptedValue = Cryptographer.encrypt(value, propName, getKey())
        dataStore.save(propName, encryptedValue)
        // The action carries the plaintext value and is sent only after the encrypted value is
        // stored; if Dispatcher.instance is null, no one is notified.
        Dispatcher.instance?.dispatch(SafeStorePropChangeAction(listOf(propName to value)))
    }

    override fun remove(propName: String) {
        // Removing an absent name does nothing and dispatches nothing; otherwise the action
        // reports the name with a null value.
        if (dataStore.keyset().contains(propName)) {
            dataStore.remove(propName)
            Dispatcher.instance?.dispatch(SafeStorePropChangeAction(listOf(propName to null)))
        }
    }

    override fun keyset(): List<String> = dataStore.keyset()

    /**
     * Logs and returns false on any exception. Once the KEY_NAME entry is deleted, the next getKey
     * creates a fresh key, so values saved under the old one can no longer be decrypted and get
     * returns null for them.
     */
    fun deleteKey(keyName: String) : Boolean {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // The Android Keystore must be loaded, with a null parameter, before its entries can
            // be read or deleted.
            keyStore.load(null)
            keyStore.deleteEntry(keyName)
            return true
        } catch (e : Exception) {
            logger.error(e.message, e)
        }
        return false
    }

    private fun getKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        // The key is reused while its alias exists, so all stored values share it; only a missing
        // alias leads to a new key.
        return if (keyStore.containsAlias(KEY_NAME)) {
            keyStore.getKey(KEY_NAME, null) as SecretKey
        } else {
            createKey(KEY_NAME)
        }
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
            NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class)
    fun createKey(keyName: String) : SecretKey {
        logger.info("creating AndroidKeyStore key with name: $keyName")

        KeyStore.getInstance(ANDROID_KEYSTORE).load(null)

        val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)

        // These bounds are used below for Huawei devices: Date(0) is the Unix epoch, and
        // Long.MAX_VALUE milliseconds is the farthest date a Date can hold.
        val androidInfinityDate = Date(Long.MAX_VALUE)
        val androidZeroDate = Date(0)

        // The key may only encrypt and decrypt, in GCM mode with no padding.
        val paramBuilder = KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)

        // Huawei devices get explicit key validity times
        if(Build.MANUFACTURER.lowercase(Locale.ROOT).contains("huawei")) {
            // The manufacturer string is lowercased with Locale.ROOT, so HUAWEI or Huawei both
            // match, and the key is then valid from the epoch to the far date for both creating
            // and using ciphertext.
            logger.info("huawei device detected (${Build.MANUFACTURER}), setting times for key validity")
            paramBuilder.setKeyValidityStart(androidZeroDate)
            paramBuilder.setKeyValidityEnd(androidInfinityDate)
            paramBuilder.setKeyValidityForOriginationEnd(androidInfinityDate)
            paramBuilder.setKeyValidityForConsumptionEnd(androidInfinityDate)
        } else {
            logger.info("not setting validity dates for keys since not huawei phone (${Build.MANUFACTURER})")
        }

        // Generating from this spec stores the key in the keystore under keyName and returns it.
        keyGenerator.init(paramBuilder.build())
        val key = keyGenerator.generateKey()
        return key
    }
}
