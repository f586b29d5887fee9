/*
 * Creates a phone-held key for a device group when the state shows none set up yet. reduce finds
 * the group named by the action and passes it to setUpMobileKey. setUpMobileKey generates a
 * mnemonic, derives its xpub from the group's hdPath, registers the device with vault and stores
 * the mnemonic, a random secret and an encrypted copy locally. The reducer returns
 * KeysetGroupsUpdatedAction whether or not a key was created.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Keys
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.backupDeclinedKey
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.generateRandomPasshrase
import casa.keys.vault.md5
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.composite.mobileKeyIsSetup
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.xpubMd5SeedPhraseKey
import casa.keys.vault.xpubMd5SeedPhraseKeySecret

class MobileKeyReducer(
    private val vaultApiClient: VaultApiClient,
    private val repository: Repository,
    private val safeStore: SafeStore,
    val keys: Keys
) : VaultAuthCallReducer() {

  companion object : LoggerCompanion(MobileKeyReducer::class)

  override fun reduces(action: Action, reduxState: ReduxState?): Boolean = action is SetupMobileKeyAction && super.reduces(action, reduxState)

  override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<CasaReduxState, Action> {
    return withApiToken(reduxState) {
      if(action !is SetupMobileKeyAction || reduxState !is CasaReduxState) {
        Reducer.throwIllegalStateException(action, reduxState)
      }
      // An id missing from deviceGroups, or null deviceGroups, throws instead of creating a key;
      // an already set up group is only logged.
      if(!mobileKeyIsSetup(reduxState, action.deviceGroupId)) {
        val deviceGroup = reduxState.deviceGroups?.run {
          firstOrNull {
            it.id == action.deviceGroupId
          }
        } ?: Reducer.throwIllegalStateException(action, reduxState)
        setUpMobileKey(reduxState, deviceGroup)
      } else {
        logger.warn("mobile key was already setup for ${action.deviceGroupId}")
      }
      reduxState to KeysetGroupsUpdatedAction()
    }
  }

  internal suspend fun setUpMobileKey(reduxState: CasaReduxState, deviceGroup: DeviceGroup) {
    // Picks an extra safe-store slot by which of the state's three group ids matches; the first
    // match in this order wins, and any other group gets none.
    val walletKey = when (deviceGroup.id) {
      reduxState.keyShieldDeviceGroupId -> "seed_phrase"
      reduxState.basicMultiSigDeviceGroupId -> "basic_multisig_seed_phrase"
      reduxState.phoneDeviceGroupId -> "mobile_wallet_seed_phrase"
      else -> null
    }

    val mnemonic = keys.generateKeys().joinToString(" ")

    val xPub = keys.getXPub(mnemonic, deviceGroup.hdPath)
    val seedSecret = generateRandomPasshrase()

    // The mnemonic and secret are saved under a key built from the last 10 characters of the
    // xpub's md5 before vault is called, so they are stored even if the request below throws.
    val xpubMd5 = xPub.md5().takeLast(10)
    safeStore.save(xpubMd5SeedPhraseKey(xpubMd5), mnemonic)
    safeStore.save(xpubMd5SeedPhraseKeySecret(xpubMd5), seedSecret)

    val device = vaultApiClient.postMobileDevice(deviceGroup, xPub, seedSecret).first
    // The mnemonic is encrypted with the vault-assigned device id and the secret, and the result
    // goes to the repository rather than the safe store.
    val md5 = Cryptographer.encrypt(
        mnemonic,
        device.id!!, seedSecret
    )
    walletKey?.run { safeStore.save(this, mnemonic) }
    safeStore.save(seedPhraseKey(device.id), mnemonic)
    repository.save(
        encryptedSeedPhraseKey(device.id),
        md5
    )
    // Each new device starts with its backup-declined flag set to true.
    repository.save(
        backupDeclinedKey(device.id),
        true
    )
  }
}
