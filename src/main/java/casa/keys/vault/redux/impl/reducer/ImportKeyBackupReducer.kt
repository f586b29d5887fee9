/*
 * Imports or verifies a QR key backup given as a JSON string, reporting the outcome on the
 * action's result field rather than in state. Import parses the backup, requires its device group
 * to exist in state, then for each device fetches the secret key from vaultApiClient, decrypts the
 * seed phrase into safeStore and records the secret key, a re-encrypted seed phrase, a
 * backup-declined flag and a check timestamp. Verify only compares the backup's group and device
 * ids with the action's and records the check timestamp. Both paths run inside withApiToken and
 * return the state unchanged.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.backupDeclinedKey
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.safeMessage
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.secretKeyKey
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.crypto.IOSCryptographer
import casa.keys.vault.model.QrBackupCipherText
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ImportKeyBackupAction
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.redux.impl.action.VerifyKeyBackupAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.withApiToken
import org.joda.time.DateTimeUtils

class ImportKeyBackupReducer(
    val repository: Repository,
    val safeStore: SafeStore,
    val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {

    /**
     * Accepts only when the VaultAuthCallReducer base also accepts, and only for the import or
     * verify action on a CasaReduxState.
     */
    override fun reduces(action: Action, reduxState: ReduxState?) = super.reduces(action, reduxState) &&
            (action is ImportKeyBackupAction || action is VerifyKeyBackupAction) && reduxState is CasaReduxState

    companion object : LoggerCompanion(ImportKeyBackupReducer::class)

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        if (reduxState is CasaReduxState && action is ImportKeyBackupAction) {
            withApiToken(reduxState) {
                try {
                    // A parse or cast failure falls to the outer catch and becomes
                    // NotCorrectFormat.
                    val qrBackupCipherText =
                        JsonParser.deserialize(action.importStr, QrBackupCipherText::class) as QrBackupCipherText
                    val deviceGroup =
                        reduxState.deviceGroups?.find { it.id == qrBackupCipherText.deviceGroupId }
                    if (deviceGroup != null) {
                        // recover counts devices whose seed phrase was newly saved, skip those
                        // already present; e.g. three devices where one already has a phrase and
                        // one fails decryption give Success(1, 1).
                        var recover = 0
                        var skip = 0
                        qrBackupCipherText.devices.forEach { (deviceId, encryptedSeedPhrase) ->
                            // Any per-device failure, fetching its secret key included, is logged
                            // and skipped, so that device counts as neither recovered nor skipped.
                            try {
                                val secretKeyB64 = vaultApiClient.getDeviceSecretKey(deviceId).first
                                val seedPhrase = try {
                                    // The Cryptographer format is tried first; if it throws, the
                                    // error is logged and IOSCryptographer is tried, and a failure
                                    // there reaches the per-device catch.
                                    Cryptographer.decrypt(encryptedSeedPhrase, deviceId, secretKeyB64)
                                } catch (e: Exception) {
                                    logger.error("error with android decryption: ${e.safeMessage}", e)
                                    // fall back to the iOS backup format
                                    IOSCryptographer.decrypt(encryptedSeedPhrase, secretKeyB64)
                                }
                                // An existing seed phrase is never replaced, but the saves after
                                // this branch still run for skipped devices.
                                if (safeStore.get(seedPhraseKey(deviceId)) == null) {
                                    safeStore.save(seedPhraseKey(deviceId), seedPhrase)
                                    recover++
                                    logger.info("RECOVER: saved DeviceId($deviceId) into SafeStore")
                                } else {
                                    skip++
                                    logger.info("SKIP: already have seedphrase for Device($deviceId)")
                                }
                                safeStore.save(secretKeyKey(deviceId), secretKeyB64)
                                // The stored copy is encrypted from the decrypted phrase with the
                                // same device id and secret key used for decryption.
                                repository.save(
                                    encryptedSeedPhraseKey(deviceId), Cryptographer.encrypt(seedPhrase, deviceId, secretKeyB64)
                                )
                                repository.save(backupDeclinedKey(deviceId), true)
                                repository.save(
                                    lastSeedPhraseBackupCheck(deviceId),
                                    DateTimeUtils.currentTimeMillis().toBigDecimal()
                                )
                            } catch (e: Exception) {
                                logger.error(e.safeMessage, e)
                            }
                        }
                        // Success is set even when every device failed, giving Success(0, 0).
                        action.result = KeyBackupAction.Result.Success(recover, skip)
                    } else {
                        logger.error(
                            "could not find deviceGroup for " +
                                    qrBackupCipherText.deviceGroupId + ", current deviceGroupIds = " +
                                    reduxState.deviceGroups?.joinToString(",") { it.id }
                        )
                        action.result = KeyBackupAction.Result.Failure.WrongDeviceGroup
                    }
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                    action.result = KeyBackupAction.Result.Failure.NotCorrectFormat
                }
                // The state is returned as is, so callers must read the outcome from
                // action.result.
                reduxState to null
            }
        }
        else if (reduxState is CasaReduxState && action is VerifyKeyBackupAction) {
            withApiToken(reduxState) {
                try {
                    val qrBackupCipherText =
                        JsonParser.deserialize(action.importStr, QrBackupCipherText::class) as QrBackupCipherText
                    // Verification does no decryption; it only checks ids in the parsed backup
                    // against the action.
                    if (qrBackupCipherText.deviceGroupId != action.currentDeviceGroupId) {
                        logger.error("device group does not match ${qrBackupCipherText.deviceGroupId}, current deviceGroupId = ${action.currentDeviceGroupId}")
                        action.result = KeyBackupAction.Result.Failure.WrongDeviceGroup
                    } else if (!qrBackupCipherText.devices.containsKey(action.deviceId)) {
                        logger.error("device does not match ${qrBackupCipherText.deviceGroupId}, current device id = ${action.deviceId}")
                        // A device absent from the backup is reported as WrongDeviceGroup as well,
                        // with no separate failure kind.
                        action.result = KeyBackupAction.Result.Failure.WrongDeviceGroup
                    } else {
                        val skip = 1
                        logger.info("backup status for DeviceId(${action.deviceId}), valid qr backup = true")
                        repository.save(
                            lastSeedPhraseBackupCheck(action.deviceId),
                            DateTimeUtils.currentTimeMillis().toBigDecimal()
                        )
                        // A valid backup yields Success(0, 1): nothing recovered, the one device
                        // counted as already held.
                        action.result = KeyBackupAction.Result.Success(0, skip)
                    }
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                    action.result = KeyBackupAction.Result.Failure.NotCorrectFormat
                }
                reduxState to null
            }
        } else throw Reducer.Companion.throwIllegalStateException(action, reduxState)
}
