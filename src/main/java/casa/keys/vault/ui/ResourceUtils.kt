/*
 * Maps device group labels and statuses to display strings and drawable resources. Labels are
 * compared as exact strings, so any label not listed falls into the single-key or fallback branch.
 */
package casa.keys.vault.ui

import android.content.Context

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Name
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite.DeviceGroupState

fun deviceGroupStatusToDisplayStr(context: Context, keysetLabel: Name, tier: User.Tier): String {
  // Explicit names are shown unchanged, while implicit names are translated by label. For example,
  // Key Shield and Basic Multisig both give the btc_vault string, and an unknown label gives the
  // pay string.
  return when (keysetLabel) {
    is Name.ExplicitName -> keysetLabel.str
    is Name.ImplicitName -> {
      when (keysetLabel.str) {
        "Single Key" -> context.getString(R.string.hw_key_caps)
        "Basic Multisig" -> context.getString(R.string.btc_vault)
        "Key Shield" -> context.getString(R.string.btc_vault)
        "Eth Shield" -> context.getString(R.string.eth_vault)
        "Eth Basic Multisig" -> context.getString(R.string.eth_vault)
        else -> context.getString(R.string.pay)
      }
    }
  }
}

/**
 * Picks an icon by label family and then by status. For example, an Eth Shield group with
 * KeyMissing gets ic_keyshield_pink, and one with any status not listed gets ic_keyshield_green.
 */
fun deviceGroupStatusToIcon(deviceGroupState: DeviceGroupState): Int {
  return when (deviceGroupState.deviceGroup.label) {
    "Eth Basic Multisig", "Basic Multisig" -> {
      when (deviceGroupState.status) {
        // An empty group or unfinished setup shows the generic icon, and a required transfer or a
        // missing key shows the pink one.
        DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete, DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
          R.drawable.ic_basicmultisig_generic
        }
        DeviceGroupStatus.UnRestricted.TransferRequired, DeviceGroupStatus.UnRestricted.KeyMissing -> {
          R.drawable.ic_basicmultisig_pink
        }
        else -> R.drawable.ic_basicmultisig_green
      }
    }

    "Key Shield", "Eth Shield" -> {
      when (deviceGroupState.status) {
        DeviceGroupStatus.UnRestricted.Incomplete.Empty, DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete -> {
          R.drawable.ic_keyshield_generic
        }
        DeviceGroupStatus.UnRestricted.TransferRequired, DeviceGroupStatus.UnRestricted.KeyMissing -> {
          R.drawable.ic_keyshield_pink
        }
        else -> R.drawable.ic_keyshield_green
      }
    }

    else -> {
      // Labels not matched above use the single-key icon set.
      when (deviceGroupState.status) {
        DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete, DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
          R.drawable.ic_singlekey_generic
        }
        DeviceGroupStatus.UnRestricted.TransferRequired, DeviceGroupStatus.UnRestricted.KeyMissing -> {
          R.drawable.ic_singlekey_pink
        }
        else -> R.drawable.ic_singlekey_green
      }
    }
  }
}

/**
 * Generic icon for a device group label, independent of the group's status.
 */
fun deviceGroupLabelToGenericIcon(deviceGroupLabel: String): Int {
  // Uses the same label grouping as deviceGroupStatusToIcon and returns that family's generic
  // drawable.
  return when (deviceGroupLabel) {
    "Eth Basic Multisig", "Basic Multisig" -> R.drawable.ic_basicmultisig_generic
    "Key Shield", "Eth Shield" -> R.drawable.ic_keyshield_generic
    else -> R.drawable.ic_singlekey_generic
  }
}
