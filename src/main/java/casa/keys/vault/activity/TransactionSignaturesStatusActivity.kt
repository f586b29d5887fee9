package casa.keys.vault.activity

import android.content.Context
import android.content.res.Resources
import casa.keys.vault.R
import casa.keys.vault.logic.TransactionSignaturesLogic
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState

/**
 * A key display name always wins; the location code is used only when the name is null, and any
 * code not listed gets the generic hardware title.
 */
fun TransactionSignaturesLogic.DisplayModel.headerText(resources: Resources) : String =
        keyDisplayName?.let { resources.getString(R.string.key_template, it) } ?:
            resources.getString(
                    when(locationType) {
                        "a" -> R.string.mobile_key
                        "b" -> R.string.home_device_titlecase
                        "c" -> R.string.office_device_titlecase
                        "d" -> R.string.safe_device_titlecase
                        "e" -> R.string.casa_recovery_key
                        "g" -> R.string.sixth_key_titlecase
                        else -> R.string.hardware_device_titlecase
                    }
            )

/**
 * This is a when expression with no else branch, so it must cover every SigState and a new state
 * must be added here.
 */
fun TransactionSignaturesLogic.DisplayModel.subHeaderText(context : Context) =
        when(this.sigState) {
            SigState.Done -> context.getString(R.string.signed_titlecase)
            SigState.InProgress -> context.getString(R.string.pending_titlecase)
            SigState.Rejected -> context.getString(R.string.user_validation_failed)
            // Only location codes "a" and "e" get their own prompt; every other code asks for the
            // hardware device.
            SigState.NotPresent ->
                if (locationType == "a") {
                    context.getString(R.string.tap_to_add_signature)
                } else if (locationType == "e") {
                    context.getString(R.string.tap_to_request_recovery_key)
                } else {
                    context.getString(R.string.get_device_hw_ready)
                }
        }
