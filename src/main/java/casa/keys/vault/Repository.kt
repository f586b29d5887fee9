/*
 * Defines the contract the app uses to reach stored key-value data and the remote vault service,
 * along with the error types its calls report. Storage methods run synchronously and return values
 * directly. Each service call instead takes an onSuccess and an onFailure callback and returns
 * nothing useful. Many members have default bodies that return null, an empty list or nothing, so
 * an implementation only has to supply the abstract ones. A default body that takes callbacks
 * calls neither of them. Failures reach callers as Exception: RepositoryError carries a status
 * code, and NetworkError tries to parse the server's error body.
 */
package casa.keys.vault

import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.Key
import casa.keys.vault.model.Prices
import casa.keys.vault.model.RecoveryRequest
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.toolbox.JsonParser
import java.math.BigDecimal
import java.math.BigInteger

interface Repository {

    fun remove(key: String)

    fun save(key: String, str: String)

    /**
     * The default drops the value, and getBoolean also defaults to null, so a boolean only
     * round-trips through an implementation that overrides both.
     */
    fun save(key: String, bool: Boolean) { }

    /**
     * Numbers are stored as BigDecimal and read back through getNum, which returns null when
     * nothing is stored under the key.
     */
    fun save(key: String, num: BigDecimal)

    /**
     * The default of null means no token is available unless an implementation supplies one.
     */
    fun getAuthToken(): String? = null

    fun getString(key: String): String?

    fun getNum(key: String): BigDecimal?

    fun getBoolean(key: String): Boolean? = null

    /**
     * The default of null means no cached balance, so callers must be ready to fall back to a
     * fetch such as getWalletAccountBalance.
     */
    fun getWalletGroupBalanceCache(walletGroupId: String): WalletBalance? = null

    /**
     * The default returns Unit without calling onSuccess or onFailure, so a caller waiting on
     * either gets no answer unless an implementation overrides it.
     */
    fun changeDeviceGroupExpectedLocationTypes(deviceGroupId: String, desiredKeySetupType: DeviceGroup.KeySetupType, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) = Unit

    fun getWalletGroups(onSuccess: (List<WalletGroup>) -> Unit, onFailure: (Exception) -> Unit)

    /**
     * By default this delegates to getWalletGroups with the same callbacks, so it behaves exactly
     * like that call until an implementation overrides it.
     */
    fun getWalletGroupsNoCache(onSuccess: (List<WalletGroup>) -> Unit, onFailure: (Exception) -> Unit) {
        getWalletGroups(onSuccess, onFailure)
    }

    fun getWalletGroup(walletGroupId: String, onSuccess: (WalletGroup) -> Unit, onFailure: (Exception) -> Unit)

    fun getTransactions(walletAccountId: String, onSuccess: (List<CasaTx.Transaction>) -> Unit, onFailure: (Exception) -> Unit)

    fun getTransaction(txId: String, onSuccess: (CasaTx.Transaction) -> Unit, onFailure: (Exception) -> Unit)

    fun getTxToSign(txId: String, onSuccess: (CasaTx) -> Unit, onFailure: (Exception) -> Unit)

    fun getPrices(onSuccess: (Prices) -> Unit, onFailure: (Exception) -> Unit)

    fun postSendTx(txId: String, onSuccess: (CasaTx.Transaction) -> Unit, onFailure: (Exception) -> Unit)

    fun postSignatures(txId: String, sigs: List<String>, keyId: String, onSuccess: (SignatureAck) -> Unit, onFailure: (Exception) -> Unit)

    fun postSigRequest(txId: String, signingUserId: String?, onSuccess: (CasaTx.Transaction.Signature) -> Unit, onFailure: (Exception) -> Unit)

