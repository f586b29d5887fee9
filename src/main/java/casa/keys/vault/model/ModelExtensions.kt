/*
 * Maps the string codes carried by the model to Android drawable and string resource IDs, and
 * turns a few of them straight into display text. These codes include location types "a" to "g",
 * device types, keyset labels and ACH enums. Most functions are pure lookups by exact,
 * case-sensitive match, with a fallback such as R.string.unknown or a mobile-key resource for
 * codes they don't list. A keyset labelled "Phone" overrides the per-location choice in several
 * places, and the coin matters only for that label. The functions that take Context or Resources
 * also format the chosen string, inserting a signing user's name or a key count.
 */
package casa.keys.vault.model

import android.content.Context
import android.content.res.Resources
import casa.keys.vault.Name
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.redux.impl.composite.ACHField

fun locationTypeToDrawableResource(
    locationTypeStr: String,
    deviceGroupLabel: String
): Int {
    // Pay keysets always show the pay icon, whatever the location type
    if (deviceGroupLabel == "Phone") {
        return R.drawable.ic_pay_icon
    }
    // Codes "f" and "g" share the hardware icon, and any unlisted code falls back to the same icon
    // as "a".
    return when (locationTypeStr) {
        "a" -> R.drawable.ic_mobile_key_icon
        "b" -> R.drawable.ic_home_icon
        "c" -> R.drawable.ic_office_icon
        "d" -> R.drawable.ic_safe_icon
        "e" -> R.drawable.ic_recovery_key_icon
        "f", "g" -> R.drawable.ic_hardware_device
        else -> R.drawable.ic_mobile_key_icon
    }
}

fun locationTypeToBackgroundDrawableResource(
    locationTypeStr: String,
    deviceGroupLabel: String
): Int {
    // Only an "a" key in a "Phone" keyset gets a transparent background; for example ("a", "Key
    // Shield") and ("b", "Phone") both get the purple circle.
    return when (locationTypeStr) {
        "a" -> {
            if (deviceGroupLabel == "Phone") {
                R.drawable.bg_transparent
            } else {
                R.drawable.purple_circle
            }
        }

        else -> R.drawable.purple_circle
    }
}

fun locationTypeToTitle(
    locationTypeStr: String
): Int {
    // Unlike the icon lookup, an unlisted code here gets a separate mobile-device string rather
    // than the "a" title.
    return when (locationTypeStr) {
        "a" -> R.string.mobile_key
        "b" -> R.string.home_key_titlecase
        "c" -> R.string.office_key_titlecase
        "d" -> R.string.keyshield_item_safe_storage_device
        "e" -> R.string.keyshield_item_casa_recovery_service
        "f" -> R.string.hardware_device_titlecase
        "g" -> R.string.sixth_key_device_titlecase
        else -> R.string.keyshield_item_mobile_device
    }
}

fun locationTypeToName(
    locationTypeStr: String
): Int {
    // Only "b", "c", "f" and "g" have their own names; every other code, "a", "d" and "e"
    // included, yields the safe name.
    return when (locationTypeStr) {
        "b" -> R.string.home_titlecase
        "c" -> R.string.office_titlecase
        "f" -> R.string.hardware_titlecase
        "g" -> R.string.sixth_title_case
        else -> R.string.safe_titlecase
    }
}

/**
 * Null and unlisted device types both resolve to the empty string resource, so callers always get
 * a usable ID; matching is exact, so "Ledger" would not match "ledger".
 */
fun deviceTypeToNameResource(deviceType: String?) =
    deviceType?.let {
        when (it) {
            "Basic Multisig", "Eth Basic Multisig" -> R.string.initiated_by_security_questions
            "iphone" -> R.string.iphone_titlecase
            "ledger" -> R.string.ledger_titlecase
            "trezor" -> R.string.trezor_titlecase
            "android" -> R.string.android_titlecase
            "coldcard" -> R.string.coldcard_titlecase
            "keystone" -> R.string.keystone_titlecase
            "passport" -> R.string.passport_titlecase
            "casa-recovery" -> R.string.health_signing_history_and_more
            else -> R.string.empty_string
        }
    } ?: R.string.empty_string

/**
 * An explicit name is shown verbatim, while an implicit name's text is treated as a device type
 * code and translated, so an unlisted implicit type renders as empty text.
 */
fun deviceNameToDisplayName(
    resources: Resources,
    name: Name
): String =
    when (name) {
        is Name.ExplicitName -> name.str
        is Name.ImplicitName -> resources.getString(
            deviceTypeToNameResource(name.str)
        )
    }

/**
 * Titles a device by its location type alone; the group label plays no part here.
 */
fun DeviceGroup.Device.title() = locationTypeToTitle(locationType)

