/*
 * Derives a health state for each keyset (device group) from the redux app state, the repository
 * of stored flags and the safe store of seed phrases, and turns those states into UI decisions.
 * getDeviceGroupStates keeps the user's own groups, evaluates each through getDeviceGroupState,
 * drops Restricted ones, may hide an incomplete "Basic Multisig" group, and sorts the rest.
 * getDeviceGroupState builds one Key per expected location type: mobileStatus for "a", hwKey for
 * the others and casaKeyStatus for "e". It then picks one overall status by a fixed priority. The
 * remaining functions read these states, or the same repository flags, to pick counts, alert
 * levels, prompts, actions and visibility.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.DeviceGroupStatus.Key
import casa.keys.vault.DeviceGroupStatus.Restricted
import casa.keys.vault.DeviceGroupStatus.UnRestricted
import casa.keys.vault.DeviceGroupStatus.UnRestricted.Incomplete
import casa.keys.vault.KeysetLabel
import casa.keys.vault.Name
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.DataStore
import casa.keys.vault.Keys
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.deviceGroupWasSeenAsNotSetup
import casa.keys.vault.crypto.BitcoinJKeys
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.DeviceGroupType
import casa.keys.vault.model.User
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.action.GenDeviceGroupAction
import casa.keys.vault.toolbox.toPrettyDate
import casa.keys.vault.util.appState
import casa.keys.vault.util.logger

import java.math.BigInteger

import org.joda.time.DateTime

/**
 * One BitcoinJKeys instance shared by every getDeviceGroupState call and passed to mobileStatus as
 * the Keys used to derive xpubs.
 */
val bitcoinJKeys = BitcoinJKeys()

/**
 * gets the device group states of the current user
 *
 * @param repository The device repository to use
 * @param safeStore The encrypted safe store implementation
 * @param appState The current app state to use
 * @return A list of DeviceGroupStates for this user
 */
fun getDeviceGroupStates(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore
): List<DeviceGroupState> {
    val user = appState.user ?: return listOf() // we need a user to get ANY device groups

    /**
     * only device groups created by the user are included,
     * and those whose state is restricted are left out.
     */
    val deviceGroupStates = mutableListOf<DeviceGroupState>()
    // Groups owned by other users are dropped before evaluation, so they never reach the result
    // even though getDeviceGroupState can evaluate them. A null deviceGroups list yields an empty
    // result.
    appState.deviceGroups?.filter { deviceGroup ->
        deviceGroup.userId == user.id
    }?.forEach { deviceGroup ->
        val state = getDeviceGroupState(
            appState,
            repository,
            safeStore,
            user,
            deviceGroup
        )
        // A restricted "Key Shield" or "Basic Multisig" group with a nonzero balance survives this
        // filter, because getDeviceGroupState sends it through the full branch, which never yields
        // Restricted.
        if (state.status != Restricted) {
            deviceGroupStates.add(state)
        }
    }

    // Takes the first group with this label in the whole list, whoever owns it.
    val basicMultisigDeviceGroup = appState.deviceGroups?.firstOrNull { deviceGroup ->
        deviceGroup.label == "Basic Multisig"
    }

    // When hiding applies, only "Basic Multisig" states that are Empty or SetupIncomplete are
    // removed; the same group with OK or Hideable stays. Both return paths sort with the same
    // comparator.
    if (shouldHideBasicMultisig(user, basicMultisigDeviceGroup, repository)) {
        return deviceGroupStates.filterNot { deviceGroupState ->
            deviceGroupState.deviceGroup.label == "Basic Multisig" && (deviceGroupState.status == Incomplete.Empty || deviceGroupState.status == Incomplete.SetupIncomplete)
        }.sortedWith { first, second ->
            DeviceGroupStateComparator(first, second)
        }
    }

    return deviceGroupStates.sortedWith { first, second ->
        DeviceGroupStateComparator(first, second)
    }
}

/**
 * Returns true only for a Keyshield-tier user. A stored "hide_basic_multisig" value wins whether
 * true or false; only when nothing is stored does the group's isNotSetup decide. For example, a
 * Keyshield user with no stored flag and a group that is not set up gives true. With a stored
 * false it gives false. A null user gives false, and a null group falls back to false.
 */
fun shouldHideBasicMultisig(
    user: User?,
    basicMultisigDeviceGroup: DeviceGroup?,
    repository: Repository,
) = run {
    val isKeyshieldTier = user?.isKeyshieldTier() ?: false
    val basicMultisigNotSetup = basicMultisigDeviceGroup?.isNotSetup ?: false
    val hideBasicMultisig = repository.getBoolean("hide_basic_multisig") ?: basicMultisigNotSetup

    isKeyshieldTier && hideBasicMultisig
}

/**
 * Reads the user and the first "Basic Multisig" group from app state, the same lookup
 * getDeviceGroupStates uses, then delegates to the overload above.
 */
fun shouldHideBasicMultisig(appState: CasaReduxState, repository: Repository): Boolean {
    val user = appState.user
    val basicMultisigDeviceGroup = appState.deviceGroups?.firstOrNull { deviceGroup ->
        deviceGroup.label == "Basic Multisig"
    }

    return shouldHideBasicMultisig(user, basicMultisigDeviceGroup, repository)
}

/**
 * Looks the group up by id, then falls back to the device group attached to a wallet group with
 * that id. Returns null when there is no user or neither lookup matches. Unlike
 * getDeviceGroupStates, it neither filters by owner nor drops Restricted states.
 */
