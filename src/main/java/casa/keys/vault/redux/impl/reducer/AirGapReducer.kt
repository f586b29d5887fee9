/*
 * Handles the four air-gapped signing actions by calling the vault API under the state's API token
 * and folding the results back into CasaReduxState. reduces() filters by action type, and reduce()
 * routes each action to one handler. Every handler returns the new state paired with null, so no
 * follow-up action is emitted. The PSBT fetch handler puts its result on the action object and
 * leaves the state as it was. The xpub handler also saves the key to the repository and starts
 * wallet refreshes in a scope of their own.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.AirGapHealthCheckUploadAction
import casa.keys.vault.redux.impl.action.AirGapPSBTFetchAction
import casa.keys.vault.redux.impl.action.AirGapPSBTSigUploadAction
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.toolbox.AirGapTransferUtils
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.util.dispatchAllWalletAccountAndTransactionActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class AirGapReducer(
    private val vaultApiClient: VaultApiClient,
    private val repository: Repository
) : VaultAuthCallReducer() {

    /**
     * Accepts only the four air-gap action types, and only when the parent VaultAuthCallReducer's
     * check also passes.
     */
    override fun reduces(action: Action, reduxState: ReduxState?) =
        (action is AirGapXPubFoundAction || action is AirGapPSBTFetchAction ||
            action is AirGapPSBTSigUploadAction || action is AirGapHealthCheckUploadAction) &&
            super.reduces(action, reduxState)

    /**
     * A matching action paired with a state that is not CasaReduxState falls through to the else
     * branch and throws.
     */
    override suspend fun reduce(
        reduxState: ReduxState, action: Action
    ): Pair<ReduxState, Action?> = when {
        action is AirGapXPubFoundAction && reduxState is CasaReduxState ->
            handleXPub(reduxState, action)
        action is AirGapPSBTFetchAction && reduxState is CasaReduxState ->
            handlePSBTFetch(reduxState, action)
        action is AirGapPSBTSigUploadAction && reduxState is CasaReduxState ->
            handlePSBTUpload(reduxState, action)
        action is AirGapHealthCheckUploadAction && reduxState is CasaReduxState ->
            handleHealthCheckUpload(reduxState, action)
        else -> Reducer.throwIllegalStateException(action, reduxState)
    }

    private suspend fun handlePSBTUpload(reduxState: CasaReduxState, action: AirGapPSBTSigUploadAction) =
        withApiToken(reduxState) {
            vaultApiClient.postPSBT(action.txId, action.psbtHex)
            // The transaction is read again after the signature post, so the stored stub reflects
            // the server's view of it.
            val tx = vaultApiClient.getTransaction(action.txId).first;
            val accountTxs = reduxState.transactions[tx.walletAccountId] ?: listOf()
            // Swaps the transaction in its account list by dropping entries with the same id and
            // appending the fresh stub, so [a, t, b] becomes [a, b, t']. Adding the map then
            // overwrites that account's key.
            val carry = accountTxs
                .filter { it.id != tx.id } + tx.stub
            reduxState.copy(transactions = reduxState.transactions + mapOf(tx.walletAccountId to carry)) to null
        }

    private suspend fun handlePSBTFetch(reduxState: ReduxState, action: AirGapPSBTFetchAction) =
        withApiToken(reduxState) {
            // A null psbt throws through error() instead of being stored on the action.
            action.psbt = vaultApiClient.getTransactionSignatureInfo(action.txId, true).first.psbt
                ?: error("psbt was null, not expected, txId=${action.txId}")
            reduxState to null
        }

    private suspend fun handleXPub(
        reduxState: CasaReduxState, action: AirGapXPubFoundAction
    ) = withApiToken(reduxState) {
        supervisorScope {
            val xpub = AirGapTransferUtils.decodeXPubFromUr(action.scannedStr)

            val device = vaultApiClient.postCreateHWDevice(
                action.deviceGroupId, action.deviceType, action.locationType, xpub
            ).first

            // Device groups load concurrently while wallet groups are fetched and the xpub is
            // saved. The result is awaited before the state is built.
            val deviceGroups = async { vaultApiClient.getDeviceGroups().first }
            val newWalletGroups = vaultApiClient.getWalletGroups().first
            // The !! throws if the created device came back without an id.
            val xPubKeyName = BitcoinAddressLogic.keyNameXPub(device.id!!)
            repository.save(xPubKeyName, xpub)

            val refreshedDeviceGroups = deviceGroups.await()

            // Existing groups whose id appears in the fresh list are dropped and the fresh ones
            // appended, so server copies win. A null existing list counts as empty.
            val removedNewGroups = newWalletGroups.map { it.id }
            val walletGroups =
                (reduxState.walletGroups
                    ?.filter { ! removedNewGroups.contains(it.id) }
                    ?: listOf()) + newWalletGroups

            // Separate scope so the refresh dispatches outlive this reducer call
            val utilScope by lazy { CoroutineScope(Dispatchers.IO + SupervisorJob()) }

            // Only wallet groups of the scanned device group are refreshed. The !! on apiToken and
            // Dispatcher.instance throw if either is null.
            walletGroups.filter { it.deviceGroupId == action.deviceGroupId }
                .forEach {
                    dispatchAllWalletAccountAndTransactionActions(
                        utilScope,
                        reduxState.apiToken!!, it, vaultApiClient, reduxState, Dispatcher.instance!!
                    )
                }

            reduxState.copy(deviceGroups = refreshedDeviceGroups, walletGroups = walletGroups) to null
        }
        }

    private suspend fun handleHealthCheckUpload(
        reduxState: CasaReduxState, action: AirGapHealthCheckUploadAction
    ) = withApiToken(reduxState) {
        // The health-check signature is sent to the server and the state is returned unchanged.
        vaultApiClient.putSignedMsg(action.sigId, action.signature)
        reduxState to null
    }

    companion object : LoggerCompanion(AirGapReducer::class)
}
