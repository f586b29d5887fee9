package casa.keys.vault

import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.composite.FiatCurrency
import java.io.InputStream
import kotlin.reflect.KClass
import org.bitcoinj.crypto.ChildNumber

/**
 * Cache of API responses, keyed by url; an entry saved with a TTL is stale once it has passed.
 */
interface Cache {
  /**
   * The object stored under [url], parsed as [classInstance], or null when absent or stale (unless
   * [allowOld] is true).
   */
  fun <T : Any> get(url: String, classInstance: KClass<T>, allowOld: Boolean?): Any?

  fun contains(url: String, allowOld: Boolean?): Boolean

  /**
   * Stores [value] under [url], kept for [cacheTTL] milliseconds, or with no expiry when null.
   */
  fun save(url: String, value: Any, cacheTTL: Long?)

  /**
   * Removes every entry whose key starts with [keyPrefix], or every entry when it is null.
   */
  fun invalidate(keyPrefix: String? = null)

  fun keyset(): List<String>

  companion object {
    const val MINUTES_1: Long = 60 * 1000L
    const val MINUTES_15: Long = 15 * MINUTES_1
  }
}

/**
 * Builds a [Bitcoin] signer from a seed phrase.
 */
interface BitcoinFactory {
  enum class Network { Mainnet, Testnet }

  fun createFromSeed(network: Network, seedPhrase: String, keyPathPurpose: ChildNumber, keyPathAccount: Int): Bitcoin

  companion object {
    /**
     * The network of a bitcoin coin's short code; null for any other coin.
     */
    fun networkFromCoinType(shortCode: String): Network? = when (shortCode) {
      casa.keys.vault.data.Bitcoin.shortCode -> Network.Mainnet
      TestBitcoin.shortCode -> Network.Testnet
      else -> null
    }
  }
}

/**
 * Signs transactions and messages with keys loaded from a seed.
 */
interface Bitcoin {
  /**
   * One hex signature for each input of a multi-signature transaction.
   */
  fun signMultiSigTxData(casaTx: CasaTx): List<String>

  fun signSingleSigTxData(casaTx: CasaTx): List<String>

  /**
   * Signs [msgToSign] with the key at purpose/coinType/account/0/0.
   */
  fun signBitcoinMessage(msgToSign: String, keyPathCoinType: ChildNumber, keyPathPurpose: ChildNumber, keyPathAccount: ChildNumber): String
}

/**
 * The price service: the price of each coin in each fiat currency.
 */
interface BitcoinPriceApiClient {
  suspend fun getCurrentPrice(): Map<FiatCurrency, Map<Coin, Double>>
}

/**
 * Reads files bundled with the app.
 */
interface AssetFileSystem {
  fun open(relativePath: String): InputStream
}

/**
 * The token under which this device receives push messages, or null when there is none.
 */
interface CloudMessaging {
  suspend fun getCloudMessagingToken(): String?
}
