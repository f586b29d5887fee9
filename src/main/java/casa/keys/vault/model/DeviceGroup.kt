/*
 * Models a device group as received in a parsed record: its signing devices, its wallet groups and
 * its per-user permissions, along with values derived from them. Getters map raw string fields
 * such as label, role, status and coin type into enums or cleaned strings. Each derived value is
 * recomputed from the current fields on every access. The key setup is classified by comparing the
 * group's expected location types with the fixed sets in KeySetupType, and devices are looked up
 * by their location type.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class DeviceGroup(
    val id: String,
    val label: String,
    val requiredSignatures: Int,
    val expectedLocationTypes: List<String>,
    val createdAt: String,
    val updatedAt: String,
    val userId: String,
    val user: BaseUser? = null,
    val offlineKeyId: String? = null,
    var devices: List<Device> = emptyList(),
    val walletGroups: List<WalletGroup> = emptyList(),
    val isRestricted: Boolean? = false,
    val displayLabel: String? = null,
    val deviceGroupPermissions: List<Permission>? = null,
    val defaultHardenedKeyPathPurpose: Int? = null,
    val defaultHardenedKeyPathCoinType: Int? = null
) {
    init {
        // Falls back to an empty list when the devices came in as null
        if (devices == null) {
            devices = emptyList()
        }
    }

    data class WalletGroup(
        val id: String,
        val _coinType: String,
        val createdAt: String,
        val updatedAt: String,
        val deviceGroupId: String,
        val userId: String
    ) {
        /**
         * Removes every "-C" occurrence, so "btc-C" reads as "btc", and a value without it passes
         * through unchanged.
         */
        val coinType: String
            get() = _coinType.replace("-C", "")
    }

    data class Permission(
        val id: String,
        val signingUser: BaseUser? = null,
        val role: String,
        val status: String,
        val deviceGroupId: String,
        val signingUserId: String,
        val locationType: String? = null
    ) {

        enum class Role(val asString: String) {
            SignOnly("sign-only"),
            SignAndCreate("sign-and-create")
        }

        /**
         * Only the exact string "sign-and-create" gives SignAndCreate, and any other value, such
         * as "Sign-And-Create" in a different case, falls back to SignOnly.
         */
        val roleType: Role
            get() = if (role == "sign-and-create") {
                Role.SignAndCreate
            } else {
                Role.SignOnly
            }

        enum class Status {
            Accepted, Invited
        }

        /**
         * Only the exact "accepted" maps to Accepted, so every other status string, including
         * unrecognized ones, reads as Invited.
         */
        val statusType: Status
            get() = if (status == "accepted") {
                Status.Accepted
            } else {
                Status.Invited
            }
    }

    /**
     * keySetupType compares these sets without regard to order or duplicates, so a group listing
     * the same entries in any order matches. Unknown carries null and so never matches, which
     * leaves it only as the fallback.
     */
    enum class KeySetupType(val expectedLocationTypes: Set<String>?) {
        TwoHW(
            setOf(
                "b",
                "d",
                "e",
            ),
        ),
        MobileAndHW(
            setOf(
                "a",
                "f",
                "e",
            ),
        ),
        StandardKeyShield(
            setOf(
                "a",
                "b",
                "c",
                "d",
                "e",
            ),
        ),
        SixthKeyKeyShield(
            setOf(
                "a",
                "b",
                "c",
                "d",
                "e",
                "g",
            ),
        ),
        Unknown(null),
    }

    data class Device(
        val id: String? = null,
        val xpub: String? = null,
        val label: Any? = null,
        val deviceType: String? = null,
        val locationType: String,
        val replacementDeviceId: Any? = null,
        val active: Boolean = true,
        val createdAt: String? = null,
        val updatedAt: String? = null,
        val userId: String? = null,
        val backedUp: Boolean? = null,
        val secretKey: String? = null,
        val lastUsedAt: DateTime? = null,
        val link: String? = null,
        val hardenedKeyPathPurpose: Int? = null,
        val hardenedKeyPathCoinType: Int? = null,
        val selfDestructed: Boolean? = null,
        val archived: Boolean? = null,
        val compromised: Boolean? = null,
        val publicKey: String? = null
    )

    /**
     * Chosen by exact label match, so a label that differs only in case or spacing yields UNKNOWN.
     */
    val type: DeviceGroupType
        get() = when (label) {
            "Eth Basic Multisig" -> DeviceGroupType.ETH_TWO_OF_THREE
            "Phone" -> DeviceGroupType.SINGLE_KEY
            "Basic Multisig" -> DeviceGroupType.BTC_TWO_OF_THREE
            "Key Shield" -> DeviceGroupType.BTC_THREE_OF_FIVE
            "Eth Shield" -> DeviceGroupType.ETH_THREE_OF_FIVE
            else -> DeviceGroupType.UNKNOWN
        }

    /**
     * Returns the first device whose location type matches, or null, and later devices sharing
     * that location are never reached.
     */
    fun getDeviceByLocation(locationType: String): Device? = devices.find { it.locationType == locationType }

    /**
     * True when at least one permission names a location type, and false when the permission list
     * is null or empty.
     */
    fun hasAssignedPermissions(): Boolean = this.deviceGroupPermissions?.any { permission ->
        permission.locationType != null
    } ?: false

    fun hasWalletGroups() = walletGroups.isNotEmpty()

    val canEditKeySetup: Boolean
        get() = label == "Basic Multisig" || label == "Eth Basic Multisig"

    // The setup whose location types match this group's exactly, or Unknown
    val keySetupType: KeySetupType
        get() =
            KeySetupType.values().firstOrNull { type ->
                type.expectedLocationTypes?.toSet() == expectedLocationTypes.toSet()
            } ?: KeySetupType.Unknown

    /**
     * Prefers the group's own display label, then the owning user's display name, and is null when
     * both are absent.
     */
    val externalDisplayLabel: String?
        get() = displayLabel ?: user?.displayName

    /**
     * Gives the purpose followed by the coin type when both are set, for example 44 and 0 give
     * [44, 0]. When only the purpose is set, the list holds just the purpose. Without a purpose
     * the list is empty, even if a coin type is present.
     */
    val hdPath: List<Int>
        get() = defaultHardenedKeyPathPurpose?.let { keyPath ->
            listOfNotNull(keyPath, defaultHardenedKeyPathCoinType)
        } ?: emptyList()
    /**
     * This is the exact negation of hasWalletGroups.
     */
    val isNotSetup: Boolean
        get() = walletGroups.isEmpty()

    fun isEthMultisig() = label == "Eth Basic Multisig" || label == "Eth Shield"
}
