package casa.keys.vault

import java.io.IOException

/**
 * Values are nullable strings, and set is declared to throw IOException when a write fails.
 */
interface EncryptedBackup {
  val name: String

  /**
   * Get the value associated with the key.
   */
  suspend operator fun get(key: String): String?

  /**
   * Associate a value with a key.
   */
  @Throws(IOException::class) suspend operator fun set(key: String, value: String)

  /**
   * The keys stored in the backup.
   */
  suspend fun keyset(): Set<String>
}
