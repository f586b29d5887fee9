/*
 * Top-level helpers that turn the Redux app state, the secure SafeStore and the preferences
 * Repository into yes/no answers and labels for the UI. Callers pass state in; nothing is cached
 * or changed, except that the excess-funds check also reads the global Dispatcher state for
 * pending balances. Several helpers share the group lookups and the "a" location type, treated
 * here as the phone-held key. Recovery-data-reset helpers all build on activeRdr, so its 72-hour
 * window and allowed states apply to each of them.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Keys
import casa.keys.vault.KeysetLabel
import casa.keys.vault.Name
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.shownExcessFundsUpsellKey
import casa.keys.vault.satsToBitcoins
import casa.keys.vault.toDateTime
import casa.keys.vault.toolbox.daysSince
import casa.keys.vault.util.appState

import java.math.BigDecimal
import java.math.BigInteger

import org.joda.time.DateTime

/**
 * The label depends on location type. For "a", a seed phrase held locally for the device gives
 * "android", otherwise the device type, otherwise "device". For "e", the group's label is used,
 * falling back to "casa-recovery". Any other type uses the device type or "device".
 */
fun deviceLabelDisplay(appState: CasaReduxState, safeStore: SafeStore, deviceGroupId: String, locationType: String): Name {
    return when (locationType) {
        "a" -> {
            val device = appState.deviceGroupFromId(deviceGroupId)
                ?.devices
                ?.firstOrNull { it.locationType == locationType }
            val deviceID = device?.id

            if (device != null &&
                deviceID != null &&
                safeStore[seedPhraseKey(deviceID)] != null) {
                Name.ImplicitName("android")
            } else if (device?.deviceType != null) {
                Name.ImplicitName(device.deviceType)
            } else {
                Name.ImplicitName("device")
            }
        }
        "e" -> {
            appState.deviceGroupFromId(deviceGroupId)?.let { Name.ImplicitName(it.label) } ?: Name.ImplicitName("casa-recovery")
        }
        else -> {
            val device = appState.deviceGroupFromId(deviceGroupId)
                ?.devices
                ?.firstOrNull { it.locationType == locationType }

            device?.deviceType?.let { Name.ImplicitName(it) } ?: Name.ImplicitName("device")
        }
    }
}

fun shouldShowInAppReviewPrompt(appState: CasaReduxState): Boolean {
    // True on the 2nd, 5th, 8th and later success counts in steps of three. For example 5 gives
    // (5-2)%3 = 0, which is true, and 4 gives 2, which is false.
    return appState.numTimesSuccessfulHealthChecks == 2 || (appState.numTimesSuccessfulHealthChecks - 2) % 3 == 0
}

fun shouldShowPayTabReferral(tier: User.Tier, repository: Repository): Boolean {
    return when (tier) {
        // Silver never sees the referral. Other tiers use the stored flag, which defaults to true
        // when it was never written.
        User.Tier.Silver -> false
        else -> repository.getBoolean("show_pay_tab_referral_key") ?: true
    }
}

/**
 * Returns the first group that qualifies, checking groups with more required signatures first.
 * Pending balance falls back to 0 when the global Dispatcher state is unavailable, and groups with
 * no Bitcoin wallet or no balance entry are skipped.
 */
fun shouldShowExcessFundsUpsell(appState: CasaReduxState, repository: Repository): DeviceGroup? {
    appState.deviceGroups
        ?.sortedWith(Comparator { firstDG, secondDG -> compareValues(secondDG.requiredSignatures, firstDG.requiredSignatures) }) // Check users high-end devices first
        ?.forEach { dg ->
            val walletGroup = appState.walletGroupFromCoinAndDeviceGroupId(dg.id, Bitcoin) ?: return@forEach
            val walletGroupBalance = appState.walletBalances
                ?.get(walletGroup.id)
                ?: return@forEach

            val balance = walletGroupBalance.final_balance
            // The last prompt time is stored as a number. A null diff means the prompt was never
            // shown, and that counts as eligible.
            val lastPromptDateTime = repository.getNum(shownExcessFundsUpsellKey(walletGroup.deviceGroupId))?.toDateTime()
            val diff = lastPromptDateTime?.daysSince()

            val pendingBalance: BigInteger = Dispatcher.instance
                ?.appState
                ?.composite()
                ?.walletListComposite
                ?.walletGroupPendingBalance(walletGroup.id)
                ?: 0.toBigInteger()

            val totalBalance = balance + pendingBalance

            // A group is skipped when there is no USD price for Bitcoin.
            appState.fiatPrices[FiatCurrency.USD]
                ?.let { fiatPrices ->
                    fiatPrices[Bitcoin]?.let {
                        totalBalance.satsToBitcoins()
                            .multiply(BigDecimal(it.toString()))
                            .toDouble()
                    }
                }
                ?.let { usdWorth ->
                    if ((dg.label == "Phone" && usdWorth > 1000.0 && (diff == null || diff >= 30)) ||
                        (dg.label == "Basic Multisig" && usdWorth > 100000.0 && (diff == null || diff >= 30))) {
                        return dg
                    }
                }
        }

    return null
}

