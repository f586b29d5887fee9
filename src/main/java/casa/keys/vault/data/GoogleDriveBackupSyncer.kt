/*
 * Connects the app's backup requests to a BackupLogic that works across two encrypted stores: the
 * local repository and Google Drive. Each sync, backup or restore call builds a fresh BackupLogic
 * from the current device groups and user id, then hands the work to it. Device groups come from
 * app state when present and are otherwise loaded from the repository through its callback API.
 * backupContainsKey skips BackupLogic and reads Drive directly. When a seed phrase is found, it
 * records when the check happened.
 */
package casa.keys.vault.data

import casa.keys.vault.EncryptedBackup
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.crypto.BitcoinJKeys
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.logic.BackupLogic
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.util.appState

import com.google.api.services.drive.Drive

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.DateTimeUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GoogleDriveBackupSyncer(val googleDriveService: Drive, val repository: Repository, val safeStore: SafeStore) :
    BackupSyncer {
    companion object {

        val logger: Logger = LoggerFactory.getLogger(GoogleDriveBackupSyncer::class.java)
    }

    /**
     * Adapter that lets BackupLogic treat the repository as one of its encrypted stores; the key
     * set is sorted so that iteration order stays the same from run to run.
     */
    val repoBackup: EncryptedBackup = object : EncryptedBackup {
        override val name = "RepositoryEncryptedBackup"

        override suspend fun keyset(): Set<String> {
            return repository.keyset().toSortedSet()
        }

        override suspend fun get(key: String): String? {
            return repository.getString(key)
        }

        override suspend fun set(key: String, value: String) {
            repository.save(key, value)
        }

    }

    // First mobile device ("a") with an xpub among the groups carrying the given label
    private fun getDeviceIdForDeviceGroupLabel(
        list: List<DeviceGroup>,
        label: String
    ): String?
        = list.filter { it.label == label }.flatMap { it.devices }.firstOrNull { it.locationType == "a" && it.xpub != null }?.id

    private suspend fun buildBackupLogic(): Pair<BackupLogic, List<DeviceGroup>> {
        // Prefer the groups from app state, otherwise load them from the repository
        val list = deviceGroups ?: withContext(Dispatchers.IO) {
            // Turns the repository's callback-based loader into a suspend call that resumes with
            // the loaded list.
            suspendCoroutine<List<DeviceGroup>> { cont ->
                repository.getDeviceGroups({
                    cont.resume(it)
                }, {
                    throw it
                })
            }
        }
        // Maps each mobile ("a") device's xpub to its id; if two devices share an xpub, the later
        // one in the list wins, and the cast requires a non-null id.
        val xpubToId: MutableMap<String, String> = mutableMapOf()
        list.flatMap { it.devices }.filter { it.locationType == "a" && it.xpub != null }.map { it.xpub to it.id }.forEach { (xpub, id) ->
            xpubToId[xpub!!] = id as String
        }

        // Each slot holds the first matching mobile device that has an xpub in groups with that
        // label, or null if there is none.
        val legacy = BackupLogic.LegacyEncryptedSeedPhraseMapping(
            getDeviceIdForDeviceGroupLabel(list, "Key Shield"),
            getDeviceIdForDeviceGroupLabel(list, "Basic Multisig"),
            getDeviceIdForDeviceGroupLabel(list, "Phone")
        )
       // The Drive store is scoped by userId, which is an empty string when app state has no user.
       val gdriveBackup = GoogleDriveEncryptedBackup(googleDriveService, userId)

        // The device group list is returned alongside the logic so callers can reuse the same
        // groups without loading them again.
        return Pair(BackupLogic(
            safeStore,
            repository,
            listOf(repoBackup, gdriveBackup),
            BitcoinJKeys(), userId,
            xpubToId, legacy
        ), list)
    }

    /**
     * Returns an empty string when app state, its user, or the user's id is null.
     */
    val userId: String
        get() {
            val state = appState
            return if(state?.user?.id == null) {
                ""
            } else {
                state.user?.id!!
            }
        }

    val deviceGroups: List<DeviceGroup>?
        get() {
            return appState?.deviceGroups
        }

    override suspend fun syncKeys(): BackupLogic.SyncResult {
        val (logic, _) = buildBackupLogic()
        return logic.sync()
    }

    override suspend fun backupKey(deviceGroupId: String): Pair<Boolean, Exception?> {
        val (logic, list) = buildBackupLogic()
        return logic.backupKey(deviceGroupId, list)
    }

    override suspend fun restoreKey(deviceGroupId: String, deviceId: String?): Boolean {
        val (logic, list) = buildBackupLogic()
        // An explicit deviceId is used as given; otherwise the first mobile device in the matching
        // group is chosen, with or without an xpub. If either lookup fails, an exception is
        // thrown.
        val toRestoreId = deviceId ?: list.find { it.id == deviceGroupId }
            ?.devices?.find { it.locationType == "a" }?.id ?: throw IllegalArgumentException("could not get mobile device for $deviceGroupId")
        return logic.restoreKey(toRestoreId)
    }

    override suspend fun backupContainsKey(deviceGroupId: String): Boolean {

        // Prefer the groups from app state, otherwise load them from the repository
        val list = deviceGroups ?: withContext(Dispatchers.IO) {
            suspendCoroutine<List<DeviceGroup>> { cont ->
                repository.getDeviceGroups({
                    cont.resume(it)
                }, {
                    throw it
                })
            }
        }
        val toCheckId =
            list.find { it.id == deviceGroupId }
                ?.devices?.find { it.locationType == "a" }?.id ?: throw IllegalArgumentException("could not get mobile device for $deviceGroupId")

        val backup = GoogleDriveEncryptedBackup(googleDriveService, userId)

        // Only the presence of the encrypted seed phrase under the device's key is checked;
        // nothing is decrypted.
        val seedPhrase = backup.get(encryptedSeedPhraseKey(toCheckId))
        val hasSeed = seedPhrase != null
        logger.info("backup status for DeviceId($toCheckId), found=$hasSeed")
        if (hasSeed) {
            // The check time is saved as epoch milliseconds, and only when a seed phrase was
            // found.
            repository.save(lastSeedPhraseBackupCheck(toCheckId), BigDecimal.valueOf(DateTimeUtils.currentTimeMillis()))
        }

        return hasSeed
    }
}