/**
 * Branches are tested top to bottom, so the team co-signing case must stay ahead of the plain "Key
 * Shield" test, which would otherwise claim it.
 */
fun keysetLabelToTitleRes(
    keysetLabel: String,
    keysetDisplayLabel: String? = null,
    coin: Coin? = null
): Int =
    if (keysetLabel == "Key Shield" && keysetDisplayLabel == "Your Team Key Shield")
        R.string.cosigning_vault
    else if (keysetLabel == "Key Shield" || keysetLabel == "Eth Shield")
        R.string.vault_titlecase
    else if (keysetLabel == "Basic Multisig" || keysetLabel == "Eth Basic Multisig")
        R.string.vault_tab_title
    else {
        if (keysetLabel == "Phone") {
            // The coin is consulted only for "Phone": Ethereum and TestEthereum give the ETH
            // title, while Bitcoin, TestBitcoin, any other coin and null give the Bitcoin title.
            if (coin == Ethereum || coin == TestEthereum) {
                R.string.eth_pay_title
            } else {
                R.string.bitcoin_pay_title
            }
        } else {
            R.string.unknown
        }
    }

/**
 * Keeps the same branch order as the plain title lookup, but all four vault labels share one
 * template string and "Phone" gets the pay key title whatever the coin.
 */
fun keysetLabelToTitleResWithNumKeys(
    keysetLabel: String,
    keysetDisplayLabel: String? = null,
    coin: Coin? = null
): Int =
    if (keysetLabel == "Key Shield" && keysetDisplayLabel == "Your Team Key Shield")
        R.string.cosigning_vault
    else if (keysetLabel == "Key Shield"
        || keysetLabel == "Basic Multisig"
        || keysetLabel == "Eth Shield"
        || keysetLabel == "Eth Basic Multisig"
    )
        R.string.num_keys_vault_template
    else {
        if (keysetLabel == "Phone") {
            R.string.pay_key_titlecase
        } else {
            R.string.unknown
        }
    }

/**
 * Both Bitcoin vault labels map to the BTC vault title and both Eth labels to the ETH one; "Phone"
 * gets the pay key title with no coin involved.
 */
fun keysetLabelAndTierToTitleResGeneric(
    keysetLabel: String,
    coin: Coin = Bitcoin
): Int =
    when (keysetLabel) {
        "Basic Multisig",
        "Key Shield" -> R.string.vault_keyset_container_btc_vault_title

        "Eth Shield" -> R.string.vault_keyset_container_eth_vault_title
        "Eth Basic Multisig" -> R.string.vault_keyset_container_eth_vault_title
        "Phone" -> R.string.pay_key_titlecase
        else -> R.string.unknown
    }

/**
 * Works like the generic lookup, except "Phone" is resolved per coin, test networks included; a
 * coin outside these four yields R.string.unknown.
 */
fun keysetLabelAndTierToTitleResSpecific(
    keysetLabel: String,
    coin: Coin = Bitcoin
): Int =
    when (keysetLabel) {
        "Basic Multisig",
        "Key Shield" -> R.string.vault_keyset_container_btc_vault_title

        "Eth Shield" -> R.string.vault_keyset_container_eth_vault_title
        "Eth Basic Multisig" -> R.string.vault_keyset_container_eth_vault_title
        "Phone" -> when (coin) {
            Ethereum -> R.string.eth_pay_title
            Bitcoin -> R.string.bitcoin_pay_title
            TestEthereum -> R.string.teth_pay_title
            TestBitcoin -> R.string.tbtc_pay_title
            else -> R.string.unknown
        }

        else -> R.string.unknown
    }

/**
 * The title of a keyset with [keysetLabel], for a user of any [tier].
 */
fun keysetLabelAndTierToTitleRes(keysetLabel: String, tier: User.Tier): Int =
    keysetLabelAndTierToTitleResGeneric(keysetLabel)

fun getBuyACHTitleString(
    context: Context,
    deviceGroup: DeviceGroup?
): String {
    // A null group counts as zero keys with an empty label, which the lookup below turns into
    // R.string.unknown.
    val keysCount = deviceGroup?.expectedLocationTypes?.size ?: 0
    val keysetLabel = deviceGroup?.label ?: ""
    // The default coin is Bitcoin, so a "Phone" group gets the Bitcoin pay title here.
    val stringId = keysetLabelAndCoinToNumKeysTitleRes(keysetLabel)

    // The count is passed as a format argument only when it is above one. For example, a "Key
    // Shield" group with three expected location types formats num_keys_btc_vault with 3, while a
    // group with one or zero gets the string without arguments.
    return if (keysCount > 1) {
        context.getString(stringId, keysCount)
    } else {
        context.getString(stringId)
    }
}