fun getDeviceGroupState(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore,
    deviceGroupId: String
): DeviceGroupState? {
    val user = appState.user ?: return null
    val deviceGroup = appState.deviceGroupFromId(deviceGroupId) ?: appState.walletGroups?.firstOrNull { walletGroup ->
        walletGroup.deviceGroup?.id == deviceGroupId
    }?.deviceGroup

    return deviceGroup?.let { deviceGroup ->
        getDeviceGroupState(
            appState,
            repository,
            safeStore,
            user,
            deviceGroup
        )
    }
}

/**
 * Repository key holding the xpub that mobileStatus last confirmed matches the stored seed phrase
 * for this device.
 */
fun deviceIdToLastCheckedXPub(deviceId: String) = "cached_xpub_$deviceId"

/**
 * Only a restricted group labelled "Key Shield" or "Basic Multisig" with a nonzero balance on some
 * wallet group maps to KeysetAccessExpired. Every other group, unrestricted ones included, maps to
 * Restricted, so callers only compare the result against KeysetAccessExpired.
 */
fun checkRestrictedDeviceForExpiredState(appState: CasaReduxState, deviceGroup: DeviceGroup): DeviceGroupStatus {

    if (deviceGroup.isRestricted == true && listOf("Key Shield", "Basic Multisig").contains(deviceGroup.label)) {
        val basicMulitsigDeviceGroupWithNonZeroBalance = deviceGroupHasWalletWithNonZeroBalance(appState, deviceGroup)
        if (basicMulitsigDeviceGroupWithNonZeroBalance) {
            return UnRestricted.KeysetAccessExpired
        }
    }

    return Restricted
}

/**
 * Picks one of two branches. The placeholder branch handles owned groups that have no devices or
 * are restricted, unless restrictedState is set. Every other case, including groups owned by other
 * users, goes through full per-key evaluation.
 */
fun getDeviceGroupState(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore,
    user: User,
    deviceGroup: DeviceGroup
): DeviceGroupState {

    // True only for a restricted group with a balance. It routes that group into the full branch,
    // and it makes casaKeyStatus return Expired for the "e" key.
    val restrictedState = checkRestrictedDeviceForExpiredState(appState, deviceGroup) == UnRestricted.KeysetAccessExpired

    val deviceGroupOwnedByUser = deviceGroup.userId == user.id
    return if (restrictedState.not() && deviceGroupOwnedByUser && (deviceGroup.devices.isEmpty() || deviceGroup.isRestricted == true)) {
        // Placeholder keys: every non-"e" expected type is SetupIncomplete whatever devices exist.
        // An "e" key is always appended last, even when "e" is not among the expected types.
        val keys = (deviceGroup.expectedLocationTypes.filter {
            it != "e"
        }.map {
            Key(
                locationType = it,
                status = Key.Status.SetupIncomplete,
                deviceGroupPermission = getDeviceGroupPermission(deviceGroup, it)
            )
        } + listOf(
            Key(
                locationType = "e",
                status = casaKeyStatus(deviceGroup, user, restrictedState)
            )
        ))
        // For example, an unrestricted group with no devices but one wallet group gets Empty; with
        // no wallet groups it gets SetupIncomplete.
        val status = if (deviceGroup.isRestricted == true) {
            Restricted
        } else if (deviceGroup.walletGroups.isEmpty()) {
            UnRestricted.Incomplete.SetupIncomplete
        } else {
            UnRestricted.Incomplete.Empty
        }

        DeviceGroupState(
            status = status,
            name = deviceGroupName(deviceGroup, user),
            deviceGroup = deviceGroup,
            keys = keys
        )
    } else {
        // Keys are ordered with "a" first, then the other expected types in their listed order,
        // then "e". "a" and "e" each yield at most one key here, and types that are not expected
        // yield none.
        val keys = ((if (deviceGroup.expectedLocationTypes.contains("a")) {
            listOf<Key>(
                DeviceGroupStatus.Key(
                    locationType = "a",
                    status = mobileStatus(repository, deviceGroup, safeStore, bitcoinJKeys)
                )
            )
        } else {
            listOf()
        }) + deviceGroup.expectedLocationTypes.filter {
            it != "a" && it != "e"
        }.map {
            hwKey(deviceGroup, it)
        } +
          if (deviceGroup.expectedLocationTypes.contains("e")) {
            listOf(
                DeviceGroupStatus.Key(
                    locationType = "e",
                    status = casaKeyStatus(deviceGroup, user, restrictedState)
                )
            )
        } else {
            listOf()
        })
        // Computed before the status is chosen, but it only matters when no key is compromised or
        // incomplete, because the rules below stop at the first match.
        val processingRecovery = checkForRecoverySigs(appState, deviceGroup)

        // The first matching rule wins, giving this priority: KeyRotation, SetupIncomplete,
        // TransferRequired, KeysetAccessExpired, KeyMissing, BackupMissing, Hideable, then OK. For
        // example, an "a" key that is NotBackedUp together with an Expired "e" key yields
        // KeysetAccessExpired.
        val status = when {
            keys.any {
                // An incomplete non-"e" key in a group that already has wallet groups means
                // rotation, not first setup. An incomplete "e" key alone falls to SetupIncomplete.
                // A hardware device that is inactive is Compromised, which also gives KeyRotation.
                it.status == Key.Status.Compromised || (it.status == Key.Status.SetupIncomplete && deviceGroup.hasWalletGroups() && it.locationType != "e")
            } -> {
                UnRestricted.Incomplete.KeyRotation
            }
            keys.any {
                it.status == Key.Status.SetupIncomplete
            } -> {
                UnRestricted.Incomplete.SetupIncomplete
            }
            processingRecovery -> {
                UnRestricted.TransferRequired
            }
            keys.any {
                it.status == Key.Status.Expired
            } || restrictedState -> {
                UnRestricted.KeysetAccessExpired
            }
            keys.any {
                // A mismatch counts only in the user's own groups. In another user's group it
                // falls through to the later rules, possibly ending in OK.
                it.status == Key.Status.KeyMismatch && deviceGroup.userId == user.id
            } -> {
                UnRestricted.KeyMissing
            }
            keys.any {
                it.status == Key.Status.NotBackedUp
            } -> {
                UnRestricted.BackupMissing
            }
            // Reached only when every key is healthy, so only a fully working "Basic Multisig" can
            // become Hideable.
            isMultisigWalletAndIsHideable(appState, user, deviceGroup, repository) -> {
                UnRestricted.Hideable
            }
            else -> {
                UnRestricted.OK
            }
        }

        DeviceGroupState(
            status = status,
            name = deviceGroupName(deviceGroup, user),
            deviceGroup = deviceGroup,
            keys = keys
        )
    }
}

