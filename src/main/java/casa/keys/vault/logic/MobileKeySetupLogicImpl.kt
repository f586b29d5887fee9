/*
 * Creates a mobile key for one device group by generating a seed phrase, deriving its root xpub
 * and registering the device through the repository. It then stores the phrase locally, saves an
 * encrypted copy through the repository and reports to the display. All of this runs as one async
 * job on the injected scope, and failures become display calls instead of thrown exceptions.
 * FactoryImpl builds one instance per device group id and shares the other dependencies.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Keys
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.backupDeclinedKey
import casa.keys.vault.encryptedSeedPhraseKey
import casa.keys.vault.generateRandomPasshrase
import casa.keys.vault.md5
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.xpubMd5SeedPhraseKey
import casa.keys.vault.xpubMd5SeedPhraseKeySecret
import casa.keys.vault.crypto.Cryptographer
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.util.appState

import java.net.UnknownHostException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MobileKeySetupLogicImpl(
    val display: MobileKeySetupLogic.Display,
    val repository: Repository,
    val safeStore: SafeStore,
    val keys: Keys,
    val appState: AppState,
    val coroutineScope: CoroutineScope,
    val deviceGroupId: String
) : MobileKeySetupLogic {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(MobileKeySetupLogicImpl::class.java)
    }

    override fun start(): Deferred<Unit> {
        // The id is compared with three group ids from the dispatcher's app state, in order, and
        // the first match picks the safe-store key; a null dispatcher leaves every branch
        // unmatched.
        val seedKey = when (deviceGroupId) {
            Dispatcher.instance?.appState?.keyShieldDeviceGroupId -> "seed_phrase"
            Dispatcher.instance?.appState?.basicMultiSigDeviceGroupId -> "basic_multisig_seed_phrase"
            Dispatcher.instance?.appState?.phoneDeviceGroupId -> "mobile_wallet_seed_phrase"
            else -> null
        }

        // An unmatched id still returns a Deferred, but that job only shows the unknown error.
        if (seedKey == null) {
            return coroutineScope.async {
                display.showUnknownError()
            }
        }

        return coroutineScope.async {
            try {
                val seedPhrase = keys.generateKeys().joinToString(" ")
                val rootXpub = keys.getXPub(seedPhrase, emptyList())

                val secret = generateRandomPasshrase()
                // Only the last 10 characters of the xpub's MD5 string name the entries saved
                // before registration.
                val last10OfRootXPubMd5 = rootXpub.md5()
                    .takeLast(10)

                // Keep seed phrase and secret under the xpub hash before the mobile device is registered
                safeStore.save(
                    xpubMd5SeedPhraseKey(last10OfRootXPubMd5),
                    seedPhrase
                )
                // The secret is kept as well because it is both sent with the registration and
                // used as the encryption password below.
                safeStore.save(
                    xpubMd5SeedPhraseKeySecret(last10OfRootXPubMd5),
                    secret
                )

                // suspendCoroutine turns the callback API into a suspending call: success resumes
                // with the device, and failure rethrows the error here so the catches below handle
                // it.
                val device = withContext(Dispatchers.IO) {
                    suspendCoroutine<DeviceGroup.Device> { continuation ->
                        repository.postMobileDevice(
                            deviceGroupId,
                            rootXpub,
                            secret,
                            { device -> continuation.resume(device) },
                            { e -> continuation.resumeWithException(e) }
                        )
                    }
                }
                // A null device id throws here and lands in the generic catch, which leaves the
                // xpub-keyed entries in the safe store.
                val encryptedSeedPhrase = Cryptographer.encrypt(seedPhrase, device.id!!, secret)

                // The phrase is filed under the group key and the device id only after
                // registration succeeds.
                safeStore.save(seedKey, seedPhrase)
                safeStore.save(seedPhraseKey(device.id), seedPhrase)
                repository.save(encryptedSeedPhraseKey(device.id), encryptedSeedPhrase)
                repository.save(backupDeclinedKey(device.id), true)

                // Keyset groups are refreshed before the display moves to success.
                Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())

                withContext(Dispatchers.Main) {
                    display.transitionToSuccess()
                }
            } catch (e: UnknownHostException) {
                logger.error(e.message, e)
                withContext(Dispatchers.Main) {
                    display.showNetworkError()
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
                withContext(Dispatchers.Main) {
                    display.showUnknownError()
                }
            }
        }
    }

    class FactoryImpl(
        val display: MobileKeySetupLogic.Display,
        val repository: Repository,
        val safeStore: SafeStore,
        val keys: Keys,
        val appState: AppState,
        val coroutineScope: CoroutineScope
    ) : MobileKeySetupLogic.Factory {
        /**
         * Each call builds a fresh instance for the given group.
         */
        override fun get(deviceGroupId: String): MobileKeySetupLogic = MobileKeySetupLogicImpl(
            display,
            repository,
            safeStore,
            keys,
            appState,
            coroutineScope,
            deviceGroupId
        )
    }
}
