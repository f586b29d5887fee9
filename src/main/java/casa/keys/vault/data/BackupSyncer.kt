/*
 * Declares suspending backup operations keyed by device group id; backupKey returns its success
 * flag together with an optional exception.
 */
package casa.keys.vault.data

import casa.keys.vault.logic.BackupLogic

interface BackupSyncer {
    suspend fun backupKey(deviceGroupId: String): Pair<Boolean, Exception?>
    suspend fun syncKeys(): BackupLogic.SyncResult
    suspend fun backupContainsKey(deviceGroupId: String): Boolean
    suspend fun restoreKey(deviceGroupId: String, deviceId: String? = null): Boolean
}