/**
 * True only for a "Basic Multisig" group of a Keyshield-tier user, when no hide flag has been
 * stored yet and no wallet group holds a balance.
 */
private fun isMultisigWalletAndIsHideable(
    appState: CasaReduxState,
    user: User,
    deviceGroup: DeviceGroup,
    repository: Repository
) = run {
    (deviceGroup.label == "Basic Multisig" && user.isKeyshieldTier() && repository.getBoolean("hide_basic_multisig") == null
            && deviceGroupHasWalletWithNonZeroBalance(appState, deviceGroup).not())
}

/**
 * Looks up each wallet group's combinedBalance in appState.walletBalances by wallet group id; a
 * missing entry counts as zero. Any nonzero value, negative included, gives true, and a group with
 * no wallet groups gives false.
 */
private fun deviceGroupHasWalletWithNonZeroBalance(appState: CasaReduxState, deviceGroup: DeviceGroup): Boolean {
    var hasNonzeroBalance = false
    deviceGroup.walletGroups.forEach { walletGroup ->
        val walletAccountId = walletGroup.id
        val combinedBalance = appState.walletBalances?.get(walletAccountId)?.combinedBalance ?: BigInteger.valueOf(0)
        if (combinedBalance != BigInteger.valueOf(0)) {
            hasNonzeroBalance = true
        }
    }
    return hasNonzeroBalance
}

/**
 * False when no group carries the "Basic Multisig" label; otherwise the balance check runs on the
 * first such group.
 */
fun basicMultisigDeviceGroupHasNonzeroBalance(
    appState: CasaReduxState
): Boolean {
    val deviceGroup = appState.deviceGroups?.firstOrNull { deviceGroup ->
        deviceGroup.label == "Basic Multisig"
    }
    return deviceGroup?.let {
        deviceGroupHasWalletWithNonZeroBalance(appState, deviceGroup)
    } ?: false
}

/**
 * Checks the first "a" device in order: missing device or xpub, then inactive, then seed phrase,
 * then xpub match. A final step can turn Ok into NotBackedUp.
 */
private fun mobileStatus(
    repository: Repository,
    deviceGroup: DeviceGroup,
    safeStore: SafeStore,
    keys: Keys
): DeviceGroupStatus.Key.Status {
    val device = deviceGroup.devices.firstOrNull {
        it.locationType == "a"
    }

    val status = if (device == null) {
        DeviceGroupStatus.Key.Status.SetupIncomplete
    } else if (device.xpub == null) {
        DeviceGroupStatus.Key.Status.SetupIncomplete
    } else if (!device.active) {
        DeviceGroupStatus.Key.Status.Compromised
    } else {
        // The label-based key is only evaluated when the per-device lookup returns null. So an
        // unknown label throws IllegalArgumentException only for devices with no seed phrase
        // stored under their own id.
        val deviceId = device.id!!
        // fall back to the seed phrase stored under the keyset's own key
        val seedPhrase = safeStore.get(seedPhraseKey(deviceId)) ?: safeStore.get(
            when (deviceGroup.label) {
                "Eth Basic Multisig" -> "eth_basic_seed_phrase"
                "Phone" -> "mobile_wallet_seed_phrase"
                "Basic Multisig" -> "basic_multisig_seed_phrase"
                "Key Shield" -> "seed_phrase"
                "Eth Shield" -> "keyshield_ethereum_seed_phrase"
                else -> throw IllegalArgumentException("could not find seedphrase for ${deviceGroup.label}")
            }
        )
        // A seed phrase absent from the safe store is reported the same way as one that derives a
        // different xpub.
        if (seedPhrase == null) {
            DeviceGroupStatus.Key.Status.KeyMismatch
        } else {
            // Compares the repository's cached xpub for this device with the server's xpub. An
            // equal value skips the derivation below.
            val unModified = repository.getString(deviceIdToLastCheckedXPub(deviceId)) == device.xpub

            // A cached match yields Ok without re-deriving the xpub. The backup check at the end
            // still applies.
            if (unModified) {
                DeviceGroupStatus.Key.Status.Ok
            } else {
                val derivedKey = keys.getXPub(
                    seedPhrase,
                    deviceGroup.hdPath
                )

                // Only a match is cached. A mismatch is not saved, so it is derived again on the
                // next call.
                if (device.xpub == derivedKey) {
                    repository.save(deviceIdToLastCheckedXPub(deviceId), device.xpub)
                    DeviceGroupStatus.Key.Status.Ok
                } else {
                    DeviceGroupStatus.Key.Status.KeyMismatch
                }
            }
        }
    }
    // Ok becomes NotBackedUp when no backup-check number has been recorded for the device. Every
    // other status passes through unchanged.
    return if (status == DeviceGroupStatus.Key.Status.Ok && device?.id != null && repository.getNum(lastSeedPhraseBackupCheck(device.id)) == null) {
        DeviceGroupStatus.Key.Status.NotBackedUp
    } else {
        status
    }
}

