/*
 * Decrypts base64 ciphertext with a base64 raw AES key, using ECB mode with PKCS5 padding. init
 * puts the BouncyCastle provider first, which changes the implementation that Cipher.getInstance
 * selects.
 */
package casa.keys.vault.crypto

import android.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.spongycastle.jce.provider.BouncyCastleProvider
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Security
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object IOSCryptographer {
    val logger: Logger by lazy { LoggerFactory.getLogger(IOSCryptographer::class.java) }
    const val STATIC_IV = "CasaKeysCasaKeysCasaKeysCasaKeys"

    fun init() {
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun decrypt(cipherText: String, secretKeyStr: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // Flag 0 is Base64.DEFAULT. A key that is not 16, 24 or 32 bytes makes cipher.init throw
        // InvalidKeyException.
        val secretKeyRaw = Base64.decode(secretKeyStr, 0)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secretKeyRaw, "AES"))
        val decrypted = cipher.doFinal(Base64.decode(cipherText, 0))

        // Bytes 0x00 to 0x1F are dropped before UTF-8 decoding. Negative bytes, which make up
        // multibyte UTF-8 sequences, are kept.
        return decrypted
            .filter { it < 0 || it >= 0x20 }
            .toByteArray()
            .toString(Charsets.UTF_8)
    }
}