    fun deleteTx(txId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun deleteSig(sigId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun postCreateTransaction(walletAccountId: String, amount: BigInteger, toAddress: String, fromAddresses: Set<String>?, manualFeeRate: BigInteger?, memo: String?, onSuccess: (CasaTx.Transaction) -> Unit, onFailure: (Exception) -> Unit)

    fun fetchCredentials(email: String, password: String, signedData: String?, otpCode: String?, onSuccess: (AuthTokens) -> Unit, onFailure: (Exception) -> Unit)

    /**
     * Like the other empty defaults here (link and signature emails, messaging token, logout, fee
     * rate, force ingest, permission update), this body runs neither callback.
     */
    fun postRegister(name: String?, email: String, password: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun postDeviceXPub(deviceGroupId: String, xpub: String, onSuccess: (DeviceGroup.Device) -> Unit, onFailure: (Exception) -> Unit)

    fun postMobileDevice(deviceGroupId: String, xpub: String, secretKey: String, onSuccess: (DeviceGroup.Device) -> Unit, onFailure: (Exception) -> Unit)

    fun postSendLinkEmail(deviceGroupId: String, locationType: String, deviceType: String, onSuccess: (DeviceGroup.Device) -> Unit, onFailure: (Exception) -> Unit)

    fun resendHWLinkEmail(deviceId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun resendHWSigEmail(sigId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun postCloudMessagingToken(token: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun serverLogout(onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun getDeviceSignatures(deviceId: String, onSuccess: (List<CasaTx.Transaction.Signature>) -> Unit, onFailure: (Exception) -> Unit)

    fun getDeviceGroups(onSuccess: (List<DeviceGroup>) -> Unit, onFailure: (Exception) -> Unit)

    fun getCoSigningWalletGroups(onSuccess: (List<WalletGroup>) -> Unit, onFailure: (Exception) -> Unit)

    fun getCurrentDeviceKeys(deviceGroupId: String, locationType: String, onSuccess: (List<Key>) -> Unit, onFailure: (Exception) -> Unit)

    fun getDevices(deviceGroupId: String, onSuccess: (List<DeviceGroup.Device>) -> Unit, onFailure: (Exception) -> Unit)

    fun getDevice(deviceId: String, includeSecretKey: Boolean, onSuccess: (DeviceGroup.Device) -> Unit, onFailure: (Exception) -> Unit)

    fun postSovereignRecoveryInfoRequest(userId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun putTOSAccept(userId: String, onSuccess: (User) -> Unit, onFailure: (Exception) -> Unit)

    fun putAccountLockdown(userId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun getUser(onSuccess: (User) -> Unit, onFailure: (Exception) -> Unit)

    fun getServerStatus(onSuccess: (ApplicationStatus) -> Unit, onFailure: (Exception) -> Unit)

    fun getWalletAccount(walletAccountId: String, onSuccess: (WalletAccount) -> Unit, onFailure: (Exception) -> Unit)

    fun getWalletAccountBalance(walletAccountId: String, onSuccess: (WalletBalance) -> Unit, onFailure: (Exception) -> Unit)

    fun putDeviceCompromised(device: DeviceGroup.Device, onSuccess: (DeviceGroup.Device) -> Unit, onFailure: (Exception) -> Unit)

    fun postCasaRecoveryRequest(txId: String, onSuccess: (CasaTx.Transaction.Signature) -> Unit, onFailure: (Exception) -> Unit)

    fun getFeeRate(walletAccountId: String, onSuccess: (FeeRate) -> Unit, onFailure: (Exception) -> Unit) { }

    fun postForceIngestWalletAccount(walletAccountId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit) { }

    fun putDeviceGroupDisplayLabel(deviceGroupId: String, displayLabel: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    /**
     * The default returns a new empty list, so iterating keys on an implementation that doesn't
     * override it visits nothing.
     */
    fun keyset(): List<String> = listOf()

    fun postRecoveryChallengeResponse(qas: List<SecurityQA>, sigId: String, onSuccess: (RecoveryRequest) -> Unit, onFailure: (Exception) -> Unit)

    fun getRecoveryQuestions(onSuccess: (List<SecurityQA>) -> Unit, onFailure: (Exception) -> Unit)

    fun postCreateRecoveryQuestions(questions: List<SecurityQA>, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun getSignature(sigId: String, onSuccess: (CasaTx.Transaction.Signature) -> Unit, onFailure: (Exception) -> Unit)

    fun postCreateKeyManager(deviceGroupId: String, keyManagerEmail: String, onSuccess: (DeviceGroup.Permission) -> Unit, onFailure: (Exception) -> Unit)

    fun postAssignKeyManager(deviceGroupId: String, signingUserid: String, locationType: String, canCreateTxs: Boolean?, onSuccess: (DeviceGroup.Permission) -> Unit, onFailure: (Exception) -> Unit)

    fun postKeyManagerCanSignTx(deviceGroupPermissionId: String, canCreateTxs: Boolean, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)

    fun updateDeviceGroupPermission(deviceGroupPermissionId: String, locationType: String?, onSuccess: (DeviceGroup.Permission) -> Unit, onFailure: (Exception) -> Unit) { }

    fun deleteKeyManager(deviceGroupPermissionId: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit)


    /** a failed call with its status code, for callbacks that take any repository error */
    open class RepositoryError(val code: Int, message: String? = null) : Exception(message)

    /** an authorised call dropped in offline mode, for want of an api key */
    class NoApiKeyInOfflineMode : RepositoryError(0, "offline mode == true")

    /** network error wrapper */
    data class NetworkError(val code: Int, val body: String): Exception() {

        // The companion provides the logger that the errorResponse initializer uses when parsing
        // fails.
        companion object: LoggerCompanion(NetworkError::class)

        // The parse runs once, while the error is being constructed, and its result is kept. An
        // empty body, or one that matches neither prefix, gives null. Any exception thrown while
        // parsing, including a failed cast, is caught below and also gives null.
        val errorResponse: ErrorResponse? = try {
            if (body.isNotEmpty()) {
                val trimmed = body.trim()
                when {
                    // This branch expects the JSON to sit after a `Text: "` marker and to end with
                    // a closing quote. For example, `Client request ... Text: "{"x":1}"` becomes
                    // `{"x":1}"` after substringAfter, and dropLast(1) then removes the trailing
                    // quote. If the marker is missing, substringAfter returns the whole string,
                    // and only its last character is removed.
                    trimmed.startsWith("Client request") -> {
                        val jsonString = trimmed.substringAfter("Text: \"").dropLast(1)
                        JsonParser.deserialize(jsonString, ErrorResponse::class) as ErrorResponse
                    }
                    // Only the prefix check uses the trimmed copy. The deserializer is given the
                    // original body, including any surrounding whitespace.
                    trimmed.startsWith("{") -> JsonParser.deserialize(body, ErrorResponse::class) as ErrorResponse
                    else -> null
                }
            } else { null }
        } catch (exception: Exception) {
            // The full raw body is written to the log along with the exception, and the error is
            // then left without a parsed response.
            logger.error("could not deserialize: $body", exception)
            null
        }

        // The message includes only the status code, so code 404 reads "Network Error: 404". The
        // body stays in the body and errorResponse properties.
        override val message
            get() = "Network Error: $code"
    }
}