/**
 * Scans only this group's wallet groups on the currently selected network. Returns true at the
 * first one with a recovery transaction that has no txId, whether it sits in a direct account or
 * in an account inside a collection. A null walletGroups list gives false.
 */
private fun checkForRecoverySigs(
    appState: CasaReduxState,
    deviceGroup: DeviceGroup,
): Boolean {
    (appState.walletGroups?.filter { walletGroup ->
        walletGroup.deviceGroupId == deviceGroup.id && walletGroup.isTestnet == appState.testNetSelected
    } ?: listOf()).forEach { walletGroup ->
        val hasUnsignedRecoveryTx = walletGroup.walletAccounts.any {
            // A null recoveryTransactions list gives null, and the comparison with true counts
            // that as no pending transaction.
            it.recoveryTransactions?.any { signableRecoveryTxRequest ->
                signableRecoveryTxRequest.txId == null
            } == true
        } || walletGroup.walletAccountCollections.any { walletAccountCollection ->
            walletAccountCollection.walletAccounts.any {
                it.recoveryTransactions?.any { signableRecoveryTxRequest ->
                    signableRecoveryTxRequest.txId == null
                } == true
            }
        }
        if (hasUnsignedRecoveryTx) {
            return true
        }
    }
    return false
}

/**
 * The owner sees the raw label as an ImplicitName. Other users see displayLabel, else
 * externalDisplayLabel, as an ExplicitName, and fall back to the label as an ImplicitName.
 */
fun deviceGroupName(deviceGroup: DeviceGroup, user: User): Name = if (deviceGroup.userId == user.id) {
    Name.ImplicitName(deviceGroup.label)
} else {
    deviceGroup.displayLabel?.let {
        Name.ExplicitName(it)
    } ?: deviceGroup.externalDisplayLabel?.let {
        Name.ExplicitName(it)
    } ?: deviceGroup.label.let {
        Name.ImplicitName(it)
    }
}

/**
 * Returns Expired when the account is PostGracePeriod or restrictedState is set. Otherwise it
 * returns Ok for the two basic labels when the user has recovery questions, and Ok for the two
 * shield labels when the user has a recovery photo. Anything else gives SetupIncomplete. For
 * example, a "Phone" group or a null user always gets SetupIncomplete unless expired.
 */
private fun casaKeyStatus(deviceGroup: DeviceGroup, user: User?, restrictedState: Boolean) =
    if (AccountExpirationLogic.state(user) == AccountExpirationLogic.AccountExpirationState.PostGracePeriod || restrictedState) {
        Key.Status.Expired
    } else {
        if ((deviceGroup.label != "Basic Multisig" && deviceGroup.label != "Eth Basic Multisig") || user?.hasRecoveryQuestions != true) {
            if ((deviceGroup.label != "Key Shield" && deviceGroup.label != "Eth Shield") || user?.hasRecoveryPhoto != true) {
                Key.Status.SetupIncomplete
            } else {
                Key.Status.Ok
            }
        } else {
            Key.Status.Ok
        }
    }

/**
 * Uses the same ladder as mobileStatus without the seed phrase check, so a present, active device
 * with an xpub is Ok.
 */
private fun hwKey(
    deviceGroup: DeviceGroup,
    locationType: String
): Key {
    val device = deviceGroup.devices.firstOrNull {
        it.locationType == locationType
    }
    val status = if (device == null) {
        Key.Status.SetupIncomplete
    } else if (device.xpub == null) {
        Key.Status.SetupIncomplete
    } else if (!device.active) {
        Key.Status.Compromised
    } else {
        Key.Status.Ok
    }

    // never used, or not used since the health check stale date
    val lastUsedOutOfDate = status == Key.Status.Ok && device != null && device.lastUsedAt?.isBefore(healthCheckStaleDate()) != false
    return Key(
        locationType = locationType,
        status = status,
        deviceGroupPermission = getDeviceGroupPermission(deviceGroup, locationType),
        needsHealthCheck = lastUsedOutOfDate
    )
}

/**
 * Uses only the first permission entry for the location type and returns it only if it has a
 * signingUser. A later entry for the same type is never considered, and the result is null
 * otherwise.
 */
private fun getDeviceGroupPermission(
    deviceGroup: DeviceGroup,
    locationType: String
) = deviceGroup.deviceGroupPermissions?.firstOrNull {
    it.locationType == locationType
}?.takeIf {
    it.signingUser != null
}

/**
 * Gets the encrypted seed phrases of the mobile keys of a device group
 * A device group MUST have a phone key.
 * "a" is the location type to look for
 *
 * throws DeviceGroupNotFound if the group could not be found
 * throws DeviceDataNotFound if the device data could not be found
 * throws IllegalArgumentException if the group has no mobile device
 *
 * @param appState the current app State
 * @param repository the repository
 * @param deviceGroupId the device group id
 * @return the map of encrypted seed phrases by device id, at most 3
 */
