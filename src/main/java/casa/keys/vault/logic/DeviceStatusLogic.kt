/*
 * Declares the contract between the logic of a key device's status screen and the screen that
 * shows it. Factory gives an implementation for a location type and device group. The
 * implementation reports a Header and the available Actions through refresh and runs a chosen
 * Action through onActionSelected. It calls back into Display to start or finish actions, move to
 * other screens or show errors. history turns transaction signatures into dated SigningHistoryItem
 * entries.
 */
package casa.keys.vault.logic

import casa.keys.vault.data.Coin
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import kotlinx.coroutines.Deferred
import org.joda.time.DateTime
import java.math.BigInteger

interface DeviceStatusLogic {
    /**
     * Enum constants are singletons, so these var fields are shared by every holder of a constant:
     * writing lastBackupTime on OK changes it for all code reading OK.
     */
    enum class Header(var lastBackupTime: Long? = null, var needsHealthCheck: Boolean? = null) {
        OK, Compromised, KeyMissing, ServiceActive, SetupInProgress, Expired
    }

    interface Factory {
        fun get(locationType: String, deviceGroupId: String): DeviceStatusLogic
    }

    enum class Section {
        RegularAction, ManagedBy, SigningHistory
    }

    /**
     * Each action names the section it is listed under; ManagedBy is the only one in its section,
     * and no action uses SigningHistory.
     */
    enum class Action(val section: Section) {
        // key type actions
        ViewPublicKey(Section.RegularAction), MarkCompromised(Section.RegularAction), RegenKey(Section.RegularAction),
        HealthCheck(Section.RegularAction), BeginReplacementProcess(Section.RegularAction), SetupSecurityQuestions(Section.RegularAction),
        SetupPhotoRecovery(Section.RegularAction), ImportKeyBackup(Section.RegularAction), ExportOptions(Section.RegularAction),
        RestoreCloudBackup(Section.RegularAction),

        // sections
        ManagedBy(Section.ManagedBy),

        CheckRecoveryQuestions(Section.RegularAction), ResetRecoveryQuestions(Section.RegularAction), CreateNewRecoveryQuestions(Section.RegularAction)
    }

    /**
     * The subclasses are the kinds of entry history can return, each carrying its own time.
     */
    open class SigningHistoryItem(val dateTime: DateTime) {
        class TwoFALogin(dateTime: DateTime, val success: Boolean) : SigningHistoryItem(dateTime)
        class HealthCheck(dateTime: DateTime, val success: Boolean) : SigningHistoryItem(dateTime)
        class Tx(dateTime: DateTime, val amount: BigInteger?, val address: String?, val coin: Coin?) : SigningHistoryItem(dateTime)
    }

    interface Display {
        fun onStartAction(action: Action)
        fun onFinishAction(action: Action, result: Boolean? = null)

        fun finishDisplay()

        fun transitionToExportPrivateKey(deviceGroupId: String, deviceId: String)
        fun transitionToExportKeyOptions(deviceGroupId: String, deviceId: String)
        fun transitionToImportKeyBackup(deviceGroupId: String, deviceId: String)
        fun transitionPublicKey(locationType: String, deviceGroupId: String)
        fun transitionHWReplacement(deviceGroupId: String, locationType: String)
        fun transitionToAssignKeyManager(deviceGroupId: String, locationType: String, deviceGroupPermission: DeviceGroup.Permission?)
        fun transitionHealthCheck(deviceId: String, signingUser: BaseUser?)
        fun transitionToPhotoSecuritySetup()
        fun transitionToSecurityQuestions()

        fun transitionToAccountExpiration()

        fun showNeedsBackup()
        fun showBackupDetails(lastBackupTime: DateTime)

        fun showNetworkError()
        fun showUnknownError()

        fun transitionToRecoveryHealthCheck(deviceGroupId: String)
    }

    /**
     * The action list is nullable, so callers must handle a header that comes with no actions.
     */
    fun refresh(): Pair<Header, List<Action>?>
    /**
     * Callers must check for a null Deferred before awaiting it.
     */
    fun onActionSelected(action: Action): Deferred<Unit>?
    fun history(sigs: List<CasaTx.Transaction.Signature>): List<SigningHistoryItem>
    fun isDeviceGroupComplete(): Boolean
    fun mobileKeyHealthCheckAction(): Action
}