fun getDeviceGroupForLabel(appState: CasaReduxState, label: String): DeviceGroup? {
    return appState.deviceGroups?.find { it.label == label }
}

fun getDeviceGroupNeedsHealthCheck(deviceGroup: DeviceGroup): Boolean {
    return getNumberOfDevicesThatNeedHealthCheck(deviceGroup) > 0
}

fun getNumberOfDevicesThatNeedHealthCheck(deviceGroup: DeviceGroup): Int {
    // Devices with location type "a" are never counted, even if they are stale.
    return deviceGroup.devices.count { it.locationType != "a" && getDeviceNeedsHealthCheck(it) }
}

fun getDeviceNeedsHealthCheck(device: DeviceGroup.Device): Boolean {
    // A device that was never used, meaning lastUsedAt is null, is not reported as needing a
    // check.
    return device.lastUsedAt?.isBefore(healthCheckStaleDate()) ?: false
}

fun phoneDeviceGroupIsComplete(appState: CasaReduxState): Boolean {
    return getDeviceGroupForLabel(appState, "Phone")?.let { phoneDeviceGroup ->
        val phoneDevice = phoneDeviceGroup.devices.firstOrNull()

        phoneDevice?.let {
            it.active && it.xpub != null
        } ?: false
    } ?: false
}

fun phoneDeviceMatchesLocal(appState: CasaReduxState, safeStore: SafeStore, keys: Keys, deviceGroupLabel: String): Boolean {
    return getDeviceGroupForLabel(appState, deviceGroupLabel)?.let { phoneDeviceGroup ->
        val phoneDevice = phoneDeviceGroup.devices.firstOrNull { it.active && it.locationType == "a" }

        phoneDevice?.let {
            val seed = phoneDevice
                .id
                ?.let { id ->
                    safeStore[seedPhraseKey(id)] ?: safeStore[KeysetLabel.labelToSeedPhraseMap[deviceGroupLabel] ?: ""]
                }

            seed?.let {
                // Matches only when the xpub derived from the local seed with the group's hdPath
                // equals the server's xpub. A missing seed or missing id yields false.
                phoneDevice.xpub == keys.getXPub(seed, phoneDeviceGroup.hdPath)
            }
        } ?: false
    } ?: false
}

fun mobileKeyIsSetup(appState: CasaReduxState, deviceGroupId: String): Boolean {
    val deviceGroup = appState.deviceGroups
        ?.find { it.id == deviceGroupId }
        ?: return false
    val mobileKey = deviceGroup
        .devices
        .find { it.locationType == "a" && it.active }
        ?: return false

    return mobileKey.xpub != null
}

fun canCancelRecoveryDataRequest(appState: CasaReduxState, deviceGroupId: String, locationType: String) = when {
    // Only location type "e" can have a cancellable request.
    locationType != "e" -> false
    else -> activeRdr(appState, deviceGroupId) != null
}

fun recoveryDataResetStatus(appState: CasaReduxState, deviceGroupId: String): Pair<Int, Int>? {
    val rdr = activeRdr(appState, deviceGroupId) ?: return null
    // Returns the signed count paired with the total, for example (2, 3) when two of three
    // signatures carry signedData.
    return rdr.signatures.count { it.signedData != null } to rdr.signatures.size
}

fun activeRdr(appState: CasaReduxState, deviceGroupId: String): RecoveryDataReset? = appState.recoveryDataResets
    .sortedWith(Comparator { o1, o2 -> compareValues(o2.createdAt.millis, o1.createdAt.millis) })
    .find {
        it.deviceGroupId == deviceGroupId
            && DateTime().minusHours(72).millis < it.createdAt.millis
            && it.state in setOf(RecoveryDataReset.State.New, RecoveryDataReset.State.PartiallySigned, RecoveryDataReset.State.Ready)
    }
