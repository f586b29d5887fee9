/*
 * Runs the signature screen for one transaction in one device group. refresh takes a given stub or
 * fetches one through the Dispatcher, picks a signature list builder from the group id or the
 * account's required signature count, and passes the broadcast state and display models to
 * RefreshDisplay on the main context. onSelect reacts to a tapped signature that is not yet
 * present and branches on its location type into hardware signing flows, local signing in
 * mobileSign, or a tier-based sign request. broadcastTx and deleteRecoverySig change server state
 * and then refresh the screen. Repository work runs on Dispatchers.IO inside scope, display calls
 * run on mainCoroutineContext, and the transaction field set by refresh is read later by onSelect
 * and mobileSign.
 */
package casa.keys.vault.logic

import casa.keys.vault.BitcoinFactory
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.crypto.dp
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.deviceGroupIdToSeedPhraseKey
import casa.keys.vault.getCoSigningWalletGroups
import casa.keys.vault.getDevice
import casa.keys.vault.getFeeRate
import casa.keys.vault.getTransaction
import casa.keys.vault.getWalletAccount
import casa.keys.vault.logic.TransactionSignaturesLogic.BroadcastState
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.SignEthereumTxAction
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.redux.impl.composite.safeWalletAccountOneToMany
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.reducer.EthereumSignatureReducer
import casa.keys.vault.safeLetSuspend
import casa.keys.vault.safeMessage
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.UnknownHostException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One instance serves one transaction in one device group; a null keyId makes mobileSign return
 * false at once and changes which placeholder entries basicMultisigSigList adds.
 */