fun getCipherTextsForDeviceGroup(
    appState: CasaReduxState,
    repository: Repository,
    deviceGroupId: String
): Map<String, String> {
    // Seeds the map with the group's first "a" device and throws if there is none or it has no
    // stored ciphertext. Further "a" devices from deviceGroupDevices are then added newest first
    // until the map holds 3. If the seed device shows up again, its entry is overwritten under the
    // same id and the map does not grow.
    val deviceGroup = appState.deviceGroupFromId(deviceGroupId)

    if (deviceGroup == null) {
        val e = DeviceGroupNotFound(deviceGroupId)
        logger.error(
            "could not find deviceGroup from $deviceGroupId, deviceGroups = ${appState.deviceGroups}",
            e
        )
        throw e
    } else {
        val degopedKeys = deviceGroup.devices.firstOrNull {
            it.locationType == "a"
        }?.id?.let { deviceId ->
            val seedPhrase = repository.getString(encryptedSeedPhraseKey(deviceId))
            if (seedPhrase == null) {
                val e = DeviceDataNotFound(deviceId)
                logger.error("could not get device data for Device($deviceId)")
                throw e
            }
            mutableMapOf(deviceId to seedPhrase)
        } ?: run {
            throw  IllegalArgumentException("could not get a mobile location device from $deviceGroup")
        }

        // Devices with no stored ciphertext are skipped with a debug log and do not count toward
        // the cap of 3.
        appState.deviceGroupDevices?.get(deviceGroupId)?.filter {
            it.id != null && it.locationType == "a" // get any mobile keys
        }?.sortedByDescending {
            it.createdAt
        }?.forEach {
            if (degopedKeys.size < 3) {
                val key = it.id!!
                val cipherText = repository.getString(encryptedSeedPhraseKey(key))

                if (cipherText != null) {
                    degopedKeys[key] = cipherText
                } else {
                    logger.debug("could not find encrypted seed for ${it.id}")
                }
            }
        }
        return degopedKeys
    }
}

/**
 * True when the safe store holds a seed phrase under this device's key.
 */
fun deviceKeyFound(safeStore: SafeStore, deviceId: String) = safeStore.get(seedPhraseKey(deviceId)) != null

/**
 * An unknown wallet account id gives false. A known account gives false only when its "a" key's
 * device has no seed phrase in the safe store.
 */
fun mobileKeyFoundForWalletAccount(appState: CasaReduxState, safeStore: SafeStore, walletAccountId: String) =
    appState.walletAccountFromId(walletAccountId)?.let {
        // missing keys or a missing mobile key count as found
        it.keys?.firstOrNull { key ->
            key.locationType == "a"
        }?.let { key ->
            key.deviceId?.let { deviceId ->
                safeStore.get(seedPhraseKey(deviceId)) != null
            } ?: true
        } ?: true
    } ?: false

/**
 * True only when the group was once flagged as seen not set up and deviceGroupIsSetup now holds.
 * An unknown group or a missing user gives false.
 */
fun deviceGroupSetupWasCompleted(
    appState: CasaReduxState,
    repository: Repository,
    deviceGroupId: String
) = appState.deviceGroupFromId(deviceGroupId)?.let { deviceGroup ->
    repository.getBoolean(deviceGroupWasSeenAsNotSetup(deviceGroupId)) == true &&
            appState.user?.let {
                deviceGroupIsSetup(deviceGroup, it)
            } ?: false
} ?: false

/**
 * Recovery questions are required only for the "Basic Multisig" label, and a recovery photo only
 * for the two shield labels. Every group must also not be isNotSetup.
 */
fun deviceGroupIsSetup(deviceGroup: DeviceGroup, user: User?): Boolean {
    return (deviceGroup.label != "Basic Multisig" || user?.hasRecoveryQuestions == true) && (deviceGroup.label != "Key Shield" && deviceGroup.label != "Eth Shield" || user?.hasRecoveryPhoto == true) && !deviceGroup.isNotSetup
}

/**
 * Indicates whether the QR code backup nag should be shown for the keyset
 *
 * returns a triple of whether the keyset, its bitcoin wallet group and its mobile key were found,
 * the deviceGroupId, and the deviceId of the mobile key (if the user needs this reminder)
 */
fun keysetNeedsQrCodeBackupNag(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore,
    deviceGroup: String
): Triple<Boolean, String, String?> {
    // The input may be an id or a label. The first element is true once a bitcoin wallet group and
    // an "a" device are found. The third element is non-null only when that wallet group has a
    // positive final_balance, the QR prompt flag is not true, and the seed phrase is stored. The
    // second element is the keyset id, or the input string when no keyset matches.
    return (appState.deviceGroupFromId(deviceGroup)
        ?: appState.deviceGroupForLabel(deviceGroup))?.let { keyset ->
        val keysetId = keyset.id
        keyset.walletGroups.firstOrNull {
            it.coinType == Bitcoin.shortCode
        }?.id?.let { walletGroupId ->
            val doesHaveBalance = appState.walletBalances?.get(walletGroupId)?.final_balance?.let {
                // A balance entry that is missing or null counts as no balance.
                it.toDouble() > 0.0
            } ?: false
            appState.deviceGroupFromId(keysetId)?.devices?.firstOrNull {
                it.locationType == "a"
            }?.id?.let { deviceId ->
                if (doesHaveBalance && repository.getBoolean(keysetQrCodePrompted(keysetId)) != true && safeStore.get(
                        seedPhraseKey(deviceId)
                    ) != null) {
                    Triple(true, keysetId, deviceId)
                } else {
                    Triple(true, keysetId, null)
                }
            } ?: Triple(false, keysetId, null)
        } ?: Triple(false, keysetId, null)
    } ?: Triple(false, deviceGroup, null)
}

/**
 * Reads only the user's own non-Restricted states from getDeviceGroupStates and ignores the
 * "Phone" group.
 */
