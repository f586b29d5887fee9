package casa.keys.vault.crypto

import casa.keys.vault.sha256
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.util.encoders.Base64
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.Key
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Cryptographer {
    const val TAG_LENGTH = 128
    val IV_SEPARATOR = "]"

    fun init() {
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /**
     * Encrypts a string with the given [key], with a relating piece of arbitrary data called a [tag].
     * Only the first 16 bytes of the tag's UTF-16LE encoding are used.
     *
     * @param data The data to be encrypted.
     * @param tag The arbitrary tag that accompanies the encrypted data, which must be provided verbatim in order to
     * decrypt the data. These could be things like a salt or a user ID, or whatever.
     * @param key The key for encrypting this data.
     * @return The base64 IV and the base64 cipher text, joined by [IV_SEPARATOR].
     */
    fun encrypt(data: String, tag: String, key: Key): String {
        val cipher: Cipher = getCipher()
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv: ByteArray = cipher.iv
        cipher.updateAAD(strTo128Bits(tag))
        return Base64.toBase64String(iv) + IV_SEPARATOR + Base64.toBase64String(cipher.doFinal(data.toByteArray()))
    }

    fun encrypt(data: String, salt: String, password: String): String {
        val key: Key = getKeyFromPassword(password, salt)
        return encrypt(data, salt, key)
    }

    /**
     * Decrypts a string with the given [key], with a relating piece of arbitrary data called a [tag].
     * Only the first 16 bytes of the tag's UTF-16LE encoding are used.
     *
     * @param data The data to be decrypted. This must be the base64 IV and the base64 GCM-encrypted data, joined
     * by [IV_SEPARATOR].
     * @param tag The arbitrary tag that accompanies the encrypted data, which must be provided verbatim in order to
     * decrypt the data. These could be things like a salt or a user ID, or whatever.
     * @param key The key for decrypting this data.
     * @return The UTF-8 representation of data
     */
    fun decrypt(data: String, tag: String, key: Key): String {
        val cipher = getCipher()
        val parts = data.split(IV_SEPARATOR.toRegex())
        require(parts.size == 2) {
            "Passed data is incorrect. There was no IV specified with it."
        }
        val iv = parts[0]
        val cipherText = parts[1]
        val ivBytes = Base64.decode(iv)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH, ivBytes))
        cipher.updateAAD(strTo128Bits(tag))
        return cipher.doFinal(Base64.decode(cipherText)).toString(Charsets.UTF_8)
    }

    fun decrypt(data: String, salt: String, password: String): String {
        val key = getKeyFromPassword(password, salt)
        return decrypt(data, salt, key)
    }

    private fun getKeyFromPassword(password: String, salt: String): SecretKeySpec {
        val generator = PKCS5S2ParametersGenerator(SHA256Digest())
        generator.init(
            password.toByteArray(Charset.forName("UTF-8")),
            salt.toByteArray(),
            4096)
        val key = generator.generateDerivedParameters(256) as KeyParameter
        return SecretKeySpec(key.key, "AES")
    }

    /**
     * Returns the SHA-256 hash of the hex-encoded AES key derived from [password] and [salt], which can be stored
     * to check later that the same password and salt are used.
     */
    fun getExtendedKeyHashFromPassword(password: String, salt: String): String {
        val key = getKeyFromPassword(password, salt)
        return sha256(key.encoded.toHexString())
    }

    private fun getCipher(): Cipher = Cipher.getInstance("AES/GCM/NoPadding")

    fun strTo128Bits(string: String): ByteArray {
        val bytes = string.toByteArray(StandardCharsets.UTF_16LE)
        val retval = ByteArray(16)

        for (i in retval.indices) {
            retval[i] = if (i < bytes.size) bytes[i] else 0
        }

        return retval
    }
}