class TransactionSignaturesLogicImpl(
    val display: TransactionSignaturesLogic.Display,
    val repository: Repository,
    val bitcoinFactory: BitcoinFactory,
    val safeStore: SafeStore,
    val mainCoroutineContext: CoroutineContext,
    val deviceGroupId: String,
    val txId: String,
    val coin: Coin,
    val keyPathAccount: Int,
    val keyId: String?
) : TransactionSignaturesLogic {

    companion object {

        /**
         * Decides whether the change output of casaTx may be signed: the result is false only when
         * the address derived from tx.changeAddressPath is null or differs from the last output,
         * and true in every other case.
         */
        fun verifyAndValidateChangeAddress(
            repository: Repository,
            walletAccount: WalletAccount,
            tx: CasaTx.Transaction,
            casaTx: CasaTx
        ): Boolean {
            // Ethereum and TestEthereum accounts return true before any derivation, so
            // BitcoinAddressLogicImpl is only called for other coins.
            when (Coin.fromShortCode(walletAccount.coinType)) {
                Ethereum, TestEthereum -> {
                    logger.warn("not verifying change address for ethereum transactions")
                    return true
                }
                else -> Unit
            }
            // The address is derived before the checks below, so derivation runs even when an
            // earlier branch will accept the transaction anyway.
            val derivedAddress = BitcoinAddressLogicImpl(repository).getAddress(
                walletAccount,
                walletAccount.walletGroupId,
                tx.changeAddressPath
            )
            logger.debug("derived address for ${tx.changeAddressPath}: $derivedAddress")
            var addressVerified: Boolean
            // Branch order matters: a broadcast or recovery transaction is accepted even when
            // derivation gave null, because those branches are checked before the null check.
            when {
                tx.txId != null -> {
                    logger.warn("tx is already broadcast")
                    addressVerified = true
                }
                tx.recoveryWalletAccountId != null -> {
                    logger.warn("recovery tx, ignore change addresses")
                    addressVerified = true
                }
                // Only the presence of a second output is tested here, while the match below uses
                // the last output; with outputs [payee, change] both point at the change entry,
                // and with a single output the transaction is accepted as having no change.
                casaTx.tx.outputs?.getOrNull(1) == null -> {
                    // no change address to send to
                    logger.warn("no change address to sign")
                    addressVerified = true
                }
                derivedAddress == null -> {
                    logger.warn("could not derive change address, was null")
                    addressVerified = false
                }
                // Example: derived "x" and last output address "x" give true; a last output of "y"
                // gives false and logs all outputs.
                derivedAddress == casaTx.tx.outputs.lastOrNull()?.address -> {
                    logger.info("change address validated.")
                    addressVerified = true
                }
                else -> {
                    logger.error("derived address does not match. derived=${derivedAddress}, outputs=${casaTx.tx.outputs}")
                    addressVerified = false
                }
            }
            return addressVerified
        }

        /**
         * Caches each key's device xpub in the repository under
         * BitcoinAddressLogic.keyNameXPub(deviceId), fetching the device only when nothing is
         * stored yet. A null keys list returns at once; keys without a device id and devices
         * without an xpub are skipped, so one failing key does not stop the others.
         */
        suspend fun persistDeviceXPubsFromWalletAccount(repository: Repository, account: WalletAccount) {
            val keys = account.keys ?: return
            keys.forEach {
                val deviceId = it.deviceId ?: return@forEach
                val key = BitcoinAddressLogic.keyNameXPub(deviceId)
                // An already cached value is never overwritten here, so a changed xpub for the
                // same device is not picked up by this method.
                if (repository.getString(key) == null) {
                    logger.debug("getting xpub for Device(" + deviceId + ")")
                    val xpub = repository.getDevice(deviceId, false).xpub
                        ?: run {
                            logger.error("xpub was null for Device(" + deviceId + ")")
                            return@forEach
                        }
                    logger.debug("xpub for deviceId:" + deviceId + " is null.  saving xpub")
                    repository.save(key, xpub)
                } else {
                    logger.debug("found xpub for Device($deviceId)")
                }
            }
        }

        /**
         * Shared by the companion helpers and all instances.
         */
        val logger: Logger = LoggerFactory.getLogger(TransactionSignaturesLogicImpl::class.java)
    }

    /**
     * Builds per-transaction instances from dependencies shared across screens; get only adds the
     * values that identify the transaction and key.
     */
    class FactoryImpl(
        val display: TransactionSignaturesLogic.Display,
        val repository: Repository,
        val bitcoinFactory: BitcoinFactory,
        val safeStore: SafeStore,
        val mainCoroutineContext: CoroutineContext
    ) : TransactionSignaturesLogic.Factory {
        override fun get(deviceGroupId: String, txId: String, coin: Coin, keyPathAccount: Int, keyId: String?): TransactionSignaturesLogicImpl {
            return TransactionSignaturesLogicImpl(
                display,
                repository,
                bitcoinFactory,
                safeStore,
                mainCoroutineContext,
                deviceGroupId,
                txId,
                coin,
                keyPathAccount,
                keyId
            )
        }
    }

    /**
     * SupervisorJob keeps one failed child, such as a failed signing job, from cancelling the
     * scope and the other jobs started from it.
     */
    val scope = CoroutineScope(mainCoroutineContext + SupervisorJob())

    /**
     * Last stub loaded by refresh; while it is null, the permission path of the "f" branch in
     * onSelect does nothing and mobileSign fetches the transaction itself.
     */
    var transaction: CasaTx.TxStub? = null

    /**
     * The returned Deferred completes after the display was updated or an error was shown;
     * exceptions are caught inside, so awaiting it does not throw for network or other failures.
     */
    override fun refresh(currentTxStub: CasaTx.TxStub?): Deferred<Unit> = scope.async {
        try {
            // A passed stub is used as is; otherwise UpdateTransactionAction is dispatched
            // synchronously and its txStub read, and a null result ends in the generic error
            // display through the IllegalStateException below.
            val txStub = currentTxStub
                ?: (Dispatcher.instance?.dispatchSync(
                    UpdateTransactionAction(txId)
                ) as UpdateTransactionAction).txStub

            transaction = txStub
            val tx = transaction ?: throw IllegalStateException("tx null")

            val appState = Dispatcher.instance?.appState
            val activeDeviceGroup = appState?.deviceGroupForId(deviceGroupId)
            // Permissions come from the group in app state when it is known there, else from the
            // first co-signing wallet group whose device group id matches, which needs a
            // repository call.
            val deviceGroupPermissions = activeDeviceGroup?.deviceGroupPermissions
                ?: repository.getCoSigningWalletGroups().firstOrNull { it.deviceGroup?.id == deviceGroupId }?.deviceGroup?.deviceGroupPermissions

            // Checks run top to bottom, so the basic multisig and phone group ids win over the
            // signature count; a three-signature account in the phone group still uses
            // phoneSigList. Other groups use keyShieldSigList for three required signatures,
            // basicMultisigSigList for two, and otherwise show no signatures with NotReady.
            val (broadcastState, sigs) = when {
                deviceGroupId == Dispatcher.instance?.appState?.basicMultiSigDeviceGroupId -> basicMultisigSigList(tx)

                deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId -> phoneSigList(tx)

                // just Key Shield stuff here
                deviceGroupId == Dispatcher.instance?.appState?.keyShieldDeviceGroupId
                        || tx.walletAccount?.requiredSignatures == 3 ->
                    TransactionComposite.keyShieldSigList(tx, deviceGroupPermissions, appState?.user?.id)

                tx.walletAccount?.requiredSignatures == 2 -> {
                    basicMultisigSigList(tx)
                }

                else -> {
                    BroadcastState.NotReady to emptyList<DisplayModel>()
                }
            }

            // The display update runs on the main context and is awaited, so the Deferred returned
            // by refresh completes only after the screen was updated.
            async(mainCoroutineContext) {
                RefreshDisplay(
                    this@TransactionSignaturesLogicImpl,
                    broadcastState,
                    sigs,
                    tx
                )()
            }.await()
        } catch (e: UnknownHostException) {
            // An unresolvable host is treated as a missing network and shown apart from every
            // other failure.
            logger.error(e.message, e)
            withContext(mainCoroutineContext) {
                refreshShowNoNetworkError()
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
            withContext(mainCoroutineContext) {
                refreshShowUnknownError()
            }
        }
    }

    /**
     * Only entries whose sigState is NotPresent react; the entry's location type picks the flow,
     * and any other location type is ignored.
     */
    override fun onSelect(displayModel: DisplayModel) {
        when (displayModel.sigState) {
            SigState.NotPresent -> {
                when (displayModel.locationType) {
                    "f" -> {
                        val appState = Dispatcher.instance?.appState
                        val groupForId = appState?.deviceGroupForId(deviceGroupId)
                        // A group missing from app state counts as having no assigned permissions.
                        val hasPermissions = groupForId?.hasAssignedPermissions() ?: false
                        if (hasPermissions) {
                            transaction?.let {
                                display.transitionToHWSigSelect(
                                    deviceGroupId,
                                    it
                                )
                            }
                        } else {
                            // When the group is not in app state and the account needs three
                            // signatures, permissions are looked up from the repository on IO;
                            // every other case without permissions starts the plain hardware
                            // signing flow with no permission.
                            if (groupForId == null && transaction?.walletAccount?.requiredSignatures == 3) {

                                display.showWaitingState()
                                // This block runs on Dispatchers.IO, so each outcome is shown
                                // through scope.launch on mainCoroutineContext.
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        val localWalletGroups = repository.getCoSigningWalletGroups()
                                        val walletGroup =
                                            localWalletGroups.find { it.deviceGroupId == deviceGroupId }
                                        // Permissions are narrowed to entries that have a location
                                        // type and belong to the current user, once as the list of
                                        // SignAndCreate roles and once as the first SignOnly role.
                                        val signAndCreatePerms =
                                            walletGroup?.deviceGroup?.deviceGroupPermissions?.filter {
                                                it.locationType != null && it.signingUserId == appState?.user?.id && it.roleType == DeviceGroup.Permission.Role.SignAndCreate
                                            }
                                        val signOnlyPermission =
                                            walletGroup?.deviceGroup?.deviceGroupPermissions?.find {
                                                it.locationType != null && it.signingUserId == appState?.user?.id && it.roleType == DeviceGroup.Permission.Role.SignOnly
                                            }

                                        when {
                                            // Outcomes: no matching wallet group is an error; a
                                            // user with only a SignOnly permission goes to
                                            // hardware signing with that permission; no usable
                                            // permission is an error; any SignAndCreate permission
                                            // opens the hardware signature selection. The SignOnly
                                            // branch must come before the empty check, or that
                                            // user would get the error.
                                            walletGroup == null -> {
                                                scope.launch(mainCoroutineContext) {
                                                    OnSelect4UnknownError(
                                                        this@TransactionSignaturesLogicImpl
                                                    )()
                                                }
                                            }
                                            signAndCreatePerms.isNullOrEmpty() && signOnlyPermission != null -> {
                                                scope.launch(mainCoroutineContext) {
                                                    OnSelect4TransitionHwSig(
                                                        this@TransactionSignaturesLogicImpl,
                                                        signOnlyPermission
                                                    )()
                                                }
                                            }
                                            signAndCreatePerms.isNullOrEmpty() -> {
                                                scope.launch(mainCoroutineContext) {
                                                    OnSelect4UnknownError(
                                                        this@TransactionSignaturesLogicImpl
                                                    )()
                                                }
                                            }
                                            else -> {
                                                scope.launch(mainCoroutineContext) {
                                                    OnSelect4TransitionToHwSigSelect(
                                                        this@TransactionSignaturesLogicImpl
                                                    )()
                                                }
                                            }
                                        }
                                    } catch (e: UnknownHostException) {
                                        logger.error(e.message, e)
                                        scope.launch(mainCoroutineContext) {
                                            OnSelect4NoNetworkError(
                                                this@TransactionSignaturesLogicImpl
                                            )()
                                        }
                                    } catch (e: Exception) {
                                        logger.error(e.message, e)
                                        scope.launch(mainCoroutineContext) {
                                            OnSelect4FallbackUnknownError(
                                                this@TransactionSignaturesLogicImpl
                                            )()
                                        }
                                    }
                                }
                            } else {
                                display.transitionHWSig(txId, null)
                            }
                        }
                    }
                    "a" -> {
                        val coinType = transaction?.walletAccount?.coinType

                        // Ethereum accounts are signed by dispatching SignEthereumTxAction on IO
                        // instead of calling mobileSign; a KeyNotFoundException failure shows the
                        // bad signature error, any other failure the unknown error, and the screen
                        // is refreshed afterwards.
                        if (coinType == Ethereum.shortCode || coinType == TestEthereum.shortCode) {
                            scope.launch {
                                display.showWaitingState()
                            }
                            scope.async(Dispatchers.IO) {
                                Dispatcher.instance?.dispatchSync(SignEthereumTxAction(txId))?.state.let { state ->
                                    if (state is Action.State.Finished.Failure) {
                                        if (state.e is EthereumSignatureReducer.Companion.KeyNotFoundException) {
                                            withContext(mainCoroutineContext) {
                                                display.showBadSignatureError()
                                            }
                                        } else {
                                            scope.launch {
                                                OnSelect2UnknownError(
                                                    this@TransactionSignaturesLogicImpl
                                                )()
                                            }
                                        }
                                    }
                                }
                                refresh(null).await()
                            }
                        } else {
                            // Other coins sign locally; the Deferred returned by mobileSign is not
                            // awaited here, since it shows its own results.
                            mobileSign()
                        }
                    }
                    "e" -> {
                        // The wallet account's device group label is mapped to a tier; an unknown
                        // label, a missing account or any exception falls back to
                        // deprecatedCasaLocationRequest.
                        try {
                            Dispatcher.instance?.appState?.let { appState ->
                                appState.safeWalletAccountOneToMany(transaction?.walletAccountId ?: "")?.let {
                                    // Only the third destructured component, the device group, is
                                    // used.
                                    val (_, _, deviceGroup, _) = it
                                    val casaUserTier = when (deviceGroup.label) {
                                        "Basic Multisig" -> User.Tier.Gold
                                        "Key Shield" -> User.Tier.Platinum
                                        "Eth Basic Multisig" -> User.Tier.Gold
                                        "Eth Shield" -> User.Tier.Platinum
                                        else -> {
                                            logger.error("could not handle casa sig request for $deviceGroup ")
                                            null
                                        }
                                    }
                                    casaUserTier
                                }
                            }?.let {
                                display.transitionCasaSignReq(txId, it)
                            } ?: run {
                                deprecatedCasaLocationRequest()
                            }
                        } catch (e: Exception) {
                            logger.error(e.safeMessage, e)
                            deprecatedCasaLocationRequest()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    // Falls back to the user's tier, or a tier derived from the device group label.
    private fun deprecatedCasaLocationRequest() {
        val appState = Dispatcher.instance?.appState
        val group = appState?.deviceGroupForId(deviceGroupId)
        val user = Dispatcher.instance?.appState?.user

        // The user's own tier wins when present; otherwise the group label decides, for example no
        // user with a group labelled "Key Shield" gives Diamond, and a missing group also gives
        // Diamond.
        val casaUserTier = user?.tier
            ?: when {
                group == null -> User.Tier.Diamond
                group.label == "Basic Multisig" -> User.Tier.Gold
                group.label == "Key Shield" -> User.Tier.Diamond
                else -> appState?.user?.tier ?: User.Tier.Diamond
            }
        display.transitionCasaSignReq(txId, casaUserTier)
    }

    /**
     * Signs with keys derived from a stored seed phrase and posts the signatures; the Deferred
     * yields true only after the server accepted them and refresh finished, and false after any
     * failure, with the matching error display already shown.
     */
    fun mobileSign(): Deferred<Boolean> {
        // postSignatures needs keyId, so without it the result is false at once and nothing is
        // shown.
        if (keyId == null) {
            return scope.async {
                false
            }
        }

        // The waiting state is launched on the main context without being awaited, so it may
        // appear after the IO work below has started.
        scope.launch(mainCoroutineContext) { display.showWaitingState() }
        val deviceGroup = Dispatcher.instance?.appState?.deviceGroupIdToSeedPhraseKey(deviceGroupId)
        val seedPhraseKey = deviceGroup ?: ""
        return scope.async(Dispatchers.IO) {
            try {
                val tx =
                    transaction ?: async { repository.getTransaction(txId) }.await().stub

                // Throws IllegalStateException when the wallet account has no key with location
                // type "a", which ends in the generic error display below.
                val deviceId = getMobileDeviceIdFromWalletAccount(tx.walletAccountId)
                logger.debug("deviceId for signing: $deviceId")

                val account = Dispatcher.instance?.appState?.walletAccountFromId(tx.walletAccountId)
                    ?: throw IllegalStateException("signing walletaccount did not exist")

                // Lookup order: the seed stored under the device's own key first, then the one
                // under the device group's key; if neither exists, the bad signature display is
                // shown and false returned before the signable data is requested.
                val seedPhrase = safeStore.get(seedPhraseKey(deviceId))?.also {
                    logger.info("using seed phrase from deviceId")
                } ?: safeStore.get(seedPhraseKey) ?: run {
                    logger.error("could not get seed phrase for $seedPhraseKey")
                    delay(250)
                    withContext(mainCoroutineContext) {
                        BadSignatureDisplay(this@TransactionSignaturesLogicImpl)()
                    }
                    return@async false
                }

                // Turns the repository's callback API into a suspension: the success callback
                // resumes with the CasaTx and the failure callback makes its exception rethrow
                // here, where the catches below handle it.
                val txToSign = suspendCoroutine<CasaTx> { continuation ->
                    repository.getTxToSign(
                        txId, { continuation.resume(it) },
                        { continuation.resumeWithException(it) }
                    )
                }

                // A coin without a known network stops signing with the unknown error display and
                // false.
                val network =
                    BitcoinFactory.networkFromCoinType(coin.shortCode) ?: run {
                        logger.error("could not get network from $coin")
                        delay(250)
                        withContext(mainCoroutineContext) {
                            UnknownErrorDisplay(this@TransactionSignaturesLogicImpl)()
                        }
                        return@async false
                    }

                // The derivation path uses the account's purpose and hardening flag together with
                // the keyPathAccount given to this instance.
                val bitcoin = bitcoinFactory.createFromSeed(
                    network,
                    seedPhrase,
                    dp(account.keyPathPurpose, account.keyPathPurposeIsHardened),
                    keyPathAccount
                )

                val phoneGroupId = Dispatcher.instance?.appState?.phoneDeviceGroupId

                // The phone group signs single-signature data; every other group signs multisig
                // data.
                val signatures = if (deviceGroupId == phoneGroupId) {
                    bitcoin.signSingleSigTxData(txToSign)
                } else {
                    bitcoin.signMultiSigTxData(txToSign)
                }

                logger.debug("signatures created successfully: ${signatures.joinToString("|")}")

                // Waits for the server's acknowledgement; the acknowledgement value itself is not
                // used, only whether the call succeeded or threw.
                suspendCoroutine<SignatureAck> { continuation ->
                    repository.postSignatures(
                        txId, signatures, keyId,
                        SignatureAckSuccessCallback(continuation),
                        SignatureAckFailureCallback(continuation)
                    )
                }

                logger.debug("signatures accepted by the server")
                refresh(null).await()
                true
            } catch (e: UnknownHostException) {
                logger.error(e.message, e)
                withContext(mainCoroutineContext) {
                    NoNetworkErrorDisplay(this@TransactionSignaturesLogicImpl)()
                }
                false
            } catch (e: Repository.NetworkError) {
                logger.error(e.message, e)
                // Status 400 shows the alternate bad signature display, 404 the alternate unknown
                // error, and every other code a generic network error.
                when (e.code) {
                    400 -> {
                        withContext(mainCoroutineContext) {
                            BadSignatureDisplayAlt(this@TransactionSignaturesLogicImpl)()
                        }
                    }
                    404 -> {
                        withContext(mainCoroutineContext) {
                            UnknownErrorDisplayAlt(this@TransactionSignaturesLogicImpl)()
                        }
                    }
                    else -> {
                        withContext(mainCoroutineContext) {
                            NetworkUnknownErrorDisplay(this@TransactionSignaturesLogicImpl)()
                        }
                    }
                }
                false
            } catch (e: Exception) {
                logger.error(e.message, e)
                withContext(mainCoroutineContext) {
                    UnknownErrorDisplay(this@TransactionSignaturesLogicImpl)()
                }
                false
            }
        }
    }

    /**
     * Fetches the wallet account through the callback API and returns the device id of its first
     * key with location type "a"; a missing key or device id throws IllegalStateException.
     */
    suspend fun getMobileDeviceIdFromWalletAccount(walletAccountId: String): String {
        val walletAccount = suspendCoroutine<WalletAccount> { continuation ->
            repository.getWalletAccount(
                walletAccountId,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

        return walletAccount.keys?.find { it.locationType == "a" }
            ?.deviceId
            ?: throw IllegalStateException("could not get mobile device id from $walletAccount")
    }

    /**
     * Without confirmation the current fee rate is compared to the one stored on the transaction
     * before sending; with confirmation the send is posted directly. After a successful send the
     * wallet account is updated and re-ingested.
     */
    override suspend fun broadcastTx(confirmed: Boolean) {
        if (!confirmed) {
            val tx = repository.getTransaction(txId)
            try {
                val newFeeRate = repository.getFeeRate(tx.walletAccountId).feeRate
                val oldFeeRate = tx.feeRate
                // Percent change relative to the old rate, divided at scale 3 with HALF_DOWN.
                // Example: old 10 and new 25 give 1.500, so 150.0; old 10 and new 4 give -0.600,
                // so -60.0. A zero old rate gives 0.0, which avoids dividing by zero.
                val difference =
                    if (oldFeeRate > BigInteger.ZERO)
                        BigDecimal(newFeeRate)
                            .subtract(BigDecimal(oldFeeRate))
                            .divide(BigDecimal(oldFeeRate), 3, RoundingMode.HALF_DOWN)
                            .multiply(BigDecimal.valueOf(100)).toDouble()
                    else
                        0.0

                logger.debug("newFeeRate: $newFeeRate, oldFeeRate: $oldFeeRate, percent: $difference")
                // A rise above 100 percent throws FeeHasIncreased (150.0 in the example) and a
                // drop beyond 50 percent throws FeeHasDecreased with the positive value (60.0);
                // changes from -50 to 100 percent inclusive go on to the send.
                if (difference > 100) {
                    throw FeeHasIncreased(difference)
                } else if (difference < -50) {
                    throw FeeHasDecreased(abs(difference))
                }
            } catch (e: FeeHasIncreased) {
                // The two fee exceptions are rethrown so the generic catch below does not swallow
                // them; any other failure of the fee check is only logged and the send still
                // happens.
                throw e
            } catch (e: FeeHasDecreased) {
                throw e
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
            }

            // A failure of postSendTx propagates out of broadcastTx and skips the wallet account
            // update below.
            withContext(Dispatchers.IO) {
                suspendCoroutine<CasaTx.Transaction> { continuation ->
                    repository.postSendTx(
                        txId, { continuation.resume(it) },
                        { continuation.resumeWithException(it) }
                    )
                }
            }
        } else {
            withContext(Dispatchers.IO) {
                suspendCoroutine<CasaTx.Transaction> { continuation ->
                    repository.postSendTx(
                        txId, { continuation.resume(it) },
                        { continuation.resumeWithException(it) }
                    )
                }
            }
        }

        logger.debug("tx broadcast successfully")

        val appState = Dispatcher.instance?.appState
        // The wallet account id is searched in every transaction list in app state; if the
        // transaction is not found, the method returns without updating anything.
        val walletAccountId = appState?.transactions
            ?.flatMap { it.value }?.find { it.id == txId }?.walletAccountId
            ?: return

        Dispatcher.instance?.dispatchSync(
            UpdateWalletAccountAction(walletAccountId)
        )

        // Both actions are dispatched synchronously, the wallet account update first and the
        // forced ingest after it.
        Dispatcher.instance?.dispatchSync(
            ForceIngestWalletAccountAction(
                walletAccountId,
                true
            )
        ) ?: return
    }

    /**
     * Returns whether the change output of txId passes verifyAndValidateChangeAddress, using the
     * signable data, the transaction and its wallet account; a null from safeLetSuspend gives
     * false.
     */
    override suspend fun validateTx(txId: String): Boolean {
        // supervisorScope returns only once its children finish, so the signable data is fetched
        // in full before getTransaction starts, and a failure there is rethrown by the await
        // below.
        val txAsync = supervisorScope {
            async {
                suspendCoroutine<CasaTx> { continuation ->
                    repository.getTxToSign(
                        txId, { continuation.resume(it) },
                        { continuation.resumeWithException(it) }
                    )
                }
            }
        }

        val transaction = repository.getTransaction(txId)
        val casaTx = txAsync.await()
        val walletAccount = repository.getWalletAccount(transaction.walletAccountId)

        return safeLetSuspend(
            transaction, walletAccount, casaTx
        ) { tx, account, casaTxToSign ->
            verifyAndValidateChangeAddress(repository, account, tx, casaTxToSign)
        } ?: false
    }

    /**
     * Builds a single entry for location type "a", Done when any signature's key has that location
     * type and NotPresent otherwise. A tx id gives Broadcasted, such a signature gives Ready,
     * anything else NotReady.
     */
    private fun phoneSigList(tx: CasaTx.TxStub): Pair<BroadcastState, List<DisplayModel>> {
        val sigs = arrayListOf<DisplayModel>()

        val mobileSig = tx.signatures?.find {
            it.key?.locationType == "a"
        }

        if (mobileSig != null) {
            sigs.add(
                DisplayModel(
                    sigState = SigState.Done,
                    locationType = "a"
                )
            )
        } else {
            sigs.add(
                DisplayModel(
                    sigState = SigState.NotPresent,
                    locationType = "a"
                )
            )
        }

        val broadcastState = when {
            tx.txId != null -> BroadcastState.Broadcasted
            mobileSig != null -> BroadcastState.Ready
            else -> BroadcastState.NotReady
        }

        return broadcastState to sigs
    }

    /**
     * Adds one Done entry for each of the location types "a", "f", "b" and "d" found among the
     * signatures, plus whatever casaDisplayModel returns for a signature with device type
     * "casa-recovery".
     */
    private fun basicMultisigSigList(tx: CasaTx.TxStub): Pair<BroadcastState, List<DisplayModel>> {
        val sigs = arrayListOf<DisplayModel>()

        val mobileSig = tx.signatures?.find {
            it.key?.locationType == "a"
        }

        if (mobileSig != null) {
            sigs.add(
                DisplayModel(
                    sigState = SigState.Done,
                    locationType = "a"
                )
            )
        }

        val hardwareWalletPrimarySig = tx.signatures?.find {
            it.key?.locationType == "f"
        }

        if (hardwareWalletPrimarySig != null) {
            sigs.add(
                DisplayModel(
                    sigState = SigState.Done,
                    locationType = "f"
                )
            )
        }

        val hardwareWalletBackupSig = tx.signatures?.find {
            it.key?.locationType == "b"
        }

        if (hardwareWalletBackupSig != null) {
            sigs.add(
                DisplayModel(
                    sigState = SigState.Done,
                    locationType = "b"
                )
            )
        }

        val recoverySig = tx.signatures?.find {
            it.key?.locationType == "d"
        }

        if (recoverySig != null) {
            sigs.add(
                DisplayModel(
                    sigState = SigState.Done,
                    locationType = "d"
                )
            )
        }

        val casaRecoverySig = tx.signatures?.find {
            it.deviceType == "casa-recovery"
        }
        TransactionComposite.casaDisplayModel(casaRecoverySig)?.let {
            sigs.add(it)
        }

        // two completed signatures make the transaction ready to broadcast
        val broadcastState = when {
            tx.txId != null -> BroadcastState.Broadcasted
            // Counts Done entries, so signatures with location types "a" and "b" give Ready, while
            // "a" alone stays NotReady unless the entry from casaDisplayModel is also Done.
            sigs.filter { it.sigState == SigState.Done }.size >= 2 -> BroadcastState.Ready
            else -> BroadcastState.NotReady
        }

        // When ready or broadcast, only completed entries are kept; placeholders are added below
        // only while more signatures are still needed.
        if (broadcastState == BroadcastState.Ready || broadcastState == BroadcastState.Broadcasted) {
            sigs.removeAll { it.sigState == SigState.NotPresent }
        } else {

            // With a keyId, missing "a" and "f" signatures get NotPresent placeholders; without
            // one, an "f" placeholder is added when either "b" or "d" is missing.
            if (mobileSig == null && keyId != null) {
                sigs.add(
                    DisplayModel(
                        sigState = SigState.NotPresent,
                        locationType = "a"
                    )
                )
            }

            if (keyId != null) {
                if (hardwareWalletPrimarySig == null) {
                    sigs.add(
                        DisplayModel(
                            sigState = SigState.NotPresent,
                            locationType = "f"
                        )
                    )
                }
            } else {
                if (hardwareWalletBackupSig == null || recoverySig == null) {
                    sigs.add(
                        DisplayModel(
                            sigState = SigState.NotPresent,
                            locationType = "f"
                        )
                    )
                }
            }

            // An "e" placeholder is added whenever no "casa-recovery" signature exists, so the
            // list may also hold the entry from casaDisplayModel.
            if (casaRecoverySig == null) {
                sigs.add(
                    DisplayModel(
                        sigState = SigState.NotPresent,
                        locationType = "e"
                    )
                )
            }

            // Sorts by the natural order of sigState, highest first, so entries with the same
            // state are grouped together.
            if (sigs.size > 1) {
                sigs.sortByDescending { it.sigState }
            }
        }

        return broadcastState to sigs
    }

    /**
     * Starts in scope without handing out the Deferred; failures are caught inside and reported on
     * the main context, so callers see the result only through the display.
     */
    override fun deleteRecoverySig() {
        scope.async {
            try {
                val tx =  withContext(Dispatchers.IO) {
                    repository.getTransaction(txId)
                }

                val recoverySig =
                    tx.signatures?.find { it.deviceType == "casa-recovery" }

                // A missing "casa-recovery" signature is only logged; neither a refresh nor an
                // error display follows.
                if (recoverySig == null) {
                    logger.error("could not find casa-recovery signature")
                } else {
                    withContext(Dispatchers.IO) {
                        // The deletion runs on IO and completes before refresh, so refresh reads
                        // the state after the deletion.
                        deleteRecoverySigAndAwait(recoverySig)
                    }
                    refresh(null).await()
                }
            } catch (e: UnknownHostException) {
                logger.error(e.message, e)
                withContext(mainCoroutineContext) {
                    reportNoNetworkError()
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
                withContext(mainCoroutineContext) {
                    reportUnknownError()
                }
            }
        }
    }

    /**
     * Thrown by broadcastTx when the fee rate rose by more than 100 percent; change holds that
     * percentage.
     */
    class FeeHasIncreased(val change: Double) : Exception()

    /**
     * Thrown by broadcastTx when the fee rate fell by more than 50 percent; change holds the size
     * of the drop as a positive percentage.
     */
    class FeeHasDecreased(val change: Double) : Exception()
}
