/*
 * Calls a Gnosis Safe contract at a given address through web3j: nonce, getOwners and
 * getTransactionHash are read with eth_call, while swapOwner is sent as a transaction through the
 * TransactionManager, with gas from the ContractGasProvider. Each method only builds the ABI
 * Function and returns a RemoteFunctionCall, so nothing reaches the node until send or sendAsync
 * is called on it. Instances come only from load, because the constructor is private.
 */
package casa.keys.vault.eth

import java.math.BigInteger
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.abi.datatypes.generated.Uint8
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.RemoteFunctionCall
import org.web3j.protocol.core.methods.response.TransactionReceipt
import org.web3j.tx.Contract
import org.web3j.tx.TransactionManager
import org.web3j.tx.gas.ContractGasProvider

/**
 * web3j wrapper of a deployed Gnosis Safe contract, with the calls of its ABI that the app makes.
 */
class GnosisSafe private constructor(
    contractAddress: String,
    web3j: Web3j,
    transactionManager: TransactionManager,
    gasProvider: ContractGasProvider
) : Contract("", contractAddress, web3j, transactionManager, gasProvider) {

    /** nonce(): the number of Safe transactions executed so far. */
    fun nonce(): RemoteFunctionCall<BigInteger> =
        executeRemoteCallSingleValueReturn(Function("nonce", emptyList(), listOf(object : TypeReference<Uint256>() {})), BigInteger::class.java)

    /** getOwners(): the owner addresses, in the Safe's linked-list order. */
    fun getOwners(): RemoteFunctionCall<List<*>> {
        // The output type is an array of addresses, which web3j decodes into a list of Address
        // objects.
        val function = Function("getOwners", emptyList(), listOf(object : TypeReference<DynamicArray<Address>>() {}))
        // The lambda is held by the RemoteFunctionCall, so the eth_call runs only when that call
        // is sent.
        return RemoteFunctionCall(function) {
            // Each decoded element is a web3j Type; mapping to its value unwraps it, so the list
            // holds plain address strings rather than Address objects.
            executeCallSingleValueReturn<Type<*>, List<*>>(function, List::class.java).map { (it as Type<*>).value }
        }
    }

    /** getTransactionHash(...): the hash the owners sign for a Safe transaction. */
    fun getTransactionHash(
        to: String,
        value: BigInteger,
        data: ByteArray,
        operation: BigInteger,
        safeTxGas: BigInteger,
        baseGas: BigInteger,
        gasPrice: BigInteger,
        gasToken: String,
        refundReceiver: String,
        nonce: BigInteger
    ): RemoteFunctionCall<ByteArray> = executeRemoteCallSingleValueReturn(
        Function(
            "getTransactionHash",
            listOf<Type<*>>(Address(to), Uint256(value), DynamicBytes(data), Uint8(operation), Uint256(safeTxGas),
                Uint256(baseGas), Uint256(gasPrice), Address(gasToken), Address(refundReceiver), Uint256(nonce)),
            listOf(object : TypeReference<Bytes32>() {})
        ),
        ByteArray::class.java
    )

    /** swapOwner(prevOwner, oldOwner, newOwner): replaces oldOwner, which follows prevOwner in the owner list. */
    fun swapOwner(prevOwner: String, oldOwner: String, newOwner: String): RemoteFunctionCall<TransactionReceipt> =
        executeRemoteCallTransaction(
            Function("swapOwner", listOf<Type<*>>(Address(prevOwner), Address(oldOwner), Address(newOwner)), emptyList())
        )

    companion object {
        // Only wraps the address and providers; no request is made here, so a wrong address shows
        // up only when a returned call is sent.
        fun load(contractAddress: String, web3j: Web3j, transactionManager: TransactionManager, gasProvider: ContractGasProvider) =
            GnosisSafe(contractAddress, web3j, transactionManager, gasProvider)
    }
}
