/*
 * Works out, for one key location in one device group, which status header and which actions the
 * device status screen shows, and then carries out the action the user picks. Almost all state is
 * read at call time from the global Dispatcher instance's app state and composites; only the user
 * comes from the injected appState. refresh chooses the result first by location type and then by
 * which special group id matches, while onActionSelected sends each action to a Display
 * transition, a repository call or a coroutine on the instance's scope. history turns signatures
 * into signing history items ordered newest first. The shared Header.OK object carries
 * lastBackupTime and needsHealthCheck, which refresh resets before filling them in.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Keys
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.backupDeclinedKey
import casa.keys.vault.data.Coin
import casa.keys.vault.hasRecovery
import casa.keys.vault.lastSeedPhraseBackupCheck
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.healthCheckStaleDate
import casa.keys.vault.safeLet
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.keysetComposite
import java.math.BigInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Each instance is tied to one locationType and deviceGroupId for its whole life. Every decision
 * compares these against ids in the global app state when the call runs, so the same instance can
 * give different answers as that state changes.
 */
class DeviceStatusLogicImpl(
    val display: DeviceStatusLogic.Display,
    val locationType: String,
    val deviceGroupId: String,
    val repository: Repository,
    val appState: AppState,
    val mainCoroutineContext: CoroutineContext,
    val keys: Keys,
    val safeStore: SafeStore,
    val accountExpirationLogic: AccountExpirationLogic
) : DeviceStatusLogic {

    /**
     * The SupervisorJob keeps a failed child, such as a failing RegenKey coroutine, from
     * cancelling the scope, so later actions can still launch. Children run on
     * mainCoroutineContext, so display calls made inside them run there too.
     */
    val scope = CoroutineScope(mainCoroutineContext + SupervisorJob())

    /**
     * Returns HealthCheck when the phone's local key matches the label of this group, and
     * RestoreCloudBackup when it does not. The ids are checked in order: key shield, then basic
     * multisig, then phone. A group matching none of them gets HealthCheck without any check. If
     * Dispatcher.instance is null, every id is null and never equals the non-null deviceGroupId,
     * so the result is HealthCheck.
     */
    override fun mobileKeyHealthCheckAction(): DeviceStatusLogic.Action {
        val action = if (deviceGroupId == Dispatcher.instance?.appState?.keyShieldDeviceGroupId) {
            val deviceStatusComposite = Dispatcher.deviceStatusComposite
            // The "== true" comparison turns a null composite into "no match", so a missing
            // composite gives RestoreCloudBackup rather than HealthCheck.
            if (deviceStatusComposite?.phoneDeviceMatchesLocal("Key Shield") == true) {
                DeviceStatusLogic.Action.HealthCheck
            } else {
                DeviceStatusLogic.Action.RestoreCloudBackup
            }
        } else if (deviceGroupId == Dispatcher.instance?.appState?.basicMultiSigDeviceGroupId) {
            val deviceStatusComposite = Dispatcher.deviceStatusComposite
            if (deviceStatusComposite?.phoneDeviceMatchesLocal("Basic Multisig") == true) {
                DeviceStatusLogic.Action.HealthCheck
            } else {
                DeviceStatusLogic.Action.RestoreCloudBackup
            }
        } else {
            if (deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId) {
                val deviceStatusComposite = Dispatcher.deviceStatusComposite
                if (deviceStatusComposite?.phoneDeviceMatchesLocal("Phone") == true) {
                    DeviceStatusLogic.Action.HealthCheck
                } else {
                    DeviceStatusLogic.Action.RestoreCloudBackup
                }
            } else {
                DeviceStatusLogic.Action.HealthCheck
            }
        }
        return action
    }

    /**
     * Returns the header together with the ordered actions to show. Every path that cannot be
     * classified ends in errorRet, which gives an OK header and an empty list.
     */
    override fun refresh(): Pair<DeviceStatusLogic.Header, List<DeviceStatusLogic.Action>> {
        // Header.OK is a single shared object. Without this reset, a backup time or a health-check
        // flag set by an earlier refresh, possibly for another device, would show up in this
        // result.
        DeviceStatusLogic.Header.OK.lastBackupTime = null
        DeviceStatusLogic.Header.OK.needsHealthCheck = false
        val keysetComposite = Dispatcher.keysetComposite

        // The return inside this let leaves refresh directly. Execution only continues past the
        // let when there is no keyset composite or no state for this group.
        keysetComposite?.deviceGroupState(deviceGroupId)?.let { devGroupState ->
            val locKey = devGroupState.keys.find { it.locationType == locationType }

            // This is null when no key in the group state has this location type. In the "b" to
            // "g" branch, a null status falls into the else case.
            val keyStatus: DeviceGroupStatus.Key.Status? = locKey?.status
            // The device is looked up in the global app state, not the injected appState, by group
            // id and then by location.
            val device = Dispatcher.instance?.appState
                ?.deviceGroupForId(deviceGroupId)
                ?.getDeviceByLocation(locationType)
            // The user is the only value taken from the injected appState. It is used for the
            // recovery check and for the Diamond tier check.
            val user = appState.user
            val deviceGroup = devGroupState.deviceGroup

            // The branch is chosen by location type first. Only "a" then branches on which special
            // group this is.
            return when (locationType) {
                "a" -> {
                    // The branch conditions are nullable ids. When Dispatcher.instance is null,
                    // none of them can equal deviceGroupId, so control reaches the else branch and
                    // errorRet.
                    when (deviceGroupId) {
                        Dispatcher.instance?.appState?.keyShieldDeviceGroupId,
                        Dispatcher.instance?.appState?.ethShieldDeviceGroupId -> {
                            /* key shield/ eth shield */
                            val hasPhoneBackup = Dispatcher.deviceStatusComposite?.phoneDeviceMatchesLocal("Key Shield") == true ||
                                Dispatcher.deviceStatusComposite?.phoneDeviceMatchesLocal("Eth Shield") == true
                            // A group that is not set up still shows OK when a backup matches, but
                            // without HealthCheck.
                            val isNotSetup = deviceGroup.isNotSetup
                            // An inactive device wins over every backup state. A null device makes
                            // this test false, so the code moves on to the backup checks.
                            if (device?.let { !it.active } == true) {
                                Pair(
                                    DeviceStatusLogic.Header.Compromised,
                                    mutableListOf(DeviceStatusLogic.Action.ViewPublicKey, DeviceStatusLogic.Action.RegenKey)
                                )
                            } else if (hasPhoneBackup && isNotSetup) {
                                Pair(
                                    okHeaderWithTime(device),
                                    mutableListOf(
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ExportOptions,
                                        DeviceStatusLogic.Action.ViewPublicKey,
                                    )
                                )
                            } else if (hasPhoneBackup) {
                                Pair(
                                    okHeaderWithTime(device),
                                    mutableListOf(
                                        DeviceStatusLogic.Action.HealthCheck,
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ExportOptions,
                                        DeviceStatusLogic.Action.ViewPublicKey,
                                    )
                                )
                            } else {
                                // Neither shield label matches the local phone key, so restore and
                                // import are offered first.
                                Pair(
                                    DeviceStatusLogic.Header.KeyMissing,
                                    mutableListOf(
                                        DeviceStatusLogic.Action.RestoreCloudBackup,
                                        DeviceStatusLogic.Action.ImportKeyBackup,
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ViewPublicKey
                                    )
                                )
                            }
                        }
                        // This is the same decision tree as the shield case, using the two
                        // multisig labels instead.
                        Dispatcher.instance?.appState?.basicMultiSigDeviceGroupId,
                        Dispatcher.instance?.appState?.ethBasicMultiSigDeviceGroupId -> {
                            val hasPhoneBackup = Dispatcher.deviceStatusComposite?.phoneDeviceMatchesLocal("Basic Multisig") == true ||
                                Dispatcher.deviceStatusComposite?.phoneDeviceMatchesLocal("Eth Basic Multisig") == true
                            val isNotSetup = deviceGroup.isNotSetup

                            if (device?.let { !it.active } == true) {
                                Pair(
                                    DeviceStatusLogic.Header.Compromised,
                                    mutableListOf(DeviceStatusLogic.Action.ViewPublicKey, DeviceStatusLogic.Action.RegenKey)
                                )
                            } else if (hasPhoneBackup && isNotSetup) {
                                Pair(
                                    okHeaderWithTime(device),
                                    mutableListOf(
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ExportOptions,
                                        DeviceStatusLogic.Action.ViewPublicKey,
                                    )
                                )
                            } else if (hasPhoneBackup) {
                                Pair(
                                    okHeaderWithTime(device),
                                    mutableListOf(
                                        DeviceStatusLogic.Action.HealthCheck,
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ExportOptions,
                                        DeviceStatusLogic.Action.ViewPublicKey,
                                    )
                                )
                            } else {
                                Pair(
                                    DeviceStatusLogic.Header.KeyMissing,
                                    mutableListOf(
                                        DeviceStatusLogic.Action.RestoreCloudBackup,
                                        DeviceStatusLogic.Action.ImportKeyBackup,
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ViewPublicKey
                                    )
                                )
                            }
                        }
                        // For the phone group, a local key match is checked before completeness. A
                        // mismatch always gives KeyMissing, whether or not the group is complete.
                        Dispatcher.instance?.appState?.phoneDeviceGroupId -> {
                            /* phone */
                            val isComplete = Dispatcher.deviceStatusComposite?.phoneDeviceGroupIsComplete() ?: false
                            // The negated "== true" treats a null composite as no match, so the
                            // key-missing path is taken.
                            if (!(Dispatcher.deviceStatusComposite?.phoneDeviceMatchesLocal("Phone") == true)) {
                                // load backup
                                Pair(
                                    DeviceStatusLogic.Header.KeyMissing,
                                    mutableListOf(
                                        DeviceStatusLogic.Action.RestoreCloudBackup,
                                        DeviceStatusLogic.Action.ImportKeyBackup,
                                        DeviceStatusLogic.Action.MarkCompromised,
                                        DeviceStatusLogic.Action.ViewPublicKey
                                    )
                                )
                            } else if (isComplete) {
                                // The key matches and the group is complete, so the result is OK
                                // with its backup time and a health check.
                                Pair(
                                    okHeaderWithTime(device),
                                    mutableListOf(
                                        DeviceStatusLogic.Action.HealthCheck,
                                        DeviceStatusLogic.Action.ExportOptions,
                                        DeviceStatusLogic.Action.ViewPublicKey
                                    )
                                )
                            } else if (!isComplete) {
                                // The key matches but the group is incomplete, so the key is shown
                                // as Compromised and only regeneration and viewing are offered.
                                Pair(
                                    DeviceStatusLogic.Header.Compromised,
                                    mutableListOf(
                                        DeviceStatusLogic.Action.RegenKey,
                                        DeviceStatusLogic.Action.ViewPublicKey
                                    )
                                )
                            } else {
                                errorRet()
                            }
                        }
                        else -> {
                            // Any group under location "a" other than the shield, multisig or
                            // phone ids is logged and shown as OK with no actions.
                            errorRet()
                        }
                    }
                }
                "e" -> {
                    /* security questions */
                    val expLogic = AccountExpirationLogic(repository, null)
                    val locMobileKey = Dispatcher.deviceStatusComposite

                    // Only the state of this group's active reset is read. It is null when there
                    // is no composite or no active reset.
                    val deviceGroupReset = locMobileKey?.activeRdr(deviceGroupId)

                    val isNotSetup = deviceGroup.isNotSetup
                    // Expiration is checked before recovery. Once past the grace period, only
                    // ViewPublicKey is offered, whatever the recovery state.
                    if (expLogic.state() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod) {
                        Pair(
                            DeviceStatusLogic.Header.Expired,
                            listOf(DeviceStatusLogic.Action.ViewPublicKey)
                        )
                    } else if (user != null && user.hasRecovery(deviceGroup)) {
                        // Groups labelled "Key Shield" or "Eth Shield" offer only ViewPublicKey,
                        // even when recovery exists.
                        if (deviceGroup.label in listOf("Key Shield", "Eth Shield")) {
                            Pair(
                                DeviceStatusLogic.Header.ServiceActive,
                                listOf(DeviceStatusLogic.Action.ViewPublicKey)
                            )
                        } else if (isNotSetup) {
                            // A group that is not set up can have its questions checked but not
                            // reset or recreated.
                            Pair(
                                DeviceStatusLogic.Header.ServiceActive,
                                listOf(
                                    DeviceStatusLogic.Action.ViewPublicKey,
                                    DeviceStatusLogic.Action.CheckRecoveryQuestions,
                                )
                            )
                        } else if (deviceGroupReset?.state == RecoveryDataReset.State.Ready) {
                            // A reset in the Ready state allows creating new questions. Any other
                            // state, or no reset at all, leads to the reset option below.
                            Pair(
                                DeviceStatusLogic.Header.ServiceActive,
                                listOf(
                                    DeviceStatusLogic.Action.ViewPublicKey,
                                    DeviceStatusLogic.Action.CheckRecoveryQuestions,
                                    DeviceStatusLogic.Action.CreateNewRecoveryQuestions
                                )
                            )
                        } else {
                            Pair(
                                DeviceStatusLogic.Header.ServiceActive,
                                listOf(
                                    DeviceStatusLogic.Action.ViewPublicKey,
                                    DeviceStatusLogic.Action.CheckRecoveryQuestions,
                                    DeviceStatusLogic.Action.ResetRecoveryQuestions
                                )
                            )
                        }
                    } else {
                        // This case covers no user, or a user without recovery for this group.
                        // Shield labels send the user to photo recovery and all other labels to
                        // security questions.
                        if (deviceGroup.label in listOf("Key Shield", "Eth Shield")) {
                            Pair(
                                DeviceStatusLogic.Header.SetupInProgress,
                                listOf(DeviceStatusLogic.Action.SetupPhotoRecovery)
                            )
                        } else {
                            Pair(
                                DeviceStatusLogic.Header.SetupInProgress,
                                listOf(DeviceStatusLogic.Action.SetupSecurityQuestions)
                            )
                        }
                    }
                }
                "b", "c", "d", "f", "g" -> {
                    // This list holds the actions that come first. Diamond tier users get
                    // ManagedBy ahead of every status action.
                    val lst = ArrayList<DeviceStatusLogic.Action>()

                    if (user?.tier == User.Tier.Diamond) {
                        lst += DeviceStatusLogic.Action.ManagedBy
                    }

                    // The final list is lst + lst2, so ManagedBy stays first. For example, a
                    // Diamond user with status Ok in a set-up group gets [ManagedBy,
                    // ViewPublicKey, HealthCheck, MarkCompromised].
                    val (header, lst2) =
                        when (keyStatus) {
                            // Ok and NotBackedUp are handled the same way.
                            DeviceGroupStatus.Key.Status.Ok,
                            DeviceGroupStatus.Key.Status.NotBackedUp -> {
                                Pair(
                                    DeviceStatusLogic.Header.OK.also {
                                        it.needsHealthCheck = true
                                        // The flag is true only when the device's lastUsedAt is
                                        // before healthCheckStaleDate(). A missing device or a
                                        // missing lastUsedAt gives false.
                                        it.needsHealthCheck = device?.lastUsedAt?.isBefore(healthCheckStaleDate()) ?: false
                                    },
                                    if (deviceGroup.isNotSetup) {
                                        listOf(
                                            DeviceStatusLogic.Action.ViewPublicKey,
                                            DeviceStatusLogic.Action.MarkCompromised
                                        )
                                    } else {
                                        mutableListOf(
                                            DeviceStatusLogic.Action.ViewPublicKey,
                                            DeviceStatusLogic.Action.HealthCheck,
                                            DeviceStatusLogic.Action.MarkCompromised
                                        )
                                    }
                                )
                            }
                            // A compromised key offers only the replacement flow, with no public
                            // key view.
                            DeviceGroupStatus.Key.Status.Compromised -> {
                                Pair(
                                    DeviceStatusLogic.Header.Compromised,
                                    listOf(DeviceStatusLogic.Action.BeginReplacementProcess)
                                )
                            }
                            // A key mismatch is shown with the KeyMissing header, and regeneration
                            // is offered.
                            DeviceGroupStatus.Key.Status.KeyMismatch -> {
                                Pair(
                                    DeviceStatusLogic.Header.KeyMissing,
                                    listOf(
                                        DeviceStatusLogic.Action.ViewPublicKey,
                                        DeviceStatusLogic.Action.RegenKey
                                    )
                                )
                            }
                            else -> {
                                // This covers any other status, including a null keyStatus when no
                                // key had this location.
                                errorRet()
                            }
                        }
                    // When the status case fell to errorRet, lst2 is empty. A Diamond user then
                    // still gets an OK header with [ManagedBy].
                    Pair(header, lst + lst2)
                }
                else -> {
                    // Any location type not listed above is logged and shown as OK with no
                    // actions.
                    errorRet()
                }
            }
        }
        // This is reached only when the keyset composite is null or has no state for this group.
        return errorRet()
    }

    /**
     * Fills lastBackupTime on the shared OK header from the number stored under the device's
     * backup-check key. When no number is stored but the backup-declined flag is true, it stores
     * -1 instead. With no device or no device id, the field keeps the null set by refresh. The
     * returned header is Header.OK itself, not a copy.
     */
    private fun okHeaderWithTime(device: DeviceGroup.Device?): DeviceStatusLogic.Header {
        DeviceStatusLogic.Header.OK.also {
            device?.id?.also { deviceId ->
                it.lastBackupTime = repository.getNum(lastSeedPhraseBackupCheck(deviceId))?.toLong()
                if (it.lastBackupTime == null) {
                    if (repository.getBoolean(backupDeclinedKey(deviceId)) == true) {
                        it.lastBackupTime = -1
                    }
                }
            }
            // This return inside also leaves okHeaderWithTime with the shared header.
            return it
        }
    }

    /**
     * Logs the unhandled location and group pair, and returns OK with no actions so the screen
     * still has a header to show.
     */
    private fun errorRet(): Pair<DeviceStatusLogic.Header, List<DeviceStatusLogic.Action>> {
        logger.error("not sure what to do with: $locationType -> $deviceGroupId")
        return Pair(DeviceStatusLogic.Header.OK, listOf())
    }

    /**
     * Only RegenKey returns a Deferred the caller can await. Every other action acts right away or
     * through callbacks and returns null.
     */
    override fun onActionSelected(action: DeviceStatusLogic.Action): Deferred<Unit>? {
        when (action) {
            DeviceStatusLogic.Action.ViewPublicKey -> {
                display.transitionPublicKey(locationType, deviceGroupId)
            }
            DeviceStatusLogic.Action.MarkCompromised -> {
                // Once past the grace period, marking a key as compromised is replaced by a move
                // to the account expiration screen.
                if (accountExpirationLogic.state() != AccountExpirationLogic.AccountExpirationState.PostGracePeriod) {

                    // If no device in the group has this location type, nothing happens: no start
                    // notice and no error.
                    val device = Dispatcher.instance?.appState
                        ?.deviceGroupFromId(deviceGroupId)
                        ?.devices?.find { it.locationType == locationType }

                    if (device != null) {
                        // The display is told the action has started before the repository call,
                        // which reports its result through the callbacks below.
                        display.onStartAction(action)

                        repository.putDeviceCompromised(
                            device,
                            {
                                // On success, the keyset groups are refreshed and the display
                                // closes once that dispatch has been observed. With no Dispatcher
                                // instance, nothing finishes the display.
                                Dispatcher.instance?.dispatchAndObserve(KeysetGroupsUpdatedAction()) {
                                    display.finishDisplay()
                                }
                            },
                            { exception ->
                                logger.error(exception.message, exception)
                                // A failure is logged with its stack trace and shown as a generic
                                // error.
                                display.showUnknownError()
                            }
                        )
                    }
                } else {
                    display.transitionToAccountExpiration()
                }
            }
            DeviceStatusLogic.Action.RegenKey -> {
                display.onStartAction(action)
                // The result counts as success only when dispatchSync returns a
                // SetupMobileKeyAction with isSuccess set. A null Dispatcher gives a null result,
                // which shows an error.
                return scope.async {
                    val result = Dispatcher.instance?.dispatchSync(SetupMobileKeyAction(deviceGroupId))
                    if (result is SetupMobileKeyAction && result.isSuccess) {
                        display.onFinishAction(action)
                    } else {
                        display.showUnknownError()
                    }
                }
            }
            DeviceStatusLogic.Action.HealthCheck -> {
                // For location "a", the health check runs here: it derives an xpub from the stored
                // seed phrase and compares it with the device's recorded xpub. Other locations
                // move to a separate health check screen.
                if (locationType == "a") {
                    display.onStartAction(action)
                    val deviceGroup = Dispatcher.instance?.appState
                        ?.deviceGroupFromId(deviceGroupId)

                    val device = deviceGroup?.getDeviceByLocation(locationType)

                    // Picks the fallback SafeStore key by group id. Any group that is neither key
                    // shield nor basic multisig uses the mobile wallet key.
                    val faLabel =
                        if (deviceGroupId == Dispatcher.instance?.appState?.keyShieldDeviceGroupId) {
                            "seed_phrase"
                        } else if (deviceGroupId == Dispatcher.instance?.appState?.basicMultiSigDeviceGroupId) {
                            "basic_multisig_seed_phrase"
                        } else {
                            "mobile_wallet_seed_phrase"
                        }

                    // the device's own seed phrase is preferred over the one stored under the group label
                    val seedPhrase = safeLet(device?.id, safeStore.get(seedPhraseKey(device?.id.orEmpty()))) { _, phrase ->
                        phrase
                    } ?: safeStore.get(faLabel)

                    // The check passes only when a device exists and its xpub equals the derived
                    // one. A missing seed phrase or group reports failure without deriving
                    // anything.
                    if (seedPhrase != null && deviceGroup != null) {
                        // The xpub is derived along the group's own hdPath, so the same seed gives
                        // different xpubs in groups with different paths.
                        val xpubString = keys.getXPub(seedPhrase, deviceGroup.hdPath)
                        display.onFinishAction(action, device != null && device.xpub == xpubString)
                    } else {
                        display.onFinishAction(action, false)
                    }
                } else {
                    val deviceGroup = Dispatcher.instance?.appState
                        ?.deviceGroupFromId(deviceGroupId)

                    val device = deviceGroup?.getDeviceByLocation(locationType)

                    // Passes on the signing user from the permission that matches this location,
                    // which may be null. The transition only happens when the device has an id.
                    val baseUser = deviceGroup?.deviceGroupPermissions?.find { it.locationType == locationType }?.signingUser
                    device?.id?.let { deviceId ->
                        display.transitionHealthCheck(deviceId, baseUser)
                    }
                }
            }
            // The matching permission may be null, and it is passed on as it is.
            DeviceStatusLogic.Action.ManagedBy -> {
                val permission = Dispatcher.instance?.appState
                    ?.deviceGroupForId(deviceGroupId)?.deviceGroupPermissions?.find { it.locationType == locationType }
                display.transitionToAssignKeyManager(deviceGroupId, locationType, permission)
            }
            DeviceStatusLogic.Action.BeginReplacementProcess -> {
                display.transitionHWReplacement(deviceGroupId, locationType)
            }
            DeviceStatusLogic.Action.SetupSecurityQuestions -> {
                display.transitionToSecurityQuestions()
            }
            DeviceStatusLogic.Action.SetupPhotoRecovery -> {
                display.transitionToPhotoSecuritySetup()
            }
            DeviceStatusLogic.Action.ImportKeyBackup -> {
                // Import needs the id of the device at this location. If there is no such device,
                // nothing happens.
                Dispatcher.instance?.appState
                    ?.deviceGroupForId(deviceGroupId)
                    ?.getDeviceByLocation(locationType)?.id?.also { locationDeviceId ->
                        display.transitionToImportKeyBackup(deviceGroupId, locationDeviceId)
                    }
            }
            DeviceStatusLogic.Action.ExportOptions -> {
                // Export is handled like import: without a device id at this location, no
                // transition takes place.
                Dispatcher.instance?.appState
                    ?.deviceGroupForId(deviceGroupId)
                    ?.getDeviceByLocation(locationType)?.id?.also { locationDeviceId ->
                        display.transitionToExportKeyOptions(deviceGroupId, locationDeviceId)
                    }
            }
            DeviceStatusLogic.Action.CheckRecoveryQuestions -> {
                display.transitionToRecoveryHealthCheck(deviceGroupId)
            }
            else -> Unit
        }
        // Every action except RegenKey ends here with no Deferred.
        return null
    }

    /**
     * Returns true only when the group is found and its isNotSetup is false. A missing group gives
     * false.
     */
    override fun isDeviceGroupComplete(): Boolean {
        val deviceGroup = Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)
        return deviceGroup?.isNotSetup == false
    }

    /**
     * Classifies each signature by the first rule that matches: two-factor, then health check when
     * there is no transaction id, then transaction. For example, a signature with isTwoFactor
     * null, signedData present and transactionId null becomes HealthCheck(date, true).
     */
    override fun history(sigs: List<CasaTx.Transaction.Signature>): List<DeviceStatusLogic.SigningHistoryItem> {
        val statusItems = mutableListOf<DeviceStatusLogic.SigningHistoryItem>()

        sigs.forEach { sig ->
            val signedDate = sig.createdAt
            val item =
                when {
                    // Comparing with true means a null isTwoFactor counts as not two-factor.
                    // Success depends only on whether signedData is present.
                    sig.isTwoFactor == true -> {
                        DeviceStatusLogic.SigningHistoryItem.TwoFALogin(signedDate, sig.signedData != null)
                    }
                    sig.signedData != null && sig.transactionId == null -> {
                        DeviceStatusLogic.SigningHistoryItem.HealthCheck(signedDate, true)
                    }
                    sig.signedData == null && sig.transactionId == null -> {
                        DeviceStatusLogic.SigningHistoryItem.HealthCheck(signedDate, false)
                    }
                    else -> {
                        // The total string is parsed with BigInteger, which throws
                        // NumberFormatException on a non-numeric total. A missing transaction
                        // leaves both value and address null.
                        val value = sig.transaction?.total?.let { BigInteger(it) }
                        val key = sig.transaction?.toAddress
                        // A missing coin type is passed to Coin.fromShortCode as an empty short
                        // code.
                        val coinType = sig.transaction?.walletAccount?.coinType ?: ""
                        val coin = Coin.fromShortCode(coinType)
                        DeviceStatusLogic.SigningHistoryItem.Tx(signedDate, value, key, coin)
                    }
                }

            statusItems.add(item)
        }

        // Orders the list newest first. Lists with zero or one item skip the sort, and
        // sortByDescending keeps equal dates in their input order.
        if (statusItems.size > 1) {
            statusItems.sortByDescending { it.dateTime }
        }
        return statusItems
    }

    /**
     * Holds every dependency except the location and group. Each get returns a new logic instance
     * that shares these dependencies but creates its own coroutine scope.
     */
    class FactoryImpl(
        val display: DeviceStatusLogic.Display,
        val repository: Repository,
        val appState: AppState,
        val mainCoroutineContext: CoroutineContext,
        val keys: Keys,
        val safeStore: SafeStore,
        val accountExpirationLogic: AccountExpirationLogic
    ) : DeviceStatusLogic.Factory {
        override fun get(locationType: String, deviceGroupId: String): DeviceStatusLogic {
            return DeviceStatusLogicImpl(
                display, locationType, deviceGroupId,
                repository, appState, mainCoroutineContext, keys,
                safeStore, accountExpirationLogic
            )
        }
    }

    companion object {
        /**
         * One logger is shared by all instances and used for errorRet and failure reports.
         */
        val logger: Logger = LoggerFactory.getLogger(DeviceStatusLogicImpl::class.java)

        /**
         * A ready-made failure callback that logs an exception's message and stack trace.
         */
        val onFailure: (Exception) -> Unit = {
            logger.error(it.message, it)
        }
    }
}
