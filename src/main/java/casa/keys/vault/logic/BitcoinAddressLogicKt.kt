@file:JvmName("BitcoinAddressLogicKt")

package casa.keys.vault.logic

import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.TestNet3Params

/**
 * Only TestBitcoin maps to testnet. Every other coin gets main net parameters.
 */
val Coin.bitcoinJNetworkParam: NetworkParameters
    get() = if (this == TestBitcoin) TestNet3Params.get() else MainNetParams.get()
