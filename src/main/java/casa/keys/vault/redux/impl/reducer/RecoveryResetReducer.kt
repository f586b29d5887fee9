/*
 * Handles recovery data reset actions by calling the vault API inside withApiToken and storing the
 * resulting reset list in CasaReduxState.recoveryDataResets. reduces filters by action type and
 * then defers to the parent reducer's check, and reduce dispatches on the action and state types.
 * Each handled branch returns a null follow-up action. Every branch except the plain update
 * re-fetches the reset list from the server after its side effect, so the state mirrors the server
 * rather than a local edit. Mobile signing reads a seed phrase from safeStore, derives a key with
 * bitcoinFactory and uploads the signed message.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.BitcoinFactory
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.firstUnsignedMobile
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.CreateRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.DeleteRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.MobileSignRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.RefreshRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.ResetSecurityQuestionsAction
import casa.keys.vault.redux.impl.action.SendRDRSigRequestAction
import casa.keys.vault.redux.impl.action.UpdateRecoveryDataResetsAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.crypto.dp
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.withApiToken

/**
 * Reducer for recovery data resets: creating, mobile-signing, deleting and refreshing them,
 * requesting hardware signatures and resetting the security questions.
 */
class RecoveryResetReducer(
    val vaultApiClient: VaultApiClient,
    val safeStore: SafeStore,
    val bitcoinFactory: BitcoinFactory,
    private val repository: Repository,
) : VaultAuthCallReducer() {
    companion object : LoggerCompanion(RecoveryResetReducer::class)

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        /**
         * Seven action types are accepted here, but a match alone is not enough to claim the
         * action.
         */
        val reduces = (action is UpdateRecoveryDataResetsAction) ||
                (action is CreateRecoveryDataResetAction) ||
                (action is DeleteRecoveryDataResetAction) ||
                (action is SendRDRSigRequestAction) ||
                (action is ResetSecurityQuestionsAction) ||
                (action is MobileSignRecoveryDataResetAction) ||
                (action is RefreshRecoveryDataResetAction)
        /**
         * Combined with &&, so the VaultAuthCallReducer check must also pass before reduce is
         * called.
         */
        return reduces && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> = when {
        // The only branch with no API call and no withApiToken wrapper; it copies the action's
        // list straight into state.
        action is UpdateRecoveryDataResetsAction && reduxState is CasaReduxState ->
            Pair(
                reduxState.copy(recoveryDataResets = action.recoveryDataResets),
                null
            )

        action is CreateRecoveryDataResetAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                // A missing group and a group without an id both throw with the same message.
                val bmsGroup = reduxState.deviceGroupForLabel("Basic Multisig")
                    ?: throw IllegalStateException("could not get a device group for basic multisig")
                vaultApiClient.postCreateRecoveryDataReset(
                    bmsGroup.id ?: throw IllegalStateException("could not get a device group for basic multisig")
                )

                // The list is fetched again instead of being built from the create call; .first
                // takes the first component of the returned pair.
                val recoveryDataResets = vaultApiClient.getRecoveryDataResets().first

                Pair(
                    reduxState.copy(recoveryDataResets = recoveryDataResets),
                    null
                )
            }

        action is MobileSignRecoveryDataResetAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                // The newest reset is picked by createdAt millis. For example, with resets created
                // at 1000 and 2000, the one at 2000 is used. An empty list throws.
                val latestRDR = reduxState.recoveryDataResets.maxByOrNull {
                    it.createdAt.millis
                } ?: throw IllegalStateException("empty recoveryDataResets")

                // If there is no unsigned mobile signature, signing is skipped, but the reset list
                // is still refreshed below.
                latestRDR.signatures.firstUnsignedMobile()?.also { unsignedSig ->
                    val sig = vaultApiClient.getSignature(unsignedSig.id).first
                    val key = sig.key ?: throw IllegalStateException("could not get key from $sig")
                    val deviceId = key.deviceId ?: throw IllegalStateException("could not get deviceId from $key")
                    val seedPhraseKey = seedPhraseKey(deviceId)
                    val phrase = safeStore.get(seedPhraseKey)
                        ?: throw IllegalStateException("could not get seed phrase for Device($deviceId)")
                    // The root key is built from the stored phrase on mainnet, using the key's
                    // purpose (hardened or not) and account.
                    val rootKey = bitcoinFactory
                        .createFromSeed(
                            BitcoinFactory.Network.Mainnet,
                            phrase,
                            dp(key.keyPathPurpose, key.keyPathPurposeIsHardened),
                            key.keyPathAccount
                        )
                    // The message signed is the signature's own id, with the coin type, purpose
                    // and account given as derivation parts.
                    val sigStr = rootKey.signBitcoinMessage(
                        sig.id,
                        dp(key.keyPathCoinType),
                        dp(key.keyPathPurpose, key.keyPathPurposeIsHardened),
                        dp(key.keyPathAccount)
                    )
                    // The signed string is sent back under the same signature id.
                    vaultApiClient.putSignedMsg(sig.id, sigStr)
                }

                val recoveryDataResets = vaultApiClient.getRecoveryDataResets().first

                Pair(
                    reduxState.copy(recoveryDataResets = recoveryDataResets),
                    null
                )
            }

        action is DeleteRecoveryDataResetAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                // The same newest-by-createdAt rule as mobile signing picks which reset is
                // deleted.
                val latestRDR = reduxState.recoveryDataResets.maxByOrNull {
                    it.createdAt.millis
                } ?: throw IllegalStateException("empty recoveryDataResets")

                vaultApiClient.deleteRecoveryDataReset(
                    latestRDR.id
                )

                val recoveryDataResets = vaultApiClient.getRecoveryDataResets().first

                Pair(
                    reduxState.copy(recoveryDataResets = recoveryDataResets),
                    null
                )
            }

        action is SendRDRSigRequestAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                // The resend happens first, so the email is already requested even if the deviceId
                // lookup below throws.
                vaultApiClient.putResendHWEmail(action.sig.id)
                val sig = vaultApiClient.getSignature(action.sig.id).first
                val resets = vaultApiClient.getRecoveryDataResets().first
                val deviceId = sig.key?.deviceId ?: throw IllegalStateException("could not get deviceId from sig: $sig")
                // The deviceId is written onto the action object itself, so whoever holds the
                // action can read it after reduce returns.
                action.deviceId = deviceId

                Pair(
                    reduxState.copy(
                        recoveryDataResets = resets
                    ),
                    null
                )
            }

        action is RefreshRecoveryDataResetAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                // Makes no change on the server; it only replaces the local list with the server's
                // list.
                val resets = vaultApiClient.getRecoveryDataResets().first

                Pair(
                    reduxState.copy(
                        recoveryDataResets = resets
                    ),
                    null
                )
            }

        action is ResetSecurityQuestionsAction && reduxState is CasaReduxState ->
            withApiToken(reduxState) {
                val questions = vaultApiClient.getRecoveryQuestions().first
                // Questions and answers are paired by index up to the shorter list. For example, 3
                // server questions and 2 answers update only the first two questions.
                for (idx in 0 until questions.size.coerceAtMost(action.qas.size)) {
                    val question = questions[idx]
                    val qa = action.qas[idx]
                    // A question with a null id throws a NullPointerException here, after the
                    // earlier questions are already updated.
                    vaultApiClient.putRecoveryQuestion(question.id!!, qa)
                }
                // The locally stored "security_questions" entry is removed only after every update
                // call has returned.
                repository.remove("security_questions")
                val resets = vaultApiClient.getRecoveryDataResets().first
                Pair(
                    reduxState.copy(recoveryDataResets = resets),
                    null
                )
            }

        else -> Reducer.throwIllegalStateException(action, reduxState)
    }
}
