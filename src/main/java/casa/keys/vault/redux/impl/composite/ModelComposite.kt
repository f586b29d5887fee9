/*
 * Resolves ids held in a CasaReduxState into the related wallet accounts, wallet groups, device
 * groups, account collections and coins. Most lookups read the top-level lists first and then fall
 * back to copies nested inside wallet groups, so either copy may be returned. Strict functions
 * throw IllegalStateException when a link is missing, and their safe counterparts catch it, log
 * the message and return null. The coin for a device group comes from its label together with the
 * state's testNetSelected flag, and several lookups match a wallet group by comparing coinType
 * with coin.shortCode.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.SafeStore
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.util.logger

// First active account of the matching wallet group, in order of creation
fun CasaReduxState.latestActiveWalletAccount(deviceGroupId: String, coin: Coin): WalletAccount? =
  walletGroups?.firstOrNull {
    it.deviceGroupId == deviceGroupId && it.coinType == coin.shortCode
  }?.id?.let { walletGroupId ->
    walletAccounts?.sortedBy { it.createdAt }?.firstOrNull {
      it.active && it.walletGroupId == walletGroupId
    }
  }

/**
 * Follows account to wallet group to device group, throwing when the account or the group's device
 * group id cannot be found; the collection id stays null when the account sits in no collection.
 */
fun CasaReduxState.walletAccountOneToManyIds(walletAccountId: String): WalletAccountOneToManyIds {
  walletAccountFromId(walletAccountId)?.walletGroupId?.let { walletGroupOne2 ->
    walletGroups?.firstOrNull { it.id == walletGroupOne2 }?.deviceGroupId?.let { deviceGroupOne2 ->
      return WalletAccountOneToManyIds(
        walletAccountId = walletAccountId,
        walletGroupId = walletGroupOne2,
        deviceGroupId = deviceGroupOne2,
        walletAccountCollectionId = walletAccountCollectionFromWalletAccount(walletAccountId)?.id
      )
    } ?: throw IllegalStateException("could not get devicegroup for $walletGroupOne2")
  } ?: throw IllegalStateException("could not get walletaccount for $walletAccountId")
}

fun CasaReduxState.safeWalletAccountOneToManyIds(walletAccountId: String): WalletAccountOneToManyIds? {
  // Catches any Exception, not only IllegalStateException, so every failure of the strict lookup
  // becomes a logged null.
  return try {
    this.walletAccountOneToManyIds(walletAccountId)
  } catch (ise: Exception) {
    logger.error(ise.message)
    null
  }
}

internal fun CasaReduxState.walletAccountOneToMany(walletAccountId: String): WalletAccountOneToMany {
  // If the account exists but has a null walletGroupId, the inner let yields null and the outer
  // elvis throws with the account-missing message.
  walletAccountFromId(walletAccountId)?.let { walletAccount ->
    walletAccount.walletGroupId?.let { walletGroupOne2 ->
      val walletGroup = walletGroupFromId(walletGroupOne2)
        ?: throw IllegalStateException("could not get walletGroup from $walletGroupOne2")
      // The top-level device group wins; the copy nested in the wallet group is used only when
      // deviceGroups has no match.
      val deviceGroup = deviceGroupFromId(walletGroup.deviceGroupId) ?: walletGroup.deviceGroup
        ?: throw IllegalStateException("could not get deviceGroup from ${walletGroup.deviceGroupId}")
      // Finds the collection through the account and then reads it again by id; both steps search
      // walletGroups, so the result is null when the account is in no collection.
      val walletAccountCollection =
        walletAccountCollectionFromWalletAccount(walletAccountId)?.id?.let { id -> walletAccountCollectionFromId(id) }
      return WalletAccountOneToMany(
        walletAccount,
        walletGroup,
        deviceGroup,
        walletAccountCollection
      )
    }
  } ?: throw IllegalStateException("could not get walletaccount for $walletAccountId")
}

internal fun CasaReduxState.safeWalletAccountOneToMany(walletAccountId: String): WalletAccountOneToMany? {
  return try {
    this.walletAccountOneToMany(walletAccountId)
  } catch (ise: Exception) {
    logger.error(ise.message)
    null
  }
}

/**
 * Throws when the group is missing or has no deviceGroupId, when its coinType matches no Coin, or
 * when no active account is found for that device group and coin.
 */
internal fun CasaReduxState.walletGroupOneToManyIds(walletGroupId: String): WalletAccountOneToManyIds {
  walletGroups?.firstOrNull { it.id == walletGroupId }?.let { walletGroup ->
    walletGroup.deviceGroupId?.let { deviceGroupOne2 ->
      val coin = Coin.fromShortCode(walletGroup.coinType)
      coin?.let { latestActiveWalletAccount(deviceGroupOne2, it) }?.let { walletAccount ->
        return WalletAccountOneToManyIds(
          walletAccount.id,
          walletGroupId,
          deviceGroupOne2,
          walletAccountCollectionFromWalletAccount(walletAccount.id)?.id
        )
      } ?: throw IllegalStateException("could not get walletaccount for $deviceGroupOne2, $coin")
    }
  } ?: throw IllegalStateException("could not get devicegroup for $walletGroupId")
}