private fun hasAnyExpiredDeviceGroups(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore
): Boolean {

    return getDeviceGroupStates(
        appState,
        repository,
        safeStore
    ).any {
        it.deviceGroup.label != "Phone" && it.status == UnRestricted.KeysetAccessExpired
    }
}

/**
 * True only for a Silver user with no expired keysets whose every group needs one signature or has
 * no devices. A null deviceGroups list gives false, and an empty list gives true.
 */
fun isSilverWithoutOtherDeviceGroups(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore
): Boolean {
    val user = appState.user ?: return false

    if (user.tier != User.Tier.Silver) {
        return false
    }

    if (hasAnyExpiredDeviceGroups(
            appState,
            repository,
            safeStore
        )
    ) {
        return false
    }

    // Every group must need one signature or have no devices.
    return appState.deviceGroups?.all {
        // it is a single signature group or has no devices
        it.requiredSignatures == 1 || it.devices.isEmpty()
    } ?: false
}

/**
 * Repository key for the flag that keysetNeedsQrCodeBackupNag reads.
 */
fun keysetQrCodePrompted(deviceGroupId: String) = "qr_code_prompted_$deviceGroupId"

fun shouldPromptInitialKeyDownload(
    appState: CasaReduxState,
    safeStore: SafeStore,
    deviceOnlyDataStore: DataStore
): Boolean {
    val hasBeenPrompted = deviceOnlyDataStore.getBoolean("backup_setup_prompted")

    // If we've been prompted, return early
    if (hasBeenPrompted == true) return false

    // Or, the user hasn't been prompted yet. Check if they've already downloaded a backup
    val mobileDeviceIds = appState.deviceGroups
        ?.flatMap { it.devices }
        ?.filter { it.locationType == "a" }
        ?.mapNotNull { it.id }

    // Devices without ids are dropped by mapNotNull. A null id list makes this null, which the
    // return treats like a missing prompt reason.
    val seedPhraseExistsForMobileKeysMultisig = mobileDeviceIds
        ?.any { safeStore.get(seedPhraseKey(it)) != null }

    // Prompt only when there are mobile keys and none of their seed phrases is stored
    return !mobileDeviceIds.isNullOrEmpty() && seedPhraseExistsForMobileKeysMultisig == false
}

fun shouldShowWelcomeTutorial(
    appState: CasaReduxState,
    repository: Repository
): Boolean {
    // Both flags default to false when never stored.
    val hasSeenPrompt = repository.getBoolean("shown_welcome") ?: false
    val hasBeenUpgraded = repository.getBoolean("has_been_upgraded") ?: false

    if (!hasSeenPrompt && hasBeenUpgraded && appState.user != null) {
        // an upgraded user who has not seen the welcome yet gets it
        return true
    }

    // A null deviceGroups list gives null, which the final check treats as false. An empty list
    // gives true.
    val noDeviceGroups = appState.deviceGroups?.let {
        // no device group has any device set up yet
        it.all {
            it.devices.isEmpty()
        }
    }

    val noWalletGroups = appState.walletGroups?.isEmpty()

    // Both lists must be present, and the user must exist.
    return !hasSeenPrompt && appState.user != null && (noDeviceGroups == true) && (noWalletGroups == true)
}

/**
 * Defaults to true when the flag was never stored.
 */
fun shouldShowPayCardLottie(
    repository: Repository
) = repository.getBoolean("show_pay_card_lottie") ?: true

// shown to gold and higher tiers that have a set up keyset other than the phone
fun shouldShowSovereignRecoveryInfo(
    appState: CasaReduxState,
    safeStore: SafeStore,
    repository: Repository
): Boolean {

    // Counts any non-"Phone" group of the user whose status is past setup, such as OK, KeyMissing
    // or KeysetAccessExpired.
    val hasCustody = getDeviceGroupStates(
        appState,
        repository,
        safeStore
    ).any {
        (it.deviceGroup.label == "Phone").not() &&
                (it.status == Incomplete.Empty || it.status == Incomplete.SetupIncomplete || it.status == Restricted).not()
    }

    val atTier = appState.user?.tier?.let {
        it == User.Tier.Diamond || it == User.Tier.Platinum || it == User.Tier.Gold
    } ?: false

    return atTier && hasCustody
}

fun shouldShowKeyshieldSetupNotifications(
    appState: CasaReduxState,
    repository: Repository,
    safeStore: SafeStore
): Boolean {
    // The formatted current date must equal the stored reminder string exactly, so notifications
    // appear only on that day.
    val today = DateTime().toPrettyDate()
    val setUpReminderDate = repository.getString("set_up_reminder_date")
    val user = appState.user

    if (user == null || !user.isKeyshieldTier() || today != setUpReminderDate) {
        return false
    }

    val farmDeviceGroup = appState.deviceGroups?.find { it.label == "Key Shield" }?.id?.let { id ->
        getDeviceGroupState(
            appState,
            repository,
            safeStore,
            id
        )
    }?.status

    // A missing "Key Shield" group or an unresolvable state gives a null status, and so false.
    return farmDeviceGroup == Incomplete.SetupIncomplete || farmDeviceGroup == Incomplete.Empty
}

/**
 * Recomputed on every call, so the six-month threshold moves with the current time.
 */
fun healthCheckStaleDate(): DateTime {
    return DateTime.now().minusMonths(6)
}

// Set-up, active devices never used or not used since the health check stale date, as in hwKey.
val DeviceGroup.numberOfDevicesThatNeedHealthCheck: Int
    get() = devices.count { it.xpub != null && it.active && it.lastUsedAt?.isBefore(healthCheckStaleDate()) != false }

/**
 * True when at least one device is counted.
 */
