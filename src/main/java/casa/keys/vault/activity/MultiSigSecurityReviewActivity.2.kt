package casa.keys.vault.activity

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.drawable.CircleInitialDrawable
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.KeysetAction

/**
 * A health-check flag only overrides the OK status, so a keyset that is otherwise verified reads
 * as needing attention; every other status keeps its own text.
 */
fun DeviceGroupState.getKeysetStatusTextRes(): Int {
    return if (status == DeviceGroupStatus.UnRestricted.OK && needsHealthCheck()) {
        R.string.attention_needed_caps
    } else {
        status.getKeysetStatusTextRes()
    }
}

/**
 * Mirrors the text override above, so the yellow icon and the attention text appear together.
 */
fun DeviceGroupState.getKeysetStatusIconRes(): Int {
    return if (status == DeviceGroupStatus.UnRestricted.OK && needsHealthCheck()) {
        R.drawable.ic_yellow_circle
    } else {
        status.getKeysetStatusIconRes()
    }
}

/**
 * Branches are tested in order, and any status not listed falls through to the attention text.
 * Empty is matched by equality rather than by type.
 */
fun DeviceGroupStatus.getKeysetStatusTextRes(): Int {
    return when {
        this is DeviceGroupStatus.UnRestricted.OK
                || this is DeviceGroupStatus.UnRestricted.TransferRequired
                || this is DeviceGroupStatus.UnRestricted.Hideable ->
            R.string.verified_secure
        this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.string.expired_membership
        this is DeviceGroupStatus.UnRestricted.KeyMissing
                || this is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation
                || this is DeviceGroupStatus.UnRestricted.BackupMissing ->
            R.string.attention_needed_caps
        this is DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete
                || this == DeviceGroupStatus.UnRestricted.Incomplete.Empty -> R.string.finish_setup_caps
        else -> R.string.attention_needed_caps
    }
}

/**
 * This does not follow the text mapping one-to-one: expired access and key rotation show red,
 * while a missing backup shows yellow.
 */
fun DeviceGroupStatus.getKeysetStatusIconRes(): Int {
    return when {
        this is DeviceGroupStatus.UnRestricted.OK
                || this is DeviceGroupStatus.UnRestricted.TransferRequired
                 || this is DeviceGroupStatus.UnRestricted.Hideable ->
            R.drawable.ic_circle_green
        this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired
                || this is DeviceGroupStatus.UnRestricted.KeyMissing
                || this is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation ->
            R.drawable.ic_pink_red_circle
        this is DeviceGroupStatus.UnRestricted.BackupMissing -> R.drawable.ic_yellow_circle
        this is DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete
                || this == DeviceGroupStatus.UnRestricted.Incomplete.Empty -> R.drawable.ic_circle_purple
        else -> R.drawable.ic_yellow_circle
    }
}

fun DeviceGroupStatus.Key.icon(resources: Resources, dgStatus: DeviceGroupStatus): Drawable {
    val initial = deviceGroupPermission?.signingUser?.displayInitial
    val needsRotation = status == DeviceGroupStatus.Key.Status.SetupIncomplete && dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation
    // SRC_ATOP keeps each drawable's alpha but paints its visible pixels white, so initials and
    // device icons all render in one color.
    val colorFilter = PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
    // Per-user keys get a circle with the user's initial; the sixth key always uses its device icon.
    return if (initial != null && locationType != "g") {
        CircleInitialDrawable(resources, initial).apply {
            this.colorFilter = colorFilter
            // Sets a minimum height so the initial circle is not smaller than the device icons in
            // the same list.
            this.setDrawableMinHeight(resources.getDimensionPixelOffset(R.dimen.security_review_min_height))
        }
    } else {
        when (locationType) {
            "a" -> R.drawable.ic_mobile_key_icon
            "b" -> R.drawable.ic_home_icon
            "c" -> R.drawable.ic_office_icon
            "d" -> R.drawable.ic_safe_icon
            "e" -> R.drawable.ic_recovery_key_icon
            "f" -> R.drawable.ic_hardware_device // TODO: add real icons here
            "g" -> R.drawable.ic_hardware_device
            else -> R.drawable.ic_mobile_key_icon
        }.let { resources.getDrawable(it);}.apply {
            this.colorFilter = colorFilter
        }
    }
}

/**
 * A signing user's name takes precedence, so the key type and status text are shown only for keys
 * without one.
 */