/**
 * Returns the first device with this id in the map's iteration order of the device lists, or null.
 */
fun CasaReduxState.deviceFromId(deviceId: String): DeviceGroup.Device? {
  deviceGroupDevices?.values?.forEach { devices ->
    val device = devices.firstOrNull { it.id == deviceId }
    if (device != null) {
      return device
    }
  }
  return null
}

fun CasaReduxState.deviceGroupForDeviceId(deviceId: String): Pair<DeviceGroup.Device, DeviceGroup>? {
  deviceGroups?.firstOrNull {
    it.devices.map { device -> device.id }.contains(deviceId)
  }?.let {
    // The first() call cannot throw here because the group was chosen for containing this device
    // id.
    return Pair(
      first = it.devices.first { device -> device.id == deviceId },
      second = it
    )
  }

  return null
}

/**
 * Searches the top-level walletAccounts, then each wallet group's own accounts and its
 * collections; the first match wins.
 */
fun CasaReduxState.walletAccountFromId(walletAccountId: String): WalletAccount? {
  walletAccounts?.firstOrNull { walletAccount ->
    walletAccount.id == walletAccountId
  }?.let {
    return it
  }
  // Fall back to the accounts nested inside the wallet groups
  walletGroups?.forEach { walletGroup ->
    walletGroup.walletAccounts.firstOrNull { it.id == walletAccountId }?.let { return it }
    walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
      walletAccountCollection.walletAccounts.firstOrNull { walletAccount ->
        walletAccount.id == walletAccountId
      }?.let {
        return it
      }
    }
  }
  return null
}

fun CasaReduxState.walletGroupFromId(walletGroupId: String): WalletGroup? =
  walletGroups?.firstOrNull { it.id == walletGroupId }

/**
 * Top-level deviceGroups are searched before the device groups nested in wallet groups.
 */
fun CasaReduxState.deviceGroupFromId(deviceGroupId: String): DeviceGroup? {
  deviceGroups
    ?.firstOrNull { deviceGroup ->
      deviceGroup.id == deviceGroupId
    }?.let {
      return it
    }

  return walletGroups?.firstOrNull {
    it.deviceGroup?.id == deviceGroupId
  }?.deviceGroup
}

/**
 * An unknown device group gives mainnet Bitcoin even when testNetSelected is true.
 */
fun CasaReduxState.coinForDeviceGroupId(deviceGroupId: String): Coin {
  return deviceGroupFromId(deviceGroupId)?.let { deviceGroup ->
    deviceGroup.getCoin(testNetSelected)
  } ?: Bitcoin
}

/**
 * The wallet group comes from the device group's nested list, while the accounts come from the
 * top-level walletAccounts; an unknown device group throws IllegalArgumentException and a missing
 * coin group throws IllegalStateException.
 */
fun CasaReduxState.activeWalletAccountsForDeviceGroups(deviceGroupId: String): List<WalletAccount> {
  return deviceGroupFromId(deviceGroupId)?.let { deviceGroup ->
    val coin = deviceGroup.getCoin(testNetSelected)
    val walletGroup = deviceGroup.walletGroups.firstOrNull {
      it.coinType == coin.shortCode
    } ?: throw IllegalStateException("could not get wallet group for coin $coin")

    // A null walletAccounts list gives an empty result rather than an exception.
    walletAccounts?.filter {
      it.active && it.walletGroupId == walletGroup.id
    } ?: emptyList()
  } ?: throw IllegalArgumentException("could not get device group for $deviceGroupId")
}

/**
 * Falls back to Bitcoin when the account or group is missing, or when fromShortCode returns null
 * for the group's coinType.
 */
fun CasaReduxState.coinForWalletAccountId(walletAccountId: String): Coin {
  return walletAccountFromId(walletAccountId)?.let { walletAccount ->
    walletGroupFromId(walletAccount.walletGroupId)?.let { walletGroup ->
      Coin.fromShortCode(walletGroup.coinType)
    }
  } ?: Bitcoin
}

/**
 * Only searches the collections of the account's own wallet group; any failed link or no
 * containing collection gives null.
 */
fun CasaReduxState.walletAccountCollectionFromWalletAccount(walletAccountId: String): WalletAccountCollection? {
  walletAccountFromId(walletAccountId)?.walletGroupId?.let { walletGroupOne2 ->
    walletGroupFromId(walletGroupOne2)?.walletAccountCollections?.forEach { walletAccountCollection ->
      walletAccountCollection.walletAccounts.forEach { walletAccount ->
        if (walletAccount.id == walletAccountId) {
          return walletAccountCollection
        }
      }
    }
  } ?: return null
  return null
}

/**
 * Scans every wallet group's collections and returns the first with this id.
 */
fun CasaReduxState.walletAccountCollectionFromId(walletAccountCollectionId: String): WalletAccountCollection? {
  walletGroups?.forEach {  walletGroup ->
    walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
      if (walletAccountCollection.id == walletAccountCollectionId) {
        return walletAccountCollection
      }
    }
  } ?: return null
  return null
}

