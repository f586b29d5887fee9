package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.logic.DeviceStatusLogic

/**
 * There is no else branch, so a new Header value stops compiling until it gets a title here. OK
 * and ServiceActive share one title.
 */
val DeviceStatusLogic.Header.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Header.OK, DeviceStatusLogic.Header.ServiceActive ->
            R.string.active_titlecase
        DeviceStatusLogic.Header.Compromised ->
            R.string.replaced_lost
        DeviceStatusLogic.Header.KeyMissing ->
            R.string.key_missing
        DeviceStatusLogic.Header.SetupInProgress ->
            R.string.setup_in_progress
        DeviceStatusLogic.Header.Expired ->
            R.string.expired_inactive
    }

/**
 * Only the two active states are green. Because of the else branch, any new Header value silently
 * gets the accent colour.
 */
val DeviceStatusLogic.Header.textColor: Int
    get() = when (this) {
        DeviceStatusLogic.Header.OK, DeviceStatusLogic.Header.ServiceActive ->
            R.color.light_green
        else ->
            R.color.colorAccent
    }

/**
 * keysetLabel only matters for ServiceActive and is ignored for every other header.
 */
fun DeviceStatusLogic.Header.messageTextResource(
        keysetLabel: String?): Int = when (this) {
    DeviceStatusLogic.Header.OK ->
        R.string.device_able_to_sign
    DeviceStatusLogic.Header.Compromised ->
        R.string.device_lost_compromised
    DeviceStatusLogic.Header.KeyMissing ->
        R.string.key_missing_explanation
    DeviceStatusLogic.Header.ServiceActive ->
        if (keysetLabel == "Basic Multisig" || keysetLabel == "Eth Basic Multisig") {
            R.string.casa_recovery_basicmulti_active
        } else {
            R.string.casa_service_active_explanation
        }
    DeviceStatusLogic.Header.SetupInProgress ->
        R.string.your_casa_recovery_key_setup_not_complete
    DeviceStatusLogic.Header.Expired ->
        R.string.expired_inactive_msg
}

/**
 * This has no else branch, so every new Action needs a label here before the code compiles.
 */
val DeviceStatusLogic.Action.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Action.ViewPublicKey ->
            R.string.view_pub_keys_titlecase
        DeviceStatusLogic.Action.MarkCompromised ->
            R.string.mark_device_compromised
        DeviceStatusLogic.Action.RegenKey ->
            R.string.regen_phone_key_action_title
        DeviceStatusLogic.Action.HealthCheck ->
            R.string.perform_health_check
        DeviceStatusLogic.Action.BeginReplacementProcess ->
            R.string.begin_replacement_process
        DeviceStatusLogic.Action.SetupSecurityQuestions ->
            R.string.setup_security_questions
        DeviceStatusLogic.Action.SetupPhotoRecovery ->
            R.string.setup_photo_recovery
        DeviceStatusLogic.Action.ImportKeyBackup ->
            R.string.import_qr_code_backup
        DeviceStatusLogic.Action.ExportOptions ->
            R.string.import_or_export_options
        DeviceStatusLogic.Action.RestoreCloudBackup ->
            R.string.restore_cloud_backup
        DeviceStatusLogic.Action.ManagedBy ->
            R.string.managed_by
        DeviceStatusLogic.Action.CheckRecoveryQuestions ->
            R.string.verify_recovery_questions
        DeviceStatusLogic.Action.ResetRecoveryQuestions ->
            R.string.change_recovery_questions_titlecase
        DeviceStatusLogic.Action.CreateNewRecoveryQuestions ->
            R.string.create_new_recovery_questions
    }

val DeviceStatusLogic.Section.textResource: Int
    get() = when (this) {
        DeviceStatusLogic.Section.RegularAction ->
            R.string.actions_header
        DeviceStatusLogic.Section.ManagedBy ->
            R.string.managed_by_caps
        DeviceStatusLogic.Section.SigningHistory ->
            R.string.signing_history
    }

/**
 * Every section heading uses the same colour.
 */
val DeviceStatusLogic.Section.textColorResource: Int
    get() = R.color.grey_2
