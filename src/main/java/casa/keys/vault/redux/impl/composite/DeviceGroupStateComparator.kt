package casa.keys.vault.redux.impl.composite

import casa.keys.vault.data.Bitcoin

// Orders by required signatures descending; on a tie, groups without a Bitcoin wallet come first.
internal object DeviceGroupStateComparator : Function2<DeviceGroupState, DeviceGroupState, Int> {
    override fun invoke(deviceGroupStateA: DeviceGroupState, deviceGroupStateB: DeviceGroupState) =
        when {
            deviceGroupStateA.deviceGroup.requiredSignatures == deviceGroupStateB.deviceGroup.requiredSignatures -> {
                // On a tie the result compares the wallet groups of both A and B, matched by coinType against
                // Bitcoin.shortCode.
                deviceGroupStateA.deviceGroup.walletGroups.any { it.coinType == Bitcoin.shortCode }
                    .compareTo(deviceGroupStateB.deviceGroup.walletGroups.any { it.coinType == Bitcoin.shortCode })
            }
            else -> deviceGroupStateB.deviceGroup.requiredSignatures.compareTo(deviceGroupStateA.deviceGroup.requiredSignatures)
        }
}
