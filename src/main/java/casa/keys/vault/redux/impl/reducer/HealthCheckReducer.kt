/*
 * Runs key health checks for a device group through the vault API, and for the mobile key it also
 * signs with a seed phrase held in the local store. reduces() decides which actions are accepted,
 * and reduce() dispatches on the action type, with each branch run inside withApiToken. The mobile
 * branch either checks offline that the stored seed phrase derives the xpub recorded on the
 * device, or it creates a health check, fetches its signature request, signs the signature id with
 * an Ethereum or Bitcoin key and uploads the result. The other branches fill in signing details on
 * the action, upload a signature carried by the action, or create a health check with an optional
 * follow-up action. Every branch returns the state unchanged, so the effects are the API calls and
 * the fields written onto actions.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.BitcoinFactory
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.crypto.BitcoinJKeys
import casa.keys.vault.crypto.dp
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.isQRCodeDeviceType
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.HealthCheckInfoAction
import casa.keys.vault.redux.impl.action.HealthCheckSigUploadAction
import casa.keys.vault.redux.impl.action.MobileKeyHealthCheckAction
import casa.keys.vault.redux.impl.action.PostHealthCheckAction
import casa.keys.vault.redux.impl.action.ResendHWSigEmailWithSigIdAction
import casa.keys.vault.redux.impl.composite.EthereumComposite
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.toolbox.withApiToken

/**
 * The seed phrases are read from safeStore under seedPhraseKey(deviceId), and keys derives xpubs
 * from them for the offline check.
 */