fun DeviceGroupStatus.Key.displayLabel(resources: Resources, dgStatus: DeviceGroupStatus): String {
    val nickname = deviceGroupPermission?.signingUser?.displayName
    if (nickname != null) {
        return resources.getString(R.string.key_template, nickname)
    } else {
        val keyTypeRes = when (locationType) {
            "a" -> R.string.mobile_key
            "b" -> R.string.home_key_titlecase
            "c" -> R.string.office_key_titlecase
            "d" -> R.string.safe_key_titlecase
            "e" -> R.string.recovery_key_titlecase
            "g" -> R.string.sixth_key_titlecase
            else -> R.string.hardware_key_titlecase
        }
        val statusRes = when (status) {
            DeviceGroupStatus.Key.Status.Compromised -> R.string.key_missing_template
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.color.yellow_status
            DeviceGroupStatus.Key.Status.Expired ->  R.string.noop_template
            DeviceGroupStatus.Key.Status.Ok ->  R.string.noop_template
            DeviceGroupStatus.Key.Status.KeyMismatch ->  R.string.key_missing_template
            DeviceGroupStatus.Key.Status.SetupIncomplete -> {
                // During key rotation, an unfinished key reads as missing, even when it is the
                // recovery key.
                if (dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation) {
                    R.string.key_missing_template
                } else if (locationType == "e") {
                    R.string.setup_recovery_key
                } else {
                    R.string.setup_connect_template
                }
            }
            else ->  R.color.colorAccent
        }
        // A pending health check replaces the status template whatever the status, and the key
        // type name fills in either template.
        val displayRes = if (needsHealthCheck) R.string.health_check_template else statusRes
        return resources.getString(displayRes, resources.getString(keyTypeRes))
    }
}

@ColorRes
fun DeviceGroupStatus.Key.getLabelTextColorResource(dgStatus: DeviceGroupStatus): Int{
    return if (needsHealthCheck) {
        R.color.yellow_gold
    } else {
        when (status) {
            DeviceGroupStatus.Key.Status.Ok -> R.color.white
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.color.yellow_status
            // During rotation, an unfinished key uses the accent color, matching its "missing"
            // label.
            DeviceGroupStatus.Key.Status.SetupIncomplete -> if (dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation) {
                R.color.colorAccent
            } else {
                R.color.light_purple
            }
            else -> R.color.colorAccent
        }
    }
}

/**
 * Without the group status, SetupIncomplete is always purple, even during key rotation.
 */
@ColorRes
fun DeviceGroupStatus.Key.getLabelTextColorResource(): Int{
    return if (needsHealthCheck) {
        R.color.yellow_gold
    } else {
        when (status) {
            DeviceGroupStatus.Key.Status.Ok -> R.color.white
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.color.yellow_status
            DeviceGroupStatus.Key.Status.SetupIncomplete -> R.color.purple
            else -> R.color.colorAccent
        }
    }
}

fun DeviceGroupStatus.Key.getSublabelVisibility(): Int {
    // Recovery and mobile keys never show a sublabel, and neither do Optional, SetupIncomplete or
    // Ok keys; for example, an expired hardware key does show one.
    return if (locationType != "e" && status != DeviceGroupStatus.Key.Status.Optional && status != DeviceGroupStatus.Key.Status.SetupIncomplete && status != DeviceGroupStatus.Key.Status.Ok && locationType != "a") View.VISIBLE else View.GONE
}

@StringRes
fun DeviceGroupStatus.Key.getSublabelRes(): Int {
    // The recovery-key check comes first, so an expired recovery key still shows the managed
    // label.
    return if (locationType == "e") R.string.managed_by_casa
    else if(status == DeviceGroupStatus.Key.Status.Expired) R.string.expired_membership
    else R.string.empty_string
}

@StringRes
fun KeysetAction.getTextResource(): Int {
    // This has no else branch, so a new KeysetAction will not compile until it is mapped here.
    return when (this) {
        KeysetAction.SetupInheritance -> R.string.setup_inheritance
        KeysetAction.SwitchKeySetup -> R.string.switch_key_setup
        KeysetAction.AddTeamMembers -> R.string.add_key_manager
        KeysetAction.ModifyTeamMembers -> R.string.edit_key_manager
        KeysetAction.SwitchToSixKey -> R.string.switch_to_six_key_setup
        KeysetAction.SwitchToFiveKey -> R.string.switch_to_five_key_setup
    }
}
