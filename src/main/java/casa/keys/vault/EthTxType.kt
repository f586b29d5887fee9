/*
 * Upper-case string constants that name four kinds of Ethereum transaction.
 */
package casa.keys.vault

object EthTxType {
  const val ContractDeployment  = "CONTRACT_DEPLOYMENT"
  const val SimpleTransfer      = "SIMPLE_TRANSFER"
  const val SwapOwners          = "SWAP_OWNERS"
  const val SingleKey           = "SINGLE_KEY"
}