class HealthCheckReducer(val vaultApiClient: VaultApiClient, val bitcoinFactory: BitcoinFactory,
                         val safeStore: SafeStore, val keys: BitcoinJKeys) : VaultAuthCallReducer() {
    /**
     * Only the four health-check action types on a CasaReduxState pass, and only if the base class
     * also accepts them. reduce throws for any other combination.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return (action is MobileKeyHealthCheckAction || action is HealthCheckInfoAction ||
            action is HealthCheckSigUploadAction || action is PostHealthCheckAction) &&
            reduxState is CasaReduxState && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        if (reduxState is CasaReduxState && action is MobileKeyHealthCheckAction) {
            withApiToken(reduxState) {
                // get deviceGroup (contains device with locationType == a)
                val group = reduxState.deviceGroupFromId(action.deviceGroupId)
                // get (mobile) deviceId
                val device = group?.devices?.firstOrNull {
                    // The mobile device is the first device in the group whose locationType is
                    // "a", and any other matches are ignored.
                    it.locationType == "a"
                }
                // A missing group and a group with no matching device both end here, so the code
                // below can rely on id being non-null.
                val id = device?.id ?: throw IllegalStateException("could not get mobile device id from DeviceGroup(${action.deviceGroupId}")
                // if we don't have internet -> do just on device verification
                if (!reduxState.internetConnected) {
                    // With no internet connection the branch makes no server call. The check is
                    // only that the seed phrase reproduces the xpub stored on the device.
                    logger.warn("no internet connection, just do on device verification")
                    // get key set for deviceId
                    val s = safeStore[seedPhraseKey(id)]
                        ?: throw IllegalStateException("could not get seed phrase for Device($id)")
                    // get xpub
                    val xPub = keys.getXPub(s, group!!.hdPath)
                    // compare xpub to device xpub
                    if (device?.xpub == null || device?.xpub != xPub) {
                        // A device with no recorded xpub fails too, because a null xpub never
                        // counts as a match.
                        throw IllegalStateException("xpubs did not match seed phrase xpub=$xPub, expected device xpub=${device?.xpub} ")
                    }
                    // pass back ... we are DONE!
                    Pair(reduxState, null)
                } else {
                    // connected to the internet... cool... create sig and verify
                    // create sig
                    val created = vaultApiClient.postCreateHealthCheck(id).first
                    // get sig/key
                    val signature = vaultApiClient.getSignature(created.id).first
                    // make sure the deviceId matches the id
                    val key = signature.key
                        ?: throw IllegalStateException("could not get key from $signature")
                    // Stops the local seed from signing a request whose key belongs to a different
                    // device than the one found in the group.
                    if (key.deviceId != id) {
                        throw IllegalStateException("deviceId from deviceGroup ($id) does not match deviceId from key (${key.deviceId})")
                    }
                    // get seed phrase from safe store
                    val s = safeStore[seedPhraseKey(id)]
                        ?: throw IllegalStateException("could not get seed phrase for Device($id)")
                    // look at the coinType to see if this is bitcoin or ethereum
                    val walletAccount = reduxState.walletAccountFromId(key.walletAccountId)
                        ?: throw IllegalStateException("could not get wallet account from ${key.walletAccountId}")
                    // The wallet account's coin short code picks the signer. Ethereum and
                    // TestEthereum share this branch, and every other code goes to Bitcoin
                    // signing.
                    val sig = if (Coin.fromShortCode(walletAccount.coinType) == Ethereum ||
                        Coin.fromShortCode(walletAccount.coinType) == TestEthereum) {
                        // Only the purpose level gets the hardened flag through getChildNumber,
                        // while coin type and account are passed raw and two zero levels follow.
                        // For example, purpose 44 hardened, coin 60 and account 0 give
                        // [getChildNumber(44, true), 60, 0, 0, 0].
                        val path = intArrayOf(
                            EthereumComposite.getChildNumber(key.keyPathPurpose, key.keyPathPurposeIsHardened),
                            key.keyPathCoinType,
                            key.keyPathAccount,
                            0, 0)
                        // The seed phrase is split on single spaces into its word list.
                        val privKey = EthereumComposite.privKeyFromSeed(s.split(" "), path)
                        // remove the 0x prefix since we're just submitting the hex
                        EthereumComposite.signMessage(privKey, signature.id, false).replace("0x", "")
                    } else {
                        // The network is fixed to Mainnet whatever the coinType is. Purpose and
                        // account shape the wallet, and the signing call receives coin type,
                        // purpose and account paths again.
                        val bitcoinFactoryWallet = bitcoinFactory.createFromSeed(
                            BitcoinFactory.Network.Mainnet, s,
                            dp(key.keyPathPurpose, key.keyPathPurposeIsHardened),
                            key.keyPathAccount)
                        // sign the sig id
                        bitcoinFactoryWallet.signBitcoinMessage(
                            signature.id,
                            dp(key.keyPathCoinType),
                            dp(key.keyPathPurpose, key.keyPathPurposeIsHardened),
                            dp(key.keyPathAccount))
                    }
                    // post it
                    logger.debug("posting sig: $sig")
                    // The signature is uploaded under the signature id, which is also the message
                    // that was signed.
                    vaultApiClient.putSignedMsg(signature.id, sig)

                    Pair(reduxState, null)
                }
            }
        } else if (reduxState is CasaReduxState && action is HealthCheckInfoAction) {
            // get sig info...
            // get device
            withApiToken(reduxState) {
                // This is the same lookup as the mobile branch, but the device is chosen by the
                // locationType carried on the action.
                val group = reduxState.deviceGroupFromId(action.deviceGroupId)
                val device = group?.devices?.firstOrNull {
                    it.locationType == action.locationType
                }
                val id = device?.id
                    ?: throw IllegalStateException("could not get device with locationType=${action.locationType} from DeviceGroup(${action.deviceGroupId}")
                // create sig
                val created = vaultApiClient.postCreateHealthCheck(id).first
                // get sig/key
                val signature = vaultApiClient.getSignature(created.id).first
                // make sure the deviceId matches the id
                val key = signature.key
                    ?: throw IllegalStateException("could not get key from $signature")
                if (key.deviceId != id) {
                    throw IllegalStateException("deviceId from deviceGroup ($id) does not match deviceId from key (${key.deviceId})")
                }

                // Nothing is signed here. The action is filled in for a signer elsewhere, with
                // both msgToSign and sigId set to the signature id. For example, purpose 84, coin
                // 0 and account 0 give "m/84/0/0/0/0", and the hardened flag is not written into
                // this string.
                action.msgToSign = signature.id
                action.sigId = signature.id
                // todo don't hard code 0?
                action.derivationPath = listOf(
                    "m",
                    key.keyPathPurpose,
                    key.keyPathCoinType,
                    key.keyPathAccount,
                    0,
                    0
                ).joinToString("/")

                Pair(reduxState, null)
            }
        } else if (reduxState is CasaReduxState && action is HealthCheckSigUploadAction) {
            withApiToken(reduxState) {
                // The signature string on the action is sent as-is under its sigId, without the
                // key or device checks made in the other branches.
                vaultApiClient.putSignedMsg(action.sigId, action.signatureStr)
                Pair(reduxState, null)
            }
        } else if (reduxState is CasaReduxState && action is PostHealthCheckAction) {
            withApiToken(reduxState) {
                val created = vaultApiClient.postCreateHealthCheck(action.deviceId).first
                // The created health check is stored on the action so that the caller can read it
                // after dispatch.
                action.sig = created

                // QR-code device types get a follow-up action to resend the hardware signature
                // email for the new health check id, and other types end with no follow-up.
                val followUpAction = if (action.deviceType.isQRCodeDeviceType()) {
                    ResendHWSigEmailWithSigIdAction(created.id)
                } else {
                    null
                }

                Pair(reduxState, followUpAction)
            }
        } else {
            // This is reached only when reduce is called with an action that reduces would have
            // rejected.
            Reducer.throwIllegalStateException(action, reduxState)
        }

    /**
     * The companion supplies the logger used for the offline warning and the signature debug
     * output.
     */
    companion object : LoggerCompanion(HealthCheckReducer::class)
}
