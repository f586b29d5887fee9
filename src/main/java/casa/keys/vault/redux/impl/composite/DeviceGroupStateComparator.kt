package casa.keys.vault.redux.impl.composite

import casa.keys.vault.data.Bitcoin

// Orders by required signatures descending; on a tie, groups without a Bitcoin wallet come first.
internal object DeviceGroupStateComparator : Function2<DeviceGroupState, DeviceGroupState, Int> {
    override fun invoke(deviceGroupStateA: DeviceGroupState, deviceGroupStateB: DeviceGroupState) =
        when {
            deviceGroupStateA.deviceGroup.requiredSignatures == deviceGroupStateB.deviceGroup.requiredSignatures -> {
                // On a tie the result looks only at A's wallet groups, matched by coinType against
                // Bitcoin.shortCode.
                if (deviceGroupStateA.deviceGroup.walletGroups.none { it.coinType == Bitcoin.shortCode }) -1 else 1
            }
            else -> deviceGroupStateB.deviceGroup.requiredSignatures.compareTo(deviceGroupStateA.deviceGroup.requiredSignatures)
        }
}
