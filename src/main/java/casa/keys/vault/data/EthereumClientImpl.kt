/*
 * Computes what a vault key signs for Ethereum transfers and Gnosis Safe owner swaps. For Safe
 * transactions, each call builds a fresh Web3j client using the API token from the coroutine
 * context. It then loads the Safe at the transaction's contract address through a read-only
 * manager and reads its current nonce, plus its owners for swaps. Finally it has the contract
 * compute the transaction hash, which is returned as hex. Single-key transfers make no network
 * call and build a fee-market RawTransaction from the metadata.
 */
package casa.keys.vault.data

import casa.keys.vault.EthereumClient
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.crypto.toHexString
import casa.keys.vault.decodeHexNonStrict
import casa.keys.vault.eth.GnosisSafe
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.composite.EthereumComposite
import casa.keys.vault.toolbox.VaultAuthContextElement
import java.math.BigInteger
import kotlin.coroutines.coroutineContext
import org.web3j.crypto.RawTransaction
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService
import org.web3j.tx.ReadonlyTransactionManager
import org.web3j.tx.gas.DefaultGasProvider
import org.web3j.utils.Convert

class EthereumClientImpl(
    private val rpcUrl: String
) : EthereumClient {

    companion object : LoggerCompanion(EthereumClientImpl::class) {
        /**
         * The 20-byte zero address, written as 0x plus 40 hex zeros for 42 characters, used as the
         * gas token and as the fallback refund receiver.
         */
        val ZERO_ADDRESS = "0x" + "0".repeat(40)
    }

    override suspend fun getTransactionHashForTransfer(
        txToSignInfo: CasaTx,
        tx: CasaTx.Transaction
    ): String {
        val web3 = buildWeb3()
        val address = txToSignInfo.contractAddress!!.address
        val transactionManager = ReadonlyTransactionManager(
            web3,
            address
        )
        val gasProvider = DefaultGasProvider()

        val safe = GnosisSafe.load(
            address,
            web3,
            transactionManager,
            gasProvider
        )

        // Hashing with the Safe's current on-chain nonce ties the signature to the next
        // transaction the Safe will execute.
        val nonce = safe.nonce().send() as BigInteger

        val toAddress = tx.toAddress
        // The transaction uses the absolute value of the total.
        val value = BigInteger(tx.total).abs()
        val data = ByteArray(0)
        val operation = BigInteger.ZERO
        // Gas fields come from the transaction's own metadata, while the refund receiver below is
        // read from txToSignInfo's metadata.
        val safeTxGas = tx.txMetaData?.safeTxGas ?: BigInteger.ZERO
        val baseGas = tx.txMetaData?.baseGas ?: BigInteger.ZERO
        val gasPrice = tx.txMetaData?.gasPrice ?: BigInteger.ZERO
        val gasToken = ZERO_ADDRESS

        // Refund receiver is 0 by default
        val refundReceiver = txToSignInfo.txMetaData?.refundReceiver ?: ZERO_ADDRESS

        val txHash = safe.getTransactionHash(
            toAddress,
            value,
            data,
            operation,
            safeTxGas,
            baseGas,
            gasPrice,
            gasToken,
            refundReceiver,
            nonce
        ).send() as ByteArray

        logger.debug(txHash.toHexString())
        return txHash.toHexString()
    }

    override suspend fun getTransactionHashForSwapOwners(
        txToSignInfo: CasaTx,
        tx: CasaTx.Transaction
    ): String {
        val web3 = buildWeb3()

        val address = txToSignInfo.contractAddress!!.address
        val transactionManager = ReadonlyTransactionManager(
            web3,
            address
        )
        val gasProvider = DefaultGasProvider()

        val safe = GnosisSafe.load(
            address,
            web3,
            transactionManager,
            gasProvider
        )

        val owners = safe.getOwners().send() as List<String>

        // Exactly one owner to remove yields a direct Call to the Safe's own address. Any other
        // count, including zero, becomes a DelegateCall to the address EthereumComposite returns.
        // A null removal list throws, and the one-owner branch also needs at least one new
        // address.
        val (
            to,
            data,
            operation
        ) = when (tx.txMetaData?.oldAddressesToRemove!!.size) {
            1 -> {
                val oldAddressToRemove = tx.txMetaData?.oldAddressesToRemove!![0]
                val newAddressToAdd = tx.txMetaData?.newAddressesToAdd!![0]

                val txData = EthereumComposite.encodeSwapOwnersData(
                    safeWrapper = safe,
                    currentOwners = owners,
                    oldOwner = oldAddressToRemove,
                    newOwner = newAddressToAdd
                )

                Triple(address, txData.decodeHexNonStrict(), EthereumComposite.OperationType.Call)
            }
            else -> {
                val txParams = EthereumComposite.getTransactionDataParams(
                    safeWrapper = safe,
                    safeAddress = address,
                    currentOwners = owners,
                    txMetaData = tx.txMetaData!!
                )
                Triple(txParams.to, txParams.data.decodeHexNonStrict(), EthereumComposite.OperationType.DelegateCall)
            }
        }

        // Owner swaps move no ether, so the value is zero.
        val value = BigInteger.ZERO
        val nonce = safe.nonce().send() as BigInteger

        val safeTxGas = tx.txMetaData?.safeTxGas ?: BigInteger.ZERO
        val baseGas = tx.txMetaData?.baseGas ?: BigInteger.ZERO
        val gasPrice = tx.txMetaData?.gasPrice ?: BigInteger.ZERO
        val gasToken = ZERO_ADDRESS

        // Refund receiver is 0 by default
        val refundReceiver = txToSignInfo.txMetaData?.refundReceiver ?: ZERO_ADDRESS

        // The operation is sent as the enum's ordinal, so the declaration order of OperationType
        // must match the Safe's operation numbering.
        val txHash = safe.getTransactionHash(
            to,
            value,
            data,
            operation.ordinal.toBigInteger(),
            safeTxGas,
            baseGas,
            gasPrice,
            gasToken,
            refundReceiver,
            nonce
        ).send() as ByteArray

        return txHash.toHexString()
    }

    override suspend fun getTransactionHashForSingleKey(
        txToSignInfo: CasaTx,
        tx: CasaTx.Transaction
    ): RawTransaction {
        // The chain ID comes from the wallet account's coin short code, so ETH resolves to 1
        // through Ethereum. A missing account, a missing coin type or an unknown code throws.
        val chainId = tx.walletAccount?.coinType?.let { shortCode ->
            Coin.fromShortCode(shortCode)?.chainId?.toLong()
        } ?: throw IllegalArgumentException("could not determine chainId for $tx")

        // The nonce is taken from the metadata rather than queried from the chain, and a null
        // nonce throws.
        val nonce = tx.txMetaData?.nonce!!
        // This is twice the 21000 gas of a plain ether transfer, giving 42000.
        val gasLimit = BigInteger("21000").times(BigInteger.valueOf(2))

        val toAddress = tx.toAddress

        // The transaction uses the absolute value of the total.
        val value = BigInteger(tx.total).abs()
        val tip = Convert.toWei("1", Convert.Unit.GWEI).toBigInteger()
        // This keeps the max fee above the 1 gwei tip: a gasPrice of 500,000,000 wei gives
        // 1,000,000,001, while 3 gwei stays 3 gwei.
        val maxFee = tx.txMetaData!!.gasPrice!!.max(tip + BigInteger.ONE)

        return RawTransaction.createEtherTransaction(
            chainId,
            nonce,
            gasLimit,
            toAddress,
            value,
            tip,
            maxFee
        )
    }

    private suspend fun getApiToken(): String {
        val vaultAuthContextElement =
            coroutineContext[VaultAuthContextElement]
        // Fails with IllegalStateException when the calling coroutine carries no
        // VaultAuthContextElement.
        return vaultAuthContextElement?.apiToken
            ?: throw IllegalStateException("could not get apiToken from coroutineContext")
    }

    /**
     * The token becomes the last path segment, so rpcUrl R and token T give R/T.
     */
    private suspend fun buildWeb3(): Web3j = Web3j.build(
        HttpService("$rpcUrl/${getApiToken()}")
    )

}