/**
 * Mirrors the specific title lookup but returns count-bearing vault strings for the four vault
 * labels; getBuyACHTitleString supplies the count.
 */
fun keysetLabelAndCoinToNumKeysTitleRes(
    keysetLabel: String,
    coin: Coin = Bitcoin
): Int =
    when (keysetLabel) {
        "Basic Multisig",
        "Key Shield" -> R.string.num_keys_btc_vault

        "Eth Shield" -> R.string.num_keys_eth_vault
        "Eth Basic Multisig" -> R.string.num_keys_eth_vault
        "Phone" -> when (coin) {
            Ethereum -> R.string.eth_pay_title
            Bitcoin -> R.string.bitcoin_pay_title
            TestEthereum -> R.string.teth_pay_title
            TestBitcoin -> R.string.tbtc_pay_title
            else -> R.string.unknown
        }

        else -> R.string.unknown
    }

fun mobileKeyDisplayName(keysetLabel: String) =
    if (keysetLabel == "Phone") R.string.pay_key_titlecase else R.string.mobile_key

/**
 * Eth keysets reuse the description of their Bitcoin counterpart; unlisted labels get
 * R.string.unknown.
 */
val DeviceGroup.shortDescRes: Int
    get() = when (label) {
        "Basic Multisig" -> R.string.basicmultisig_short_description
        "Key Shield" -> R.string.keyshield_short_description
        "Phone" -> R.string.phone_short_description
        "Eth Basic Multisig" -> R.string.basicmultisig_short_description
        "Eth Shield" -> R.string.keyshield_short_description
        else -> R.string.unknown
    }

fun locationName(
    deviceGroup: DeviceGroup,
    resources: Resources,
    locationType: String
): String {
    // Takes the first permission whose location type matches; a null permission list, no match or
    // a missing signing user all leave this null.
    val signingName =
        deviceGroup.deviceGroupPermissions?.find { it.locationType == locationType }?.signingUser?.displayName

    // Location "g" always uses its generic title, even when a signer is known. For example, a
    // signer named N at "b" gives key_template filled with N, while the same signer at "g" gives
    // the sixth key title.
    return if (signingName != null && locationType != "g") {
        resources.getString(R.string.key_template, signingName)
    } else {
        val titleCaseId =
            when {
                // The "Phone" check must come before the plain "a" case, or pay keys would be
                // titled as mobile keys.
                locationType == "a" && deviceGroup.label == "Phone" -> R.string.pay_key_titlecase

                locationType == "a" -> R.string.mobile_key

                locationType == "b" -> R.string.home_key_titlecase

                locationType == "c" -> R.string.office_key_titlecase

                locationType == "d" -> R.string.safe_key_titlecase

                locationType == "e" -> R.string.recovery_key_titlecase

                // Code "f" has no branch of its own; it and any unlisted code fall through to the
                // hardware key title.
                locationType == "g" -> R.string.sixth_key_titlecase

                else -> R.string.hardware_key_titlecase
            }

        resources.getString(titleCaseId)
    }
}

/**
 * This when has no else branch, so adding an ACHField constant will not compile until it is mapped
 * here. A few labels differ from the field name; for example, IndividualSourceOfFunds shows the
 * bank account title.
 */
val ACHField.displayNameRes
    get() = when (this) {
        ACHField.IndividualLegalName -> R.string.individual_legal_name_titlecase
        ACHField.IndividualCellphoneNumber -> R.string.cellphone_number_titlecase
        ACHField.IndividualEmail -> R.string.email_titlecase
        ACHField.IndividualSsn -> R.string.social_security_number
        ACHField.IndividualResidenceAddress -> R.string.permanent_address_titlecase
        ACHField.IndividualGovernmentId -> R.string.government_id_titlecase
        ACHField.IndividualSourceOfFunds -> R.string.bank_account_titlecase
        ACHField.IndividualDateOfBirth -> R.string.birthday_titlecase
        ACHField.IndividualAchAuthorizationForm -> R.string.selfie_with_note_titlecase
        ACHField.IndividualProofOfAddress -> R.string.proof_of_address
    }

/**
 * This is also exhaustive, so any new document type needs a mapping here before the code builds.
 */
val ACHDocumentType.displayNameRes
    get() = when (this) {
        ACHDocumentType.GOVT_ID -> R.string.government_id_titlecase
        ACHDocumentType.DRIVING_LICENSE -> R.string.drivers_license_titlecase
        ACHDocumentType.PASSPORT_CARD -> R.string.passport_card_titlecase
        ACHDocumentType.PASSPORT -> R.string.passport_titlecase
    }

val ACHDocumentSubType.displayNameRes
    get() = when (this) {
        ACHDocumentSubType.BACK -> R.string.back_titlecase
        ACHDocumentSubType.FRONT -> R.string.front_titlecase
    }
