/*
 * Keeps seed phrases consistent between a local safe store and several encrypted backups, and
 * restores or backs up a single device's key on request. A sync first runs recovery steps. It
 * files legacy safe-store phrases under their deviceId and imports legacy encrypted phrases from
 * the repository. It then copies ciphertexts between backups, encrypts safe-store phrases into
 * backups that lack them, and decrypts backup entries missing from the safe store. Each step reads
 * the key inventory built by getAllKeys/getEncryptedBackups, and some steps rebuild it after
 * writing. A companion-level mutex makes syncs run one at a time across every instance.
 */
package casa.keys.vault.logic

import casa.keys.vault.EncryptedBackup
import casa.keys.vault.Keys
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.safeMessage
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.secretKeyKey
import casa.keys.vault.seedPhraseKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds the stores plus optional maps used only by the recovery steps: currentXPubsToDeviceIds
 * turns a legacy phrase's xPub into its deviceId, and legacyEncryptedSeedPhraseMapping names
 * repository entries to import.
 */
class BackupLogic(
    val safeStore: SafeStore,
    val repository: Repository,
    private val encryptedBackups: List<EncryptedBackup>,
    val keys: Keys,
    val userId: String,
    private val currentXPubsToDeviceIds: Map<String, String> = mapOf(),
    private val legacyEncryptedSeedPhraseMapping: LegacyEncryptedSeedPhraseMapping? = null
) {
    /**
     * Holds the shared mutex for the whole run, so a second caller suspends until the first
     * finishes; any Exception from syncInner becomes SyncResult.Failure instead of propagating.
     */
    suspend fun sync(): SyncResult {
        syncMutex.withLock {
            try {
                return syncInner()
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
                return SyncResult.Failure(e)
            }
        }
    }

    /**
     * Steps run in a fixed order because each later step reads the inventory the earlier ones
     * refreshed; a failure in one device's encrypt or decrypt is mostly logged, so the other
     * devices still get processed.
     */
    private suspend fun syncInner(): SyncResult {
        logger.debug("beginning sync")

        // RECOVERY: store known seed phrases under their deviceId, matched via xPub
        listOf("seed_phrase", "basic_multisig_seed_phrase", "mobile_wallet_seed_phrase").forEach { seedPhraseKey ->
            val seedPhrase = safeStore[seedPhraseKey]
            if (seedPhrase != null) {
                // The xPub is derived with an empty path list and looked up in
                // currentXPubsToDeviceIds; a phrase whose xPub has no known deviceId is left
                // alone, and an existing per-device entry is never overwritten.
                val xPub = keys.getXPub(seedPhrase, emptyList())
                currentXPubsToDeviceIds[xPub]?.let { deviceId ->
                    // seedPhrase/{deviceId} not found
                    if (safeStore[seedPhraseKey(deviceId)] == null) {
                        logger.info("RECOVER: $seedPhraseKey was in safeStore but not stored by device_id($deviceId).  storing now")
                        safeStore.save(seedPhraseKey(deviceId), seedPhrase)
                    }
                }
            }
        }

        // pull our list of keys and all our backups
        var (deviceKeys, backups) = getAllKeys()

        // RECOVERY: move legacy encrypted seed phrases to their deviceId and into every backup
        legacyEncryptedSeedPhraseMapping?.mappings?.forEach { (legacyRefId, deviceId) ->
            val encryptedSeedPhrase = repository.getString(legacyRefId) ?: return@forEach
            // key present
            if (deviceKeys[deviceId] != null) return@forEach
            // backup present
            if (backups.any { (_, deviceIds) -> deviceId in deviceIds }) return@forEach

            // Reached only when the repository holds the legacy ciphertext, the safe store has no
            // phrase for the device, and no backup lists it; the secret key comes from the safe
            // store or, failing that, from syncInner3Device run on the IO dispatcher.
            val secretKey = safeStore[secretKeyKey(deviceId)]
                ?: withContext(Dispatchers.IO) { syncInner3Device(deviceId) }.secretKey
            if (secretKey == null) {
                logger.error("secretKey for $deviceId was null")
                return@forEach
            }
            logger.info("decrypting key for $deviceId")
            // The secret key is saved before decrypting, so it stays in the safe store even if
            // decryption below fails.
            safeStore.save(secretKeyKey(deviceId), secretKey)

            try {
                val seedPhrase = decryptSeedPhrase(encryptedSeedPhrase, userId, secretKey, deviceId)
                // transfer this legacy key to all backups
                logger.info("RECOVER: saving in safeStore")
                safeStore.save(seedPhraseKey(deviceId), seedPhrase)

                for (backup in backups.keys) {
                    logger.debug("RECOVER: saving in ${backup.name}")
                    // Every backup gets a fresh encryption keyed by deviceId, while
                    // decryptSeedPhrase tries userId first and falls back to deviceId.
                    val encrypted = Cryptographer.encrypt(seedPhrase, deviceId, secretKey)
                    backup[encryptedSeedPhraseKey(deviceId)] = encrypted
                }
                // recompute result of above backup
                logger.info("keyset changed, updating")
                // Rebuilding the inventory here lets the next mapping's membership checks, and the
                // later steps, see the phrase just written.
                val keysets = getAllKeys()
                deviceKeys = keysets.first
                backups = keysets.second
            } catch (e: Exception) {
                logger.error("could not decrypted seed phrase with.  DeviceId($deviceId), UserId($userId), EncryptedSeedPhrase(len=${encryptedSeedPhrase.length})")
            }
        }

        // RECOVERY: EncryptedBackup -> EncryptedBackup
        // if a backup is missing a key that another backup has, copy it over
        logger.info("each(EncryptedBackup) -> each(EncryptedBackup)")
        var keysetChanged = false
        // Every ordered pair of distinct backups is compared using the sets captured before
        // copying. For example, with A{d1}, B{} and C{d1}, both A->B and C->B write d1 into B. The
        // ciphertext is copied as-is, without re-encryption.
        for ((outerBackup, outerKeys) in backups) {
            for ((innerBackup, innerKeys) in backups) {
                // skip comparing a backup with itself
                if (outerBackup == innerBackup) continue
                logger.debug("${outerBackup.name} -> ${innerBackup.name}")
                outerKeys.forEach { deviceId ->
                    // record the backup check time
                    repository.save(lastSeedPhraseBackupCheck(deviceId), DateTimeUtils.currentTimeMillis().toBigDecimal())

                    // is there a difference between backups?
                    if (deviceId !in innerKeys) {
                        logger.info("RECOVER: did not detect $deviceId in ${innerBackup.name}, copying")
                        val encryptedKey = encryptedSeedPhraseKey(deviceId)
                        val shieldedKey = outerBackup.get(encryptedKey)
                        if (shieldedKey != null) {
                            try {
                                innerBackup[encryptedKey] = shieldedKey
                            } catch (e: Exception) {
                                logger.error(e.safeMessage, e)
                            }
                            keysetChanged = true
                        } else {
                            logger.error("could not get $deviceId from ${outerBackup.name}")
                        }
                    }
                }
            }
        }
        // Only the backup inventory is refreshed; deviceKeys keeps its value from before this
        // step.
        if (keysetChanged) {
            backups = getEncryptedBackups()
        }

        // RECOVERY: SafeStore -> EncryptedBackup
        // encrypt keys from the safe store into every backup that lacks them
        logger.info("SafeStore -> each(EncryptedBackup)")
        // For each device phrase in the safe store and each backup missing it, the phrase is
        // encrypted with the device's secret key and written; return@forEach below skips only the
        // current backup, not the device.
        deviceKeys.keys.forEach { deviceId ->
            backups.forEach { (backup, encryptedKeyIds) ->
                logger.debug("checking: ${backup.name}")
                when (deviceId) {
                    in encryptedKeyIds -> Unit
                    else -> {
                        logger.info("did not find $deviceId in ${backup.name}. persisting it")
                        // The fallback lookup runs syncInner5Device on the IO dispatcher, and any
                        // key found is saved to the safe store before use.
                        val secretKey = safeStore[secretKeyKey(deviceId)]
                            ?: withContext(Dispatchers.IO) { syncInner5Device(deviceId) }.secretKey
                        val seed = deviceKeys[deviceId]
                        if (secretKey == null || seed == null) {
                            logger.error("could not get secret key(${secretKey.isNullOrBlank()} or seed(${seed.isNullOrBlank()}")
                            return@forEach
                        }
                        safeStore.save(secretKeyKey(deviceId), secretKey)
                        val encrypted = Cryptographer.encrypt(seed, deviceId, secretKey)
                        logger.debug("RECOVER: persisting $deviceId to ${backup.name}")
                        try {
                            backup[encryptedSeedPhraseKey(deviceId)] = encrypted
                        } catch (e: Exception) {
                            logger.error(e.safeMessage, e)
                        }
                    }
                }
            }
        }

        // RECOVERY: EncryptedBackup -> SafeStore
        // restore seedphrase/{deviceId} entries missing from the safe store out of the backups
        logger.info("each(EncryptedBackup) -> SafeStore")
        // This is the reverse direction: a deviceId listed in a backup but absent from both the
        // deviceKeys snapshot and the live safe store is decrypted from that backup and stored
        // locally.
        backups.forEach { (backup, encryptedKeyIds) ->
            logger.debug("checking: ${backup.name}")
            encryptedKeyIds.forEach { deviceId ->
                when {
                    // The live safe-store check matters because an earlier backup in this same
                    // loop may already have restored the device since deviceKeys was read.
                    deviceKeys[deviceId] == null && safeStore[seedPhraseKey(deviceId)] == null -> {
                        logger.info("did not find $deviceId in deviceKeys, persisting it")
                        val secretKey = safeStore[secretKeyKey(deviceId)]
                            ?: withContext(Dispatchers.IO) { syncInner6Device(deviceId) }?.secretKey
                        secretKey?.let { safeStore.save(secretKeyKey(deviceId), secretKey) }
                        try {
                            val encrypted = backup[encryptedSeedPhraseKey(deviceId)]
                            if (secretKey == null || encrypted == null) {
                                logger.error("could not get secret key(${secretKey.isNullOrBlank()}) or encrypted seed(${encrypted.isNullOrBlank()})")
                            } else {
                                if (safeStore[seedPhraseKey(deviceId)] == null) {
                                    val seed = decryptSeedPhrase(encrypted, userId, secretKey, deviceId)
                                    logger.info("RECOVER: saving ${seedPhraseKey(deviceId)} in safe store")
                                    safeStore.save(seedPhraseKey(deviceId), seed)
                                } else {
                                    logger.error("tried to persist but there was already a seedphrase for $deviceId")
                                }
                            }
                        } catch (e: Exception) {
                            logger.error(e.safeMessage, e)
                        }
                    }
                }
            }
        }
        logger.debug("ending sync")
        return SyncResult.Success(0, 0, 0)
    }

    /**
     * Finds the device for the group and makes sure its ciphertext from the repository is in every
     * backup. The result is whether anything was written or is present, plus an exception caught
     * during copying.
     */
    suspend fun backupKey(deviceGroupId: String, deviceGroups: List<DeviceGroup>): Pair<Boolean, Exception?> {
        logger.debug("backup up key.  DeviceGroupId($deviceGroupId)")

        // Takes the first device with locationType "a" in the group whose id matches; a missing
        // group or device throws IllegalArgumentException instead of returning a result.
        val deviceId = deviceGroups.firstOrNull { it.id == deviceGroupId }?.devices?.firstOrNull { it.locationType == "a" }?.id ?: throw IllegalArgumentException("could not get mobile device from deviceGroupId=$deviceGroupId & deviceGroups=$deviceGroups")
        logger.debug("DeviceId($deviceId)")

        val encryptedSeedPhrase = repository.getString(encryptedSeedPhraseKey(deviceId))
        // Without a repository ciphertext, this falls back to a full sync and then reports true
        // only if every backup holds the key. An empty backup list gives true. This path always
        // returns a null exception.
        if (encryptedSeedPhrase == null) {
            logger.error("could not get encrypted seed phrase from repo.  keyset=${repository.keyset()}")
            sync()

            // see if it showed up yet
            var exists = true
            for (backup in encryptedBackups) {
                val got = backup[encryptedSeedPhraseKey(deviceId)]
                if (got == null) {
                    exists = false
                    break
                }
            }

            logger.info("key present in all: $exists")
            return exists to null
        }

        return copyEncryptedKeyBetweenBackups(deviceId, encryptedSeedPhrase)
    }

    /**
     * Writes only to backups lacking the key, so existing entries are never replaced. persisted
     * turns true if at least one write succeeded, and when several backups throw, only the last
     * exception is returned.
     */
    private suspend fun copyEncryptedKeyBetweenBackups(deviceId: String, encryptedCipherText: String): Pair<Boolean, Exception?> {
        // copy the encrypted seed phrase to every backup that lacks it
        var persisted = false
        var exception: Exception? = null
        encryptedBackups.forEach {
            try {
                val inBackup = it[encryptedSeedPhraseKey(deviceId)]
                if (inBackup == null) {
                    logger.debug("DeviceId($deviceId) not found in ${it.name}")
                    it[encryptedSeedPhraseKey(deviceId)] = encryptedCipherText
                    logger.info("PERSIST: DeviceId($deviceId)->${it.name}")
                    persisted = true
                    // The check time is recorded only after a successful write; backups that
                    // already had the key leave it untouched.
                    repository.save(lastSeedPhraseBackupCheck(deviceId), DateTimeUtils.currentTimeMillis().toBigDecimal())
                } else {
                    logger.debug("DeviceId($deviceId)     found in ${it.name}")
                }
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
                exception = e
            }
        }

        return persisted to exception
    }

    /**
     * Tries backups in inventory order and stops at the first one that has the device and yields a
     * secret key. A decryption exception is not caught here and propagates to the caller.
     */
    suspend fun restoreKey(deviceId: String): Boolean {
        logger.info("attempting restore for DeviceId($deviceId)")
        for ((backup, encryptedSeedPhraseKeys) in getEncryptedBackups()) {
            if (deviceId !in encryptedSeedPhraseKeys) {
                logger.info("did not find DeviceId($deviceId) in ${backup.name}")
                continue
            }
            logger.info("found DeviceId($deviceId) in ${backup.name}")
            val encryptedSeedPhrase = backup[encryptedSeedPhraseKey(deviceId)] ?: run {
                logger.error("encryptedSeedPhrase was null")
                continue
            }
            val secretKey = safeStore[secretKeyKey(deviceId)]
                ?: withContext(Dispatchers.IO) { restoreKeyDevice(deviceId) }.secretKey
            if (secretKey == null) {
                logger.error("not enough info to decrypt")
                continue
            }
            val seedPhrase = decryptSeedPhrase(encryptedSeedPhrase, userId, secretKey, deviceId)
            // Writes the phrase, the secret key and the check time, then spreads the same
            // ciphertext to backups lacking it, ignoring that copy's result.
            safeStore.save(seedPhraseKey(deviceId), seedPhrase)
            logger.info("RECOVER: saved DeviceId($deviceId) into SafeStore")
            safeStore.save(secretKeyKey(deviceId), secretKey)
            repository.save(lastSeedPhraseBackupCheck(deviceId), DateTimeUtils.currentTimeMillis().toBigDecimal())

            // good to patch up other backups too
            copyEncryptedKeyBetweenBackups(deviceId, encryptedSeedPhrase)

            return true
        }
        logger.info("did not find DeviceId($deviceId) in backup.")

        return false
    }

    /**
     * Returns deviceId to seed phrase from the safe store, paired with each readable backup mapped
     * to the set of deviceIds it holds.
     */
    private suspend fun getAllKeys(): Pair<Map<String, String>, Map<EncryptedBackup, Set<String>>> {
        // get keys from safestore
        val deviceKeys = getDeviceKeys()
        logger.debug("num deviceKeys: ${deviceKeys.size}")
        deviceKeys.keys.forEach {
            logger.debug("deviceKeys, key: $it")
        }

        val backupKeys = getEncryptedBackups()

        return deviceKeys to backupKeys
    }

    /**
     * A backup whose keyset throws is logged and left out of the map, so sync and restoreKey skip
     * it for that pass.
     */
    private suspend fun getEncryptedBackups(): Map<EncryptedBackup, Set<String>> {
        val backupResponse = mutableMapOf<EncryptedBackup, Set<String>>()
        encryptedBackups.forEach {
            try {
                // Treats the key built from an empty deviceId as the shared prefix, keeps only
                // keys starting with it, and turns the remainder of each into a deviceId.
                val encryptedSeedPhrases = it.keyset()
                    .filter { k -> k.startsWith(encryptedSeedPhraseKey("")) }
                    .map { k -> k.substringAfter(encryptedSeedPhraseKey("")) }
                    .toSet()
                logger.debug("${it.name} num keys: ${encryptedSeedPhrases.size}")
                encryptedSeedPhrases.forEach { key ->
                    logger.debug("${it.name}, key: $key")
                }
                backupResponse[it] = encryptedSeedPhrases
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
            }
        }
        return backupResponse
    }

    /**
     * Uses the same prefix scheme with seedPhraseKey; keys whose stored value reads back null are
     * logged and dropped.
     */
    private fun getDeviceKeys(): Map<String, String> {
        val safeStoreKeys = safeStore.keyset()
        return mutableMapOf<String, String>().apply {
            safeStoreKeys.forEach { key ->
                if (key.startsWith(seedPhraseKey(""))) {
                    val value = safeStore[key]
                    if (value != null) {
                        this[key.substringAfter(seedPhraseKey(""))] = value
                    } else {
                        logger.error("safeStore: found key:$key, but value was null")
                    }
                }
            }
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(BackupLogic::class.java)
        /**
         * Lives in the companion, so one lock covers all BackupLogic instances in the process.
         */
        val syncMutex = Mutex()

        // decrypts with the userId first and falls back to the deviceId
        fun decryptSeedPhrase(encryptedSeedPhrase: String, userId: String, secretKey: String, deviceId: String): String =
            try {
                // If the userId attempt throws, the deviceId attempt runs; if that also throws,
                // its exception reaches the caller.
                Cryptographer.decrypt(encryptedSeedPhrase, userId, secretKey)
            } catch (e: Exception) {
                logger.error("bad decrypt with UserId($userId), trying with deviceId: ${e.message}")
                Cryptographer.decrypt(encryptedSeedPhrase, deviceId, secretKey)
            }
    }

    sealed class SyncResult {
        /**
         * The sync path shown always builds Success with three zeros.
         */
        data class Success(val totalKeys: Int, val keysPulled: Int, val keysPushed: Int) : SyncResult()
        data class Failure(val e: Exception?) : SyncResult()
    }

    data class LegacyEncryptedSeedPhraseMapping(val keyShieldDeviceId: String? = null, val basicMultiSigDeviceId: String? = null, val mobileWalletDeviceId: String? = null) {
        /**
         * Rebuilt on every access as pairs of repository key to deviceId, in a fixed order,
         * leaving out any id that is null.
         */
        val mappings: List<Pair<String, String>>
            get() {
                val mappings = mutableListOf<Pair<String, String>>()
                keyShieldDeviceId?.let { mappings.add("key_shield_mobile_key_seed_phrase_encrypted" to it) }
                basicMultiSigDeviceId?.let { mappings.add("basic_multisig_mobile_key_seed_phrase_encrypted" to it) }
                mobileWalletDeviceId?.let { mappings.add("mobile_wallet_seed_phrase_encrypted" to it) }
                return mappings
            }
    }
}