val DeviceGroup.deviceGroupNeedsHealthCheck: Boolean
    get() = numberOfDevicesThatNeedHealthCheck > 0

/**
 * Searches only appState.deviceGroups by id; the wallet group fallback used in getDeviceGroupState
 * is not applied.
 */
fun deviceGroupHasMobileKey(appState: CasaReduxState, deviceGroupId: String): Boolean {
    val deviceGroup = appState.deviceGroups?.find {
        it.id == deviceGroupId
    } ?: return false

    return deviceGroup.devices?.any {
        it.locationType == "a"
    } == true
}

/**
 * For example, a Diamond user without a completed inheritance application, a StandardKeyShield
 * setup and no assigned permissions gets SetupInheritance, AddTeamMembers and SwitchToSixKey. A
 * non-Diamond "Key Shield" user gets an empty list.
 */
fun keysetActions(appState: CasaReduxState, repository: Repository, deviceGroupId: String): List<KeysetAction> {

    val deviceGroup = appState.deviceGroupFromId(deviceGroupId) ?: return listOf()

    return when (deviceGroup.label) {
        "Key Shield" -> {
            mutableListOf<KeysetAction>().apply {
                if (repository.getBoolean("has_completed_inheritance_application") != true) {
                    if (appState.user?.tier == User.Tier.Diamond) {
                        add(KeysetAction.SetupInheritance)
                    }
                }
                if (appState.user?.tier == User.Tier.Diamond) {
                    add(if (deviceGroup.hasAssignedPermissions()) {
                        KeysetAction.ModifyTeamMembers
                    } else {
                        KeysetAction.AddTeamMembers
                    })

                    add(if (deviceGroup.keySetupType == DeviceGroup.KeySetupType.StandardKeyShield) {
                        KeysetAction.SwitchToSixKey
                    } else {
                        KeysetAction.SwitchToFiveKey
                    })
                }
            }
        }
        "Basic Multisig" -> {
            listOf(
                KeysetAction.SwitchKeySetup
            )
        }

        else -> {
            listOf()
        }
    }
}

/**
 * Tries labels from most to least secure. The first label whose group has a wallet group for the
 * app coin, with an active account outside any collection, wins. Accounts are read from the
 * matching entry in appState.walletGroups, not from the device group's copy.
 */
fun getHighestSecurityWalletAccountId(appState: CasaReduxState): String? {
    KeysetLabel.labelsBySecurityDescending.forEach {
        // get wallet group
        val walletGroupId = appState.deviceGroupForLabel(it)
            ?.walletGroups
            ?.firstOrNull { walletGroup ->
                walletGroup.coinType == appState.appCoin.shortCode
            }?.id

        val walletAccountId = appState.walletGroups?.firstOrNull { walletGroup ->
                walletGroup.id == walletGroupId
            }
            ?.walletAccounts
            ?.find { walletAccounts ->
                walletAccounts.active && walletAccounts.walletAccountCollectionId == null
            }
            ?.id

        if (walletAccountId != null) {
            return walletAccountId
        }
    }
    return null
}

/**
 * The Ethereum gate reads the global dispatcher's state; a missing dispatcher, state or composite
 * counts as enabled. A null user gives false.
 */
fun shouldDisplayDeviceGroup(state: DeviceGroupState, user: User?): Boolean {

    // feature gate eth device groups
    if (state.deviceGroup.isEthMultisig()) {
        val featureEnabled = Dispatcher.instance?.appState?.let {
            it.composite()
        }?.featureFlagComposite?.isFeatureEnabled(FeatureFlagComposite.Feature.Ethereum) ?: true
        if (!featureEnabled) {
            return false
        }
    }

    return user?.let {
        // Uses the imported repository accessor, not a parameter. For example, with the flag true
        // a Platinum user's BTC_TWO_OF_THREE group is hidden, while a Gold user's stays shown.
        val hideBasic = repository?.getBoolean("hide_basic_multisig") == true && user.tier != User.Tier.Gold
        (state.deviceGroup.type == DeviceGroupType.BTC_TWO_OF_THREE && hideBasic).not()
    } ?: false
}

/**
 * For example, a two-of-three group with status KeyMissing and one KeyMismatch key gives 1. One
 * with status OK and no stale devices gives 3. Other multi-key types fall back to 5, and
 * SINGLE_KEY is always 1.
 */
fun getNumberOfKeysForStatus(state: DeviceGroupState): Int = when (state.deviceGroup.type) {
    DeviceGroupType.BTC_TWO_OF_THREE, DeviceGroupType.ETH_TWO_OF_THREE -> {
        if (state.status == UnRestricted.KeyMissing || state.status == Incomplete.Empty) {
            getNumberOfKeysNeedingReplacement(state.keys)
        } else if (state.status == Incomplete.KeyRotation) {
            1
        } else {
            // count the devices needing a health check, or fall back to the keyset size
            val checkDevice = state.deviceGroup.numberOfDevicesThatNeedHealthCheck
            if (checkDevice > 0) {
                checkDevice
            } else {
                3
            }
        }
    }
    DeviceGroupType.SINGLE_KEY -> {
        1
    }
    else -> {
        if (state.status == UnRestricted.KeyMissing || state.status == Incomplete.Empty) {
            getNumberOfKeysNeedingReplacement(state.keys)
        } else if (state.status == Incomplete.KeyRotation) {
            1
        } else {
            // count the devices needing a health check, or fall back to the keyset size
            val checkDevice = state.deviceGroup.numberOfDevicesThatNeedHealthCheck
            if (checkDevice > 0) {
                checkDevice
            } else {
                5
            }
        }
    }
}

/**
 * Compromised, Expired and NotBackedUp keys are not counted.
 */
