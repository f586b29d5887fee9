/*
 * Signs a pending Ethereum vault transaction with a seed phrase held on this device and uploads
 * the signature. reduce loads the transaction's signature info and details from the vault API
 * under an API token. It picks the test or main network client and resolves the wallet account
 * from the redux state. It then branches on the transaction type to sign either a raw transaction
 * or a hash, posts the signature, and sends single-key transactions straight away. The state comes
 * back unchanged, paired with an UpdateWalletAccountAction for the same account.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.EthereumClient
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SignEthereumTxAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite.EthereumComposite
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.withApiToken
import org.web3j.crypto.RawTransaction

class EthereumSignatureReducer(
	private val mainNetEthereumClient: EthereumClient,
	private val testNetEthereumClient: EthereumClient,
	val vaultApiClient: VaultApiClient,
	val safeStore: SafeStore,
) : VaultAuthCallReducer() {

	/**
	 * Matches only a SignEthereumTxAction, and only when the base VaultAuthCallReducer check also
	 * passes.
	 */
	override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
		return super.reduces(action, reduxState) && action is SignEthereumTxAction
	}

	override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action> {
		// The smart casts below rely on this guard leaving reduce for any other state or action
		// type.
		if (reduxState !is CasaReduxState || action !is SignEthereumTxAction) {
			Reducer.throwIllegalStateException(action, reduxState)
		}
		return withApiToken(reduxState) {
			val txId = action.txId
			val tx = vaultApiClient.getTransactionSignatureInfo(txId = txId, includePsbt = false).first
			val transaction = vaultApiClient.getTransaction(txId).first
			val walletAccount = transaction.walletAccount
			// A null wallet account or any other coin type falls through to the main network
			// client.
			val client = if (walletAccount?.coinType == TestEthereum.shortCode) {
				testNetEthereumClient
			} else mainNetEthereumClient

			logger.debug("contractAddress: ${tx.contractAddress?.address}, toAddress: ${transaction.toAddress}, amt: ${transaction.total}")

			// A missing account throws here, before anything is signed or posted.
			val account = reduxState.walletAccountFromId(transaction.walletAccountId)
				?: throw IllegalArgumentException("could not get wallet account for ${transaction.walletAccountId}")

			val signature =
				when (transaction.txMetaData?.txType) {
					"SINGLE_KEY" -> {
						// For SINGLE_KEY, the client builds a raw transaction, which is signed as
						// an EOA transaction with the first entry of tx.keys.
						val rawTx = client.getTransactionHashForSingleKey(tx, transaction)

						// The seed phrase is stored under the key's deviceId. A null deviceId
						// throws IllegalStateException, a missing stored phrase throws
						// KeyNotFoundException, and an empty or null key list throws as well.
						tx.keys?.firstOrNull()?.let { key ->
							val seedPhrase = key.deviceId?.let { deviceId ->
								safeStore[seedPhraseKey(deviceId)] ?: throw KeyNotFoundException(
									"safe store does not have seed phrase for Device($deviceId)"
								)
							} ?: throw IllegalStateException("could not get device id from wallet account: $account")
							// The pair keeps the key alongside its signature so that its id can be
							// posted with it.
							EthereumComposite.signEOATransaction(seedPhrase, rawTx, account) to key
						} ?: throw IllegalStateException("could not get key from wallet account, $account")
					}
					"SIMPLE_TRANSFER" -> {
						// For SIMPLE_TRANSFER, only a hash is signed, using the first contract key
						// whose locationType is "a".
						val txHash = client.getTransactionHashForTransfer(tx, transaction)
						logger.debug("txHash: $txHash")
						tx.contractKeys?.firstOrNull { key -> key.locationType == "a" }
							?.let { key ->
								val seedPhrase = key.deviceId?.let { deviceId ->
									safeStore[seedPhraseKey(deviceId)] ?: throw KeyNotFoundException(
										"safe store does not have seed phrase for Device($deviceId)"
									)
								} ?: throw IllegalStateException("could not get device id from wallet account: $account")
								EthereumComposite.signHash(seedPhrase, account, txHash) to key
							} ?: throw IllegalStateException("could not get key from wallet account, $account")
					}
					"SWAP_OWNERS" -> {
						// SWAP_OWNERS follows the same key choice and seed lookup as
						// SIMPLE_TRANSFER, over a swap-owners hash.
						val txHash = client.getTransactionHashForSwapOwners(tx, transaction)
						logger.debug("txHash: $txHash")
						tx.contractKeys?.firstOrNull { key ->
							key.locationType == "a"
						}?.let { key ->
							val seedPhrase = key.deviceId?.let { deviceId ->
								safeStore[seedPhraseKey(deviceId)] ?: throw KeyNotFoundException(
									"safe store does not have seed phrase for Device($deviceId)"
								)
							} ?: throw IllegalStateException("could not get device id from wallet account: $account")
							EthereumComposite.signHash(seedPhrase, account, txHash) to key
						} ?: throw IllegalStateException("could not get key from wallet account, $account")
					}
					else -> throw IllegalStateException("could not handle $transaction")
				}

			// Exactly one signature is posted, tagged with the id of the key that produced it.
			vaultApiClient.postSignatures(
				txId = transaction.id,
				sigs = listOf(signature.first),
				keyId = signature.second.id,
			)

			if(transaction.txMetaData?.txType == "SINGLE_KEY") {
				// single key transactions are also sent right after signing
				vaultApiClient.postSendTx(transaction.id)
			}

			// No state changes here; the returned action carries the account id onward.
			return@withApiToken reduxState to UpdateWalletAccountAction(walletAccountId = transaction.walletAccountId)
		}
	}


	companion object : LoggerCompanion(EthereumSignatureReducer::class) {
		/**
		 * Because it extends IllegalStateException, handlers that catch IllegalStateException also
		 * catch a missing seed phrase.
		 */
		class KeyNotFoundException(msg: String): IllegalStateException(msg)
	}
}
