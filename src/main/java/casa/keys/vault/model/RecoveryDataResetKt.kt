@file:JvmName("RecoveryDataResetKt")

package casa.keys.vault.model

import casa.keys.vault.ANDROID_DEVICE_TYPE
import casa.keys.vault.IPHONE_DEVICE_TYPE
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Hours

/**
 * Returns the first match in list order, or null when none matches.
 */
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

/**
 * Any device type other than the Android and iPhone constants counts as hardware here.
 */
fun List<CasaTx.Transaction.Signature>.firstUnsignedHW(): CasaTx.Transaction.Signature? =
    firstOrNull {
        it.deviceType != ANDROID_DEVICE_TYPE && it.deviceType != IPHONE_DEVICE_TYPE &&
            it.signedData == null
    }

fun List<CasaTx.Transaction.Signature>.firstSignedHW(): CasaTx.Transaction.Signature? =
    firstOrNull {
        it.deviceType != ANDROID_DEVICE_TYPE && it.deviceType != IPHONE_DEVICE_TYPE &&
            it.signedData != null
    }

/**
 * Whole hours from now until createdAt plus the window, in UTC, truncated toward zero. For
 * example, created 70.5 h ago gives 1. The value goes negative once the window has passed.
 */
val RecoveryDataReset.hoursLeft: Int
    get() =
        Hours.hoursBetween(
            DateTime.now(DateTimeZone.UTC),
            createdAt.withZone(DateTimeZone.UTC).plusHours(RecoveryDataReset.RESET_WINDOW_HOURS)
        )
            .hours