fun CasaReduxState.walletGroupFromCoinAndDeviceGroupId(
  deviceGroupId: String,
  coin: Coin
): WalletGroup? {
  return walletGroups?.firstOrNull {
    it.deviceGroupId == deviceGroupId && it.coinType == coin.shortCode
  }
}

fun CasaReduxState.walletGroupFromDeviceGroupIdAndState(
  deviceGroupId: String
): WalletGroup? {
  // Throws for an unknown device group but returns null when no wallet group matches the derived
  // coin.
  val coin = deviceGroupFromId(deviceGroupId)?.getCoin(testNetSelected)
    ?: throw IllegalStateException("could not get device group for id $deviceGroupId")
  return walletGroups?.firstOrNull {
    it.deviceGroupId == deviceGroupId && it.coinType == coin.shortCode
  }
}

// Picks the mainnet or testnet coin for the device group's label
fun DeviceGroup.getCoin(testNetSelected: Boolean = false): Coin =
  when (label) {
    "Basic Multisig" -> Bitcoin to TestBitcoin
    "Key Shield" -> Bitcoin to TestBitcoin
    "Eth Shield" -> Ethereum to TestEthereum
    "Eth Basic Multisig" -> Ethereum to TestEthereum
    else -> Bitcoin to TestBitcoin
  }.let {
    // For example, label "Eth Shield" with testNetSelected true gives TestEthereum, and any
    // unlisted label gives Bitcoin or TestBitcoin.
    if (testNetSelected) {
      it.second
    } else {
      it.first
    }
  }

fun DeviceGroup.walletGroupForCoin(appState: CasaReduxState, coin: Coin): WalletGroup? =
  walletGroups.firstOrNull { it.coinType == coin.shortCode }?.id?.let {
    appState.walletGroupFromId(it)
  }

val Pair<CasaReduxState, DeviceGroup>.appCoin: Coin
  get() = second.getCoin(first.testNetSelected)

fun CasaReduxState.walletGroupsForCoin(coin: Coin): List<WalletGroup> {
  // Each matching group is copied with deviceGroup replaced by the top-level device group whose id
  // matches, or null when none does.
  return mutableListOf<WalletGroup>().run {
    walletGroups?.filter {
      it.coinType == coin.shortCode
    }?.forEach { walletGroupWithoutDevice ->
      add(
        walletGroupWithoutDevice.copy(
          deviceGroup = deviceGroups?.firstOrNull { deviceGroup ->
            deviceGroup.id == walletGroupWithoutDevice.deviceGroupId
          }
        )
      )
    }
    // Sorting ascending and reversing puts the most required signatures first; null values sort
    // first and so end up last, as in 3, 2, null.
    sortedBy {
      it.deviceGroup?.requiredSignatures
    }.asReversed()
  }
}

private fun CasaReduxState.shouldAllowBitcoinBuyDepositToBasicMultisig(): Boolean =
  when {
    // Silver users never get the option and Gold users always do; any other tier, or no user,
    // depends on the rule below.
    user?.tier == User.Tier.Silver -> false
    user?.tier == User.Tier.Gold -> true
    else -> deviceGroups?.any {
      it.label == "Basic Multisig" && it.walletGroups.isNotEmpty()
    } ?: false && repository?.getBoolean("hide_basic_multisig") != true
  }

fun CasaReduxState.viableDeviceGroupsForBitcoinPurchaseDeposit(): List<DeviceGroup> =
  deviceGroups?.filter {
    // Null isRestricted is excluded, and getCoin() uses the mainnet default, so Ethereum-labelled
    // groups are dropped; the rest are sorted by required signatures, highest first.
    it.isRestricted == false &&
      (
        it.label != "Basic Multisig" ||
          shouldAllowBitcoinBuyDepositToBasicMultisig()
        ) &&
      it.getCoin() != Ethereum
  }?.sortedByDescending { it.requiredSignatures } ?: listOf()

fun CasaReduxState.deviceGroupForWalletGroupId(walletGroupId: String): DeviceGroup? {
  // Prefers the top-level device group for the wallet group's deviceGroupId, then the copy nested
  // in the wallet group.
  walletGroupFromId(walletGroupId).let { walletGroup ->
    deviceGroups?.firstOrNull { it.id == walletGroup?.deviceGroupId }?.let { deviceGroup ->
      return deviceGroup
    }
    return walletGroup?.deviceGroup
  }
}

fun CasaReduxState.deviceGroupForLabel(label: String): DeviceGroup? =
  deviceGroups?.firstOrNull { it.label == label }

fun CasaReduxState.deviceGroupMobileKeyPresentOnDevice(
  safeStore: SafeStore,
  deviceGroupId: String
): Boolean =
  deviceGroups?.firstOrNull { it.id == deviceGroupId }?.let { deviceGroup ->
    deviceGroup.devices.firstOrNull { it.locationType ==  "a" }?.let {
      // True only when the safe store holds a value under the seed phrase key for this device's
      // id; a missing group, device or id gives false.
      it.id?.let { deviceId ->
        safeStore.get(seedPhraseKey(deviceId)) != null
      }
    }
  } ?: false