fun getNumberOfKeysNeedingReplacement(keys: List<Key>): Int {
    return keys.count { it.status == Key.Status.SetupIncomplete || it.status == Key.Status.KeyMismatch }
}

/**
 * Transfer, missing-key, rotation and expired states are high priority. Otherwise a health check
 * gives medium, which is checked before pending balances give low. For example, a group needing a
 * health check while a receive is pending still gives MEDIUM_PRIORITY.
 */
fun getKeysetAlertState(state: DeviceGroupState, appState: CasaReduxState): KeysetAlertState {
    if (state.status == UnRestricted.TransferRequired || state.status == UnRestricted.KeyMissing || state.status == Incomplete.KeyRotation) {
        return KeysetAlertState.HIGH_PRIORITY
    } else if (state.status == UnRestricted.KeysetAccessExpired) {
        return KeysetAlertState.HIGH_PRIORITY
    } else {

        val walletGroup = state.deviceGroup.walletGroups.find { walletGroup ->
            walletGroup.coinType == appState.appCoinStr
        }

        val walletGroupId = walletGroup?.id ?: ""
        val balanceState = BalanceComposite.walletGroupBalanceState(appState, walletGroupId)

        return if (state.deviceGroup.deviceGroupNeedsHealthCheck) {
            KeysetAlertState.MEDIUM_PRIORITY
        } else  if (balanceState == BalanceComposite.BalanceState.PendingReceive || balanceState == BalanceComposite.BalanceState.PendingPurchase) {
            KeysetAlertState.LOW_PRIORITY
        } else {
            KeysetAlertState.NO_ALERT
        }
    }
}

/**
 * True only for SetupIncomplete; Empty and KeyRotation give false.
 */
fun getKeysetRequiresSetup(state: DeviceGroupState): Boolean {

    val deviceRequiresSetup = state.status == Incomplete.SetupIncomplete

    return deviceRequiresSetup
}

/**
 * For example, three keys with one Ok give true, while three SetupIncomplete keys give false.
 */
fun getKeysetRequiresFinishingSetup(state: DeviceGroupState): Boolean {
    if (state.status !is Incomplete.SetupIncomplete) {
        return false
    }

    // some keys are already set up
    return state.keys.any { it.status != Key.Status.SetupIncomplete }
}

/**
 * True when some wallet group for the app coin belongs to a user other than the current one.
 */
fun hasTeamSigning(state: CasaReduxState): Boolean =
    state.walletGroups?.any {
        it.userId !=  state.user?.id && it.coinType == state.appCoin.shortCode
    } ?: false

/**
 * Requires the Ethereum feature, no stored acknowledgement, and a pending Ethereum keyset creation
 * action.
 */
fun shouldShowEthUpsell(repository: Repository, appState: CasaReduxState): Boolean {
    val isEnabled = FeatureFlagComposite.isFeatureEnabled(
        appState,
        repository,
        FeatureFlagComposite.Feature.Ethereum
    )
    if (!isEnabled) {
        return false
    }

    if (repository.getBoolean("has_acknowledged_eth_upsell") == true) {
        return false
    }
    return getEthDeviceGroupUpdateAction(appState) != null
}

/**
 * A Platinum or Diamond user without "Eth Shield" gets the ethShield action. Otherwise a Gold user
 * without "Eth Basic Multisig" gets ethBasic. For example, a Platinum user who already has "Eth
 * Shield" gets null.
 */
fun getEthDeviceGroupUpdateAction(appState: CasaReduxState): Action? {
    val deviceGroups = appState.deviceGroups ?: return null
    val user = appState.user ?: return null
    val isMissingEthFarm = deviceGroups.none { it.label == "Eth Shield" }

    return when {
        isMissingEthFarm && (user.tier == User.Tier.Platinum || user.tier == User.Tier.Diamond) -> GenDeviceGroupAction("ethShield")
        deviceGroups.none { it.label == "Eth Basic Multisig" } && user.tier == User.Tier.Gold -> GenDeviceGroupAction("ethBasic")
        else -> null
    }
}

/**
 * Testnet coins map to the same labels as their mainnet counterparts.
 */
fun coinsToDeviceGroups(coin: Coin): Array<String> = when(coin) {
    Bitcoin -> arrayOf("Key Shield", "Basic Multisig", "Phone")
    TestBitcoin -> arrayOf("Key Shield", "Basic Multisig", "Phone")
    Ethereum -> arrayOf("Eth Shield", "Eth Basic Multisig", "Phone")
    TestEthereum -> arrayOf("Eth Shield", "Eth Basic Multisig", "Phone")
}

/**
 * True only for an Ethereum-labelled group with status OK whose listed devices are all active.
 * Bitcoin labels always give false, and a missing device list gives false.
 */
fun deviceGroupIsOkAndUnModified(reduxState: CasaReduxState, repository: Repository, safeStore: SafeStore, keysetLabel: String): Boolean {
    return reduxState.deviceGroupForLabel(keysetLabel)?.id?.let { deviceGroupId ->
        val state = getDeviceGroupState(reduxState, repository, safeStore, deviceGroupId)

        when {
            state == null -> {
                logger.warn("could not get deviceGroupState for $deviceGroupId")
                false
            }
            state.status == UnRestricted.OK && (state.deviceGroup.label == "Eth Shield" || state.deviceGroup.label == "Eth Basic Multisig") -> {
                reduxState.deviceGroupDevices?.get(deviceGroupId)?.all { it.active } ?: false
            }
            else -> false
        }
    } ?: run {
        logger.warn("could not render with $keysetLabel")
        false
    }
}
