package casa.keys.vault.logic

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.TestNet3Params

interface BitcoinAddressLogic {

    /**
     * Returns the address of [walletAccount] in the wallet group [walletGroupId].
     */
    fun getAddress(walletAccount: WalletAccount, walletGroupId: String, changeAddressPath: Int? = null): String?

    /**
     * Checks if the address of [walletAccount] in the wallet group [walletGroupId] is valid.
     */
    fun addressIsValid(walletAccount: WalletAccount, walletGroupId: String, changeAddressPath: Int? = null): Boolean?

    /*
     * Names under which keys are stored
     */
    companion object {
        // Prefix and id are joined unchanged, so device "d1" is stored under "xpub_d1".
        fun keyNameXPub(deviceId: String) = "xpub_$deviceId"

        // Its prefix differs from the xpub one, so the names never clash; group "g7" gives
        // "wg_sig_count_g7".
        fun keyNameWalletGroupSigCount(walletGroupId: String) = "wg_sig_count_$walletGroupId"
    }
}

/**
 * Only TestBitcoin maps to testnet. Every other coin gets main net parameters.
 */
val Coin.bitcoinJNetworkParam: NetworkParameters
    get() = if (this == TestBitcoin) TestNet3Params.get() else MainNetParams.get()
