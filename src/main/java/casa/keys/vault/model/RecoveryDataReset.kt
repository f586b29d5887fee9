/*
 * Models a recovery reset record and derives its state from its signatures, its threshold flag and
 * its remaining uses. The state getter checks its cases in order and uses the first match, so an
 * all-unsigned list reads as New even when usesLeft is zero. The extension functions pick the
 * first mobile or hardware signature, signed or unsigned, where mobile means the Android or iPhone
 * device type. hoursLeft counts down a fixed window from createdAt.
 */
package casa.keys.vault.model

import casa.keys.vault.LoggerCompanion
import org.joda.time.DateTime
import casa.keys.vault.ANDROID_DEVICE_TYPE
import casa.keys.vault.IPHONE_DEVICE_TYPE
import org.joda.time.DateTimeZone
import org.joda.time.Hours

data class RecoveryDataReset(
    val id: String,
    val userId: String,
    val createdAt: DateTime,
    val updatedAt: DateTime,
    val signatures: List<CasaTx.Transaction.Signature>,
    val deviceGroupId: String,
    val sigThresholdMet: Boolean,
    val usesLeft: Int
) {

    companion object: LoggerCompanion(RecoveryDataReset::class) {
        const val RESET_WINDOW_HOURS: Int = 72
    }

    /**
     * An empty signature list counts as all unsigned, so it also reads as New.
     */
    val state: State
    get() =
        when {
            // if none are signed state is new
            signatures.all { it.signedData == null } -> { State.New }
            // threshold met and uses remaining: the reset can go ahead
            sigThresholdMet && usesLeft > 0 -> State.Ready
            // used up the number of uses allowed
            usesLeft <= 0 -> State.Used
            signatures.any { it.signedData != null } -> State.PartiallySigned
            else -> State.Used
        }

    enum class State {
        New,

        // partial signatures
        PartiallySigned,

        // the user can construct the tx and is allowed to
        Ready,

        // No more operations allowed on this doc
        Used
    }

}

fun List<CasaTx.Transaction.Signature>.firstUnsignedMobile(): CasaTx.Transaction.Signature? =
    firstOrNull {
        (it.deviceType == ANDROID_DEVICE_TYPE || it.deviceType == IPHONE_DEVICE_TYPE) &&
            it.signedData == null
    }

fun List<CasaTx.Transaction.Signature>.firstSignedMobile(): CasaTx.Transaction.Signature? =
    firstOrNull {
        (it.deviceType == ANDROID_DEVICE_TYPE ||
            it.deviceType == IPHONE_DEVICE_TYPE) &&
            it.signedData != null
    }

fun List<CasaTx.Transaction.Signature>.firstUnsignedHW(): CasaTx.Transaction.Signature? =
    firstOrNull {
        // Hardware here means any device type value other than the two mobile ones.
        it.deviceType != ANDROID_DEVICE_TYPE && it.deviceType != IPHONE_DEVICE_TYPE &&
            it.signedData == null
    }

fun List<CasaTx.Transaction.Signature>.firstSignedHW(): CasaTx.Transaction.Signature? =
    firstOrNull {
        it.deviceType != ANDROID_DEVICE_TYPE && it.deviceType != IPHONE_DEVICE_TYPE &&
            it.signedData != null
    }

/**
 * Whole hours from now until createdAt plus RESET_WINDOW_HOURS, truncated, and negative once the
 * window has passed. For example, a reset created 70.5 hours ago has 1.5 hours left, which gives
 * 1.
 */
val RecoveryDataReset.hoursLeft: Int
    get() =
        Hours.hoursBetween(
            DateTime.now(DateTimeZone.UTC),
            createdAt.withZone(DateTimeZone.UTC).plusHours(RecoveryDataReset.RESET_WINDOW_HOURS)
        )
            .hours
