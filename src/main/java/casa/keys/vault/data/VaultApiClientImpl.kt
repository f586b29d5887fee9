/*
 * Implements the vault REST client. Each method builds its URL by joining urlScheme, casaApiHost
 * and a path. Most methods then send the request through the private doCall helper and hand the
 * call, an error message and the raw body to checkResponse. After that they parse the body with
 * JsonParser and pair the result with either the bare status code or the toDataResponse() value.
 * doCall turns the body object into JSON text, adds a Bearer Authorization header when it is given
 * a token, and delegates to doCallInner from ApiClient. Authenticated methods take their token
 * from the calling coroutine's context through getApiToken; refresh, password reset, login,
 * registration and application status send none.
 */
package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.AddressBalance
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.CasaTx.Transaction
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.DeviceGroup.Device
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.HandoffToken
import casa.keys.vault.model.InheritanceApplicationStatus
import casa.keys.vault.model.OTPCode
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.model.UserPreferences
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletBalanceSummary
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.VaultAuthContextElement
import casa.keys.vault.toolbox.toYearMonthDayString
import io.ktor.client.call.HttpClientCall
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import kotlin.coroutines.coroutineContext
import kotlin.io.readBytes
import okhttp3.Interceptor
import org.joda.time.DateTime
import org.spongycastle.util.encoders.Base64

/**
 * Vault API client: suspending requests that fetch refresh tokens, wallet accounts,
 * coins and wallet groups from the vault API.
 */
internal class VaultApiClientImpl(
    private val casaApiHost: String,
    casaCertPairs: List<Pair<String, String>>,
    userAgentVersion: String,
    gitHash: String,
    debugOutputDir: File? = null,
    private val urlScheme: String,
    networkInterceptor: Interceptor
) : ApiClient(userAgentVersion, gitHash, casaCertPairs, debugOutputDir, networkInterceptor), VaultApiClient {
    /**
     * The scheme is logged once, at construction. Every URL in this class is urlScheme +
     * casaApiHost + path with no separator added. So urlScheme has to include its own "://", and
     * casaApiHost must not end with a slash, because every path already starts with one.
     */
    init {
        logger.info("urlScheme:$urlScheme")
    }

    /**
     * Exchanges a refresh token for new AuthTokens. The refresh token travels in the JSON body,
     * and apiKey is null, so doCall adds no Authorization header. The method returns the parsed
     * tokens together with the bare integer HTTP status.
     */
    override suspend fun refreshAuthCreds(apiRefreshToken: String): Pair<AuthTokens, Int> {
        val url = "$urlScheme$casaApiHost/auth/local/refresh"
        val postBody = mapOf("refreshToken" to apiRefreshToken)

        val (call, responseBody) = doCall(
            HttpMethod.Post,
            url,
            body = postBody,
            apiKey = null
        )
        // checkResponse runs before JsonParser, so the body is only deserialized once that check
        // has returned; the same check-then-parse order is used throughout the class.
        checkResponse(call, "issue getting refresh token", responseBody)

        val authTokens = JsonParser.deserialize(responseBody, AuthTokens::class) as AuthTokens
        return Pair(authTokens, call.response.status.value)
    }

    /**
     * The userId is placed directly into the path. The POST has a null body object, so doCall
     * sends the literal "{}" as JSON content.
     */
    override suspend fun postResendEmailVerification(userId: String): Int {
        val url = "$urlScheme$casaApiHost/api/users/$userId/sendVerifyEmail"

        val (call, responseBody) = doCall(
            HttpMethod.Post,
            url,
            body = null,
            apiKey = getApiToken()
        )
        checkResponse(call, "issue resending verification email", responseBody)
        return call.response.status.value
    }

    override suspend fun getWalletAccount(walletAccountId: String): Pair<WalletAccount, Int> {
        // checkForNewAddress=1 is a fixed query flag that is sent on every single-account fetch.
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId?checkForNewAddress=1"
        val (call, responseBody) = doCall(
            HttpMethod.Get,
            url,
            body = null,
            apiKey = getApiToken()
        )
        checkResponse(call, "issue getting walletAccountId: $walletAccountId", responseBody)

        val walletAccount = JsonParser.deserialize(responseBody, WalletAccount::class) as WalletAccount
        return Pair(walletAccount, call.response.status.value)
    }

    /**
     * Unlike getWalletAccount, this returns the HttpResponse built by toDataResponse() instead of
     * the bare Int status. The interface signature decides which form each method returns.
     */
    override suspend fun getWalletAccountCoins(walletAccountId: String): Pair<CoinsResponse, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/coins"
        val (call, responseBody) = doCall(
            HttpMethod.Get,
            url,
            body = null,
            apiKey = getApiToken()
        )
        checkResponse(call, "issue getting coins for walletAccountId: $walletAccountId", responseBody)

        val coins = JsonParser.deserialize(responseBody, CoinsResponse::class) as CoinsResponse
        return Pair(coins, call.response.toDataResponse())
    }

    override suspend fun getWalletGroups(): Pair<List<WalletGroup>, Int> {
        val url = "$urlScheme$casaApiHost/api/walletGroups"
        val (call, responseBody) = doCall(
            HttpMethod.Get,
            url,
            body = null,
            apiKey = getApiToken()
        )
        checkResponse(call, "issue retrieving wallet groups", responseBody)
        // The element class WalletGroup is passed to deserialize, and the result is cast to
        // List<WalletGroup>. Generic element types are erased at runtime, so this cast is
        // unchecked, and a mismatched element type would only surface when an item is read.
        val walletGroups = JsonParser.deserialize(responseBody, WalletGroup::class) as List<WalletGroup>
        return Pair(walletGroups, call.response.status.value)
    }

    override suspend fun getCosigningWalletGroups(): Pair<List<WalletGroup>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/walletGroups/cosigning"

        // This is a positional doCall: method, URL, null body, token. A null body on a GET means
        // no request content is sent.
        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue retrieving cosigning wallet groups", responseData)
        return (JsonParser.deserialize(responseData, WalletGroup::class) as List<WalletGroup>) to call.response.status.value
    }

    /**
     * Device groups use the same list pattern as wallet groups, and the same unchecked List cast
     * applies to the parsed result.
     */
    override suspend fun getDeviceGroups(): Pair<List<DeviceGroup>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/deviceGroups"

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue retrieving device groups", responseData)
        return (JsonParser.deserialize(responseData, DeviceGroup::class) as List<DeviceGroup>) to call.response.status.value
    }

    override suspend fun getWalletAccountBalance(walletAccountId: String): Pair<WalletBalance, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/balance"

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue getting balance for walletAccountId: $walletAccountId", responseData)
        return (JsonParser.deserialize(responseData, WalletBalance::class) as WalletBalance) to call.response.status.value
    }

    override suspend fun postForceIngestWalletAccount(walletAccountId: String, currentAddressOnly: Boolean): HttpResponse {
        // currentAddressOnly is interpolated as a string, so the query reads either
        // currentAddress=true or currentAddress=false.
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/ingest?currentAddress=$currentAddressOnly"
        val method = HttpMethod.Post

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue force ingesting wallet account: $walletAccountId", responseData)
        // Only the response metadata is returned. The body is used solely as the checkResponse
        // argument.
        return call.response.toDataResponse()
    }

    override suspend fun getWalletAccountAddressBalances(walletAccountId: String): Pair<List<AddressBalance>, HttpResponse> {
        logger.debug("getting wallet account address balances: $walletAccountId")
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/balanceByAddress"
        val method = HttpMethod.Get

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue force retrieving address balances for: $walletAccountId", responseData)
        return (JsonParser.deserialize(responseData, AddressBalance::class) as List<AddressBalance>) to call.response.toDataResponse()
    }

    override suspend fun getUser(): Pair<User, Int> {
        // includeBilling=true is always sent, so the returned User comes from the
        // billing-inclusive form of the endpoint.
        val url = "$urlScheme$casaApiHost/api/users/me?includeBilling=true"
        val method = HttpMethod.Get

        val (response, responseData) = doCall(method, url, null, getApiToken())
        // getUser checks the status itself instead of calling checkResponse. Any status of 300 or
        // more, such as 302 or 401, throws IllegalArgumentException with a fixed message, and the
        // body is never parsed. Statuses 200 through 299 go on to deserialization.
        if (response.response.status.value >= 300) throw IllegalArgumentException("issue getting user")
        val user: User = JsonParser.deserialize(responseData, User::class) as User
        return user to response.response.status.value
    }

    override suspend fun getPurchaseTxHistory(): Pair<List<BuyBitcoinTx>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/buyOrders"
        val token = getApiToken()
        val (call, body) = doCall(method, url, null, token)
        checkResponse(call, "issue getting checkoutUrl", body)
        return JsonParser.deserialize(body, BuyBitcoinTx::class) as List<BuyBitcoinTx> to call.response.status.value
    }

    override suspend fun getApplicationStatus(): Pair<ApplicationStatus, Int> {
        // This call passes a null apiKey and skips checkResponse. It therefore needs no auth
        // element in the coroutine context, and the body is deserialized whatever the status code
        // is.
        val (call, body) = doCall(HttpMethod.Get, "$urlScheme$casaApiHost/api/application/status", null, null)
        return JsonParser.deserialize(body, ApplicationStatus::class) as ApplicationStatus to call.response.status.value
    }

    override suspend fun deleteNotificationTokens(notificationToken: String): HttpResponse {
        // The notification token is interpolated into the query string as given. The body is an
        // empty map rather than null, so doCall serializes it through JsonParser, and the DELETE
        // carries JSON content.
        val (call, body) = doCall(
            HttpMethod.Delete,
            "$urlScheme$casaApiHost/api/notificationTokens?token=$notificationToken",
            mapOf<String, String>(),
            getApiToken(),
        )
        checkResponse(call, "issue deleting notification token: $notificationToken", body)
        return call.response.toDataResponse()
    }

    override suspend fun deleteServerSession(): HttpResponse {
        // Ends the server session by sending a DELETE to the /auth/local path, the same path
        // fetchCredentials posts to when logging in.
        val token = getApiToken()
        val (call, body) = doCall(
            HttpMethod.Delete,
            "$urlScheme$casaApiHost/auth/local",
            mapOf<String, String>(),
            token,
        )
        checkResponse(call, "issue deleting server session", body)
        return call.response.toDataResponse()
    }

    override suspend fun postResetPassword(email: String): HttpResponse {
        // This call sends no token; the email is the only body field. It can therefore run in a
        // coroutine without a VaultAuthContextElement.
        val (call, body) = doCall(
            HttpMethod.Post,
            "$urlScheme$casaApiHost/api/users/resetPassword",
            mapOf("email" to email),
            null
        )
        checkResponse(call, "issue resetting pw for $email", body)
        return call.response.toDataResponse()
    }

    override suspend fun getDeviceSecretKey(deviceId: String): Pair<String, HttpResponse> {
        // includeSecretKey=true requests the secret key field in this single-device lookup.
        val url = "$urlScheme$casaApiHost/api/devices/${deviceId}?includeSecretKey=true"
        val token = getApiToken()
        val (call, body) = doCall(HttpMethod.Get, url, null, token)
        checkResponse(call, "issue getting secretKey for Device($deviceId)", body)
        val device = JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device
        // If the returned device has no secretKey, error() throws IllegalStateException with the
        // device's string form in the message. Otherwise the key is paired with the HttpResponse.
        // For example, a parsed Device whose secretKey is null never returns from this method.
        return device.secretKey?.let { it to call.response.toDataResponse() }
            ?: error("could not get secretKey from $device")
    }

    override suspend fun getDeviceGroupDevices(deviceGroupId: String): Pair<List<DeviceGroup.Device>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/deviceGroups/$deviceGroupId/devices"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting devices for DeviceGroup($deviceGroupId)", body)
        val result: List<DeviceGroup.Device> =
            JsonParser.deserialize(body, DeviceGroup.Device::class) as List<DeviceGroup.Device>
        return result to call.response.toDataResponse()
    }

    override suspend fun putTransactionMemo(txId: String, memo: String): Pair<CasaTx.Transaction, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/transactions/$txId"
        // The PUT body is {"memo": memo}, and the server's updated Transaction is parsed and
        // returned.
        val (call, body) = doCall(HttpMethod.Put, url, mapOf("memo" to memo), getApiToken())
        checkResponse(call, "issue posting memo to $txId, memo: $memo", body)
        val result: CasaTx.Transaction =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as CasaTx.Transaction
        return result to call.response.toDataResponse()
    }

    override suspend fun getWalletAccountTransactions(
        walletAccountId: String
    ): Pair<List<CasaTx.Transaction>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/transactions"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting txs for WalletAccount($walletAccountId)", body)
        val result: List<CasaTx.Transaction> =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as List<CasaTx.Transaction>
        return result to call.response.toDataResponse()
    }

    override suspend fun postCreateWalletAccountTransaction(
        walletAccountId: String,
        amount: BigInteger,
        toAddress: String,
        fromAddresses: Set<String>?,
        manualFeeRate: BigInteger?,
        memo: String?
    ): Pair<CasaTx.Transaction, HttpResponse> {
        logger.debug("creating transaction: $amount->$toAddress from $walletAccountId")
        // Optional fields are only sent when they are set.
        val bodyMap: MutableMap<String, Any> = mutableMapOf("total" to amount, "toAddress" to toAddress)
        // isNullOrEmpty treats both a null set and an empty set as absent, so both leave
        // fromAddresses out of the body. Example: amount=50000, toAddress="x",
        // fromAddresses=emptySet(), memo="" and manualFeeRate=null give the body {total: 50000,
        // toAddress: "x", memo: ""}. The memo is kept because an empty string is still non-null.
        if (!fromAddresses.isNullOrEmpty())
            bodyMap["fromAddresses"] = fromAddresses
        if (memo != null)
            bodyMap["memo"] = memo
        if (manualFeeRate != null)
            bodyMap["manualFeeRate"] = manualFeeRate

        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/transactions"
        // This is the same path that getWalletAccountTransactions reads with GET; a POST here
        // creates a transaction, and the created record is returned.
        val (call, body) = doCall(HttpMethod.Post, url, bodyMap, getApiToken())
        checkResponse(call, "issue creating tx for WalletAccount($walletAccountId)", body)
        val result: CasaTx.Transaction =
            JsonParser.deserialize(body, CasaTx.Transaction::class) as CasaTx.Transaction
        return result to call.response.toDataResponse()
    }

    /**
     * Reads all recovery health checks as a list. postRecoveryHealthCheck posts to this same path
     * and gets back a single record.
     */
    override suspend fun getRecoveryHealthChecks(): Pair<List<RecoveryHealthCheck>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/recoveryHealthChecks"
        val (call, body) = doCall(HttpMethod.Get, url, null, getApiToken())
        checkResponse(call, "issue getting recovery health checks", body)
        val result: List<RecoveryHealthCheck> =
            JsonParser.deserialize(body, RecoveryHealthCheck::class) as List<RecoveryHealthCheck>
        return result to call.response.toDataResponse()
    }

    override suspend fun postRecoveryHealthCheck(qas: List<SecurityQA>): Pair<RecoveryHealthCheck, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/recoveryHealthChecks"
        // The answers go under recoveryData next to a fixed type of QUESTIONS. doCall serializes
        // the whole SecurityQA list inside this map.
        val params = mapOf(
                "type" to "QUESTIONS",
                "recoveryData" to qas)
        val (resp, bodyStr) = doCall(HttpMethod.Post, url, params, getApiToken())
        checkResponse(resp, "issue sending recovery health checks", bodyStr)
        val response = JsonParser.deserialize(bodyStr, RecoveryHealthCheck::class) as RecoveryHealthCheck
        return response to resp.response.toDataResponse()
    }

    override suspend fun deleteTransaction(transactionId: String): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/transactions/$transactionId"
        // The DELETE body is an empty map rather than null, so it is serialized as JSON content
        // instead of being omitted.
        val (resp, bodyStr) = doCall(HttpMethod.Delete,
                url,
                emptyMap<String, Any?>(),
                getApiToken())
        checkResponse(resp, "issue deleting Transaction($transactionId)", bodyStr)
        return resp.response.toDataResponse()
    }

    override suspend fun postCreateSubaccount(walletGroupId: String, label: String): Pair<WalletAccountCollection, HttpResponse> {
        // Creates a WalletAccountCollection in the given wallet group with only a label. The
        // server's created record is parsed from the reply.
        val url = "$urlScheme$casaApiHost/api/walletGroups/$walletGroupId/walletAccountCollections"
        val params = mapOf("label" to label)
        val (resp, bodyStr) = doCall(HttpMethod.Post,
                url,
                params,
                getApiToken())
        checkResponse(resp, "issue creating subaccount with label:$label for WalletGroup($walletGroupId)", bodyStr)
        val response = JsonParser.deserialize(bodyStr, WalletAccountCollection::class) as WalletAccountCollection
        return response to resp.response.toDataResponse()
    }

    override suspend fun getWalletGroupBalanceSummary(walletGroupId: String): Pair<WalletBalanceSummary, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletGroups/$walletGroupId/balanceSummary"
        val (resp, bodyStr) = doCall(HttpMethod.Get,
                url,
                null,
                getApiToken())

        checkResponse(resp,  "issue getting WalletGroupBalanceSummary($walletGroupId)", bodyStr)
        val response = JsonParser.deserialize(bodyStr, WalletBalanceSummary::class) as WalletBalanceSummary
        return response to resp.response.toDataResponse()
    }

    override suspend fun updateWalletAccountCollection(walletAccountCollectionId: String,
                                                       label: String?,
                                                       active: Boolean?): Pair<WalletAccountCollection, HttpResponse> {

        val url = "$urlScheme$casaApiHost/api/walletAccountCollections/$walletAccountCollectionId"
        // Only the fields that were given are sent
        val params = mutableMapOf<String, Any?>()
        // Inside the block, label and it are the same non-null value. Example: label=null with
        // active=false gives {active: false}. If both are null the map is empty, but it is still
        // non-null, so doCall serializes it as a JSON body.
        label?.let {
            params["label"] = label
        }
        active?.let {
            params["active"] = it
        }
        val (resp, bodyStr) = doCall(HttpMethod.Put,
                url,
                params.toMap(),
                getApiToken())
        checkResponse(resp, "issue updating WalletAccountCollection($walletAccountCollectionId)", bodyStr)
        val respModel = JsonParser.deserialize(bodyStr, WalletAccountCollection::class) as WalletAccountCollection
        return respModel to resp.response.toDataResponse()
    }

    /**
     * Signature is the nested CasaTx.Transaction.Signature type, reached through the imported
     * Transaction alias. It is fetched by id and parsed from the body.
     */
    override suspend fun getSignature(sigId: String): Pair<Transaction.Signature, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId"
        val (httpClientCall, responseString) = doCall(HttpMethod.Get, endpoint, null, getApiToken())
        checkResponse(httpClientCall, "issue getting signature by id ($sigId)", responseString)
        val sig = JsonParser.deserialize(responseString, Transaction.Signature::class) as Transaction.Signature
        return Pair(sig, httpClientCall.response.toDataResponse())
    }

    /**
     * POSTs an empty JSON object to the device's signatures path and parses the reply as a
     * Signature record.
     */
    override suspend fun postCreateHealthCheck(deviceId: String): Pair<Transaction.Signature, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/devices/$deviceId/signatures"
        val (httpClient, responseString) = doCall(HttpMethod.Post, endpoint, emptyMap<String, Any>(),
            getApiToken())
        checkResponse(httpClient, "issue creating health check request for $deviceId", responseString)
        val sig = JsonParser.deserialize(responseString, Transaction.Signature::class) as Transaction.Signature
        return Pair(sig, httpClient.response.toDataResponse())
    }

    override suspend fun putSignedMsg(sigId: String, signedMsg: String): HttpResponse {
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId"
        // The one signed message is wrapped in a single-element list under externalSignatures.
        // postSignatures uses the same key to send several signatures at once.
        val body = mapOf(Pair("externalSignatures", listOf(signedMsg)))
        val (httpClientCall, responseString) = doCall(HttpMethod.Put, endpoint, body,
            getApiToken())
        checkResponse(httpClientCall, "issue posting signature for $sigId ", responseString)
        return httpClientCall.response.toDataResponse()
    }

    override suspend fun putResendHWEmail(sigId: String): HttpResponse {
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId/resend"
        // No checkResponse is made here and the body is discarded. A failed resend therefore
        // returns normally, with its status carried only in the HttpResponse.
        val (httpClientCall, _) = doCall(HttpMethod.Put, endpoint, emptyMap<String, Any>(),
            getApiToken())
        return httpClientCall.response.toDataResponse()
    }

    override suspend fun getRecoveryDataResets(): Pair<List<RecoveryDataReset>, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/recoveryDataResets"
        val (httpClientCall, responseString) = doCall(HttpMethod.Get, endpoint, null, getApiToken())
        checkResponse(httpClientCall, "issue getting recovery data resets", responseString)
        // The parsed list uses the same unchecked List cast as the other list endpoints.
        val resets = JsonParser.deserialize(responseString, RecoveryDataReset::class) as List<RecoveryDataReset>
        return Pair(resets, httpClientCall.response.toDataResponse())
    }

    override suspend fun postCreateRecoveryDataReset(deviceGroupId: String): Pair<RecoveryDataReset, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/recoveryDataResets"
        val body = mapOf(Pair("deviceGroupId", deviceGroupId))
        val (httpClientCall, responseString) = doCall(HttpMethod.Post, endpoint, body,
            getApiToken())
        checkResponse(httpClientCall, "issue creating recovery data reset", responseString)
        val reset = JsonParser.deserialize(responseString, RecoveryDataReset::class) as RecoveryDataReset
        return Pair(reset, httpClientCall.response.toDataResponse())
    }

    override suspend fun deleteRecoveryDataReset(recoveryDataResetId: String): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/recoveryDataResets/$recoveryDataResetId"
        val (call, body) = doCall(
            HttpMethod.Delete,
            url,
            emptyMap<String, Any>(),
            getApiToken()
        )
        checkResponse(
            call,
            "issue deleting recovery data reset with id $recoveryDataResetId",
            body
        )
        return call.response.toDataResponse()
    }

    override suspend fun getRecoveryQuestions(): Pair<List<SecurityQA>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/recoveryQuestions"
        val (call, body) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        checkResponse(
            call,
            "issue getting recovery questions",
            body
        )
        return JsonParser.deserialize(body, SecurityQA::class) as List<SecurityQA> to call.response.toDataResponse()
    }

    override suspend fun putRecoveryQuestion(
        recoveryQuestionId: String,
        recoveryQA: SecurityQA
    ): HttpResponse {
        // The question id goes in the body, not in the path. The body is a JSON array holding one
        // object, whose question and answer come from recoveryQA.
        val url = "$urlScheme$casaApiHost/api/recoveryQuestions"
        val questions = listOf(
            mapOf(
                "id" to recoveryQuestionId,
                "question" to recoveryQA.question,
                "answer" to recoveryQA.answer
            )
        )
        val (call, body) = doCall(
            HttpMethod.Put,
            url,
            questions,
            getApiToken()
        )
        checkResponse(
            call,
            "issue PUTing new question for $recoveryQuestionId",
            body
        )
        return call.response.toDataResponse()
    }

    override suspend fun getRepeatBuyOrders(): Pair<List<RepeatBuyOrder>, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/repeatBuyOrders"
        val (call, body) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        checkResponse(
            call,
            "issue getting repeat buy orders",
            body
        )
        return JsonParser.deserialize(body, RepeatBuyOrder::class) as List<RepeatBuyOrder> to call.response.toDataResponse()
    }

    override suspend fun disableRepeatBuyOrders(repeatBuyOrderId: String): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/repeatBuyOrders/$repeatBuyOrderId"
        // Disabling an order is a PUT of {active: false} on that order, not a DELETE.
        val body = mapOf("active" to false)
        val (call, responseBody) = doCall(
            HttpMethod.Put,
            url,
            body,
            getApiToken()
        )
        checkResponse(
            call,
            "issue de-activating BuyOrder($repeatBuyOrderId)",
            responseBody
        )
        return call.response.toDataResponse()
    }

    override suspend fun getUserCommerceInfo(): Pair<UserCommerceInfo, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/users/me/commerceInfo"
        val (call, body) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        checkResponse(
            call,
            "issue getting user commerce info",
            body
        )
        return JsonParser.deserialize(body, UserCommerceInfo::class) as UserCommerceInfo to call.response.toDataResponse()
    }

    /**
     * Reads the whole file into memory, Base64-encodes it and uploads the result as text. If the
     * path does not exist, FileInputStream throws FileNotFoundException before any request is
     * made.
     */
    override suspend fun postRecoveryPhoto(filePath: String): HttpResponse {

        val file = File(filePath)
        val inputStream = FileInputStream(file)

        // use closes the stream even if readBytes throws.
        val fileBytes = inputStream.use { it.readBytes() }

        val base64Str = Base64.toBase64String(fileBytes)

        // Base64 produces four characters for every three input bytes, with padding. A 300-byte
        // file gives 400 characters and a logged ratio of about 1.33. An empty file gives 0f/0,
        // which logs as NaN.
        logger.debug("base64str length=${base64Str.length}, fileBytes.length=${fileBytes.size}, ratio=${base64Str.length.toFloat() / fileBytes.size}")

        // The body is raw Base64 text labelled image/jpeg, so this method calls doCallInner
        // directly; doCall would wrap it as JSON. For the same reason, the Bearer Authorization
        // header is built by hand in the headers map.
        val textContent = TextContent(base64Str, ContentType("image", "jpeg"))
        val url = "${urlScheme}${casaApiHost}/api/recoveryPhotos"
        val (httpCallResponse, body) = doCallInner(
            HttpMethod.Post,
            url,
            textContent,
            mapOf(Pair("Authorization", "Bearer ${getApiToken()}"))
        )

        checkResponse(httpCallResponse, "issue uploading recovery photo: $filePath", body)

        // The local file is deleted only after checkResponse returns. An exception at any earlier
        // step leaves the file on disk.
        file.delete()

        return httpCallResponse.response.toDataResponse()
    }

    /**
     * Registers a mobile key in the device group. The key path coin type and purpose are copied
     * from the group's defaults. The device is posted as a full DeviceGroup.Device object that
     * doCall serializes: active, not backed up, with deviceType android and the given xpub and
     * secretKey.
     */
    override suspend fun postMobileDevice(deviceGroup: DeviceGroup, xpub: String, secretKey: String): Pair<DeviceGroup.Device, HttpResponse> {

        ProductionRepository.logger.debug("adding device for mobile device group: ${deviceGroup.id}")

        val url = "${urlScheme}${casaApiHost}/api/deviceGroups/${deviceGroup.id}/devices"
        val coinType = deviceGroup.defaultHardenedKeyPathCoinType
        val purpose = deviceGroup.defaultHardenedKeyPathPurpose
        val deviceGroupDevice = DeviceGroup.Device(xpub = xpub, deviceType = "android", locationType = "a", active = true, backedUp = false, secretKey = secretKey, hardenedKeyPathCoinType = coinType, hardenedKeyPathPurpose = purpose)

        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, deviceGroupDevice, getApiToken())

        checkResponse(httpCallResponse, "issue adding mobile key xpub, deviceGroup: $deviceGroup", body)

        return Pair(JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device, httpCallResponse.response.toDataResponse())
    }

    /**
     * A hardware key is posted as a plain map. It has the same active and backedUp values as
     * postMobileDevice, but no secretKey or key path fields; the caller supplies deviceType and
     * locationType.
     */
    override suspend fun postCreateHWDevice(deviceGroupId: String, deviceType: String, locationType: String, xpub: String): Pair<DeviceGroup.Device, HttpResponse> {
        val url = "${urlScheme}${casaApiHost}/api/deviceGroups/$deviceGroupId/devices"

        val deviceObj = mapOf(
            "deviceType"   to deviceType,
            "locationType" to locationType,
            "active"       to true,
            "backedUp"     to false,
            "xpub"         to xpub
        )
        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, deviceObj, getApiToken())

        checkResponse(httpCallResponse, "issue creating recovery data reset", body)

        return Pair(JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device, httpCallResponse.response.toDataResponse())
    }

    /**
     * includePsbt is interpolated into the query as true or false. The reply is parsed as the
     * whole CasaTx rather than the nested Transaction.
     */
    override suspend fun getTransactionSignatureInfo(txId: String, includePsbt: Boolean): Pair<CasaTx, HttpResponse> {

        val url = "${urlScheme}${casaApiHost}/api/transactions/${txId}/toSign?includePsbt=$includePsbt"

        val (httpCallResponse, body) = doCall(HttpMethod.Get, url, null, getApiToken())

        checkResponse(httpCallResponse, "issue getting tx data for $txId, includePsbt = $includePsbt", body)

        return Pair(JsonParser.deserialize(body, CasaTx::class) as CasaTx, httpCallResponse.response.toDataResponse())
    }

    override suspend fun postPSBT(txId: String, psbtHex: String): HttpResponse {

        val url = "${urlScheme}${casaApiHost}/api/transactions/$txId/signatures"
        // The PSBT is sent as hex text under psbt, with a fixed deviceType of android. It goes to
        // the same signatures path that postSignatures uses.
        val postData = mapOf("psbt" to psbtHex, "deviceType" to "android")

        val (httpCallResponse, body) = doCall(HttpMethod.Post, url, postData, getApiToken())

        checkResponse(httpCallResponse, "issue uploading psbt for tx=$txId", body)

        return httpCallResponse.response.toDataResponse()
    }

    override suspend fun getTransaction(txId: String): Pair<CasaTx.Transaction, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/transactions/" + txId
        val (res, txJson) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        checkResponse(res, "issue getting tx=$txId", txJson)

        val c = JsonParser.deserialize(txJson, CasaTx.Transaction::class) as CasaTx.Transaction
        return Pair(c, res.response.toDataResponse())
    }

    /**
     * Registers the push token in the POST body. deleteNotificationTokens removes a token by
     * passing it in the query string instead.
     */
    override suspend fun postCloudMessagingToken(fcmToken: String): HttpResponse {
        val url = urlScheme + casaApiHost + "/api/notificationTokens"
        val payload = mapOf("token" to fcmToken)
        val (res, txJson) = doCall(
            HttpMethod.Post,
            url,
            payload,
            getApiToken()
        )
        checkResponse(res, "issue uploading fcm token: $fcmToken", txJson)

        return res.response.toDataResponse()
    }

    /**
     * This POST has no body, so doCall sends "{}". The reply is parsed as a HandoffToken.
     */
    override suspend fun getHandoffToken(): Pair<HandoffToken, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/authTokens"
        val (res, handoffToken) = doCall(
            HttpMethod.Post,
            url,
            null,
            getApiToken()
        )
        checkResponse(res, "issue retrieving handoff token", handoffToken)

        val tokens = JsonParser.deserialize(handoffToken, HandoffToken::class) as HandoffToken
        return Pair(tokens, res.response.toDataResponse())
    }

    override suspend fun changeDeviceGroupExpectedLocationTypes(
        deviceGroupId: String,
        desiredKeySetupType: DeviceGroup.KeySetupType
    ): HttpResponse {
        val url = urlScheme + casaApiHost + "/api/deviceGroups/" + deviceGroupId + "/expectedLocationTypes"
        // expectedLocationTypes is nullable. When it is null the payload carries a null value;
        // otherwise toList() turns it into a list before serialization.
        val locationTypes = desiredKeySetupType.expectedLocationTypes
        val payload = mapOf("expectedLocationTypes" to locationTypes?.toList())
        val (res, resBody) = doCall(
            HttpMethod.Put,
            url,
            payload,
            getApiToken()
        )
        checkResponse(
            res,
            "issue changing device group ($deviceGroupId) to expected location types: $desiredKeySetupType",
            resBody
        )

        return res.response.toDataResponse()
    }

    /**
     * A 404 means no application exists, and the method returns false without running
     * checkResponse. Any other status goes through checkResponse, and the parsed status string
     * then decides the result.
     */
    override suspend fun getInheritanceApplicationStatus(userId: String): Pair<Boolean, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/admin/inheritanceApplications/status"
        val (res, resBody) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        if (res.response.status.value == 404) {
            return Pair(false, res.response.toDataResponse()) // No application found, not failed request
        } else {
            checkResponse(res, "issue retrieving inheritance application status", resBody)
            val status = JsonParser.deserialize(
                resBody,
                InheritanceApplicationStatus::class
            ) as InheritanceApplicationStatus
            // The result is true only when status is non-null, non-empty and does not contain the
            // text null. "APPROVED" gives true; "" gives false. A null status gives false through
            // the == true test. "null" gives false because contains returns true, which fails the
            // comparison with false.
            return Pair(
                (status.status?.isNotEmpty() == true && status.status?.contains("null") == false),
                res.response.toDataResponse()
            )
        }
    }

    override suspend fun getTransactionsForDates(
        startDateTime: DateTime,
        endDateTime: DateTime
    ): Pair<String, HttpResponse> {
        // Both DateTime values are reduced to day strings by toYearMonthDayString before being put
        // in the query.
        val startDate = startDateTime.toYearMonthDayString()
        val endDate   = endDateTime.toYearMonthDayString()
        val httpMethod = HttpMethod.Get
        val urlString = "$urlScheme$casaApiHost/api/transactions?startDate=$startDate&endDate=$endDate&format=COINTRACKER"
        val apiToken = getApiToken()

        // The extra Accept header asks for text/csv, and doCall adds Authorization next to it. The
        // body is returned as the raw string and is not deserialized.
        val response = doCall(httpMethod,
            urlString,
            null,
            apiToken,
            mapOf(Pair("Accept", "text/csv")))

        checkResponse(response.first,
            "issue getting transactions for dates startDate: $startDate endDate: $endDate",
            response.second)

        return Pair(response.second, response.first.response.toDataResponse())
    }

    /**
     * The whole UserPreferences object is serialized as the PUT body. The server's reply is parsed
     * back into UserPreferences and returned.
     */
    override suspend fun putUserPreferences(
        userPreferences: UserPreferences,
        userId: String
    ): Pair<UserPreferences, HttpResponse> {
        val urlString = "$urlScheme$casaApiHost/api/userPreferences"
        val httpMethod = HttpMethod.Put
        val bodyData = userPreferences

        val apiToken = getApiToken()
        val response = doCall(httpMethod,
            urlString,
            bodyData,
            apiToken)

        checkResponse(response.first, "issue updating userPreferences", response.second)
        val userData = JsonParser.deserialize(response.second, UserPreferences::class) as UserPreferences
        return Pair(userData, response.first.response.toDataResponse())
    }

    /**
     * This POST has no body, so doCall sends "{}". The reply is parsed as an OTPCode.
     */
    override suspend fun getTwoFALinkCode(): Pair<OTPCode, HttpResponse> {
        val urlString = "$urlScheme$casaApiHost/api/oneTimePasswordCodes"
        val httpMethod = HttpMethod.Post
        val apiToken = getApiToken()

        val response = doCall(httpMethod, urlString, null, apiToken)

        checkResponse(response.first,
            "issue retrieving Two FA pairing code",
            response.second)
        val otpData = JsonParser.deserialize(response.second, OTPCode::class) as OTPCode
        return Pair(otpData, response.first.response.toDataResponse())
    }

    override suspend fun putTOTPAuthCode(code: String): Pair<String, HttpResponse> {
        val urlString = "$urlScheme$casaApiHost/api/oneTimePasswordCodes"
        val httpMethod = HttpMethod.Put
        val bodyData = mapOf(Pair("isActive", true))
        val apiToken = getApiToken()

        // The code goes in a totp-auth request header, not in the JSON body, which carries only
        // isActive true. Example: code 123456 with token t sends the headers totp-auth: 123456 and
        // Authorization: Bearer t.
        val response = doCall(httpMethod, urlString, bodyData, apiToken, mapOf(Pair("totp-auth", code)))

        checkResponse(response.first, "issue confirming OTP code", response.second)
        return Pair(response.second, response.first.response.toDataResponse())
    }

    override suspend fun deleteTOTPAuthCode(code: String): Pair<String, HttpResponse> {
        val urlString = "$urlScheme$casaApiHost/api/oneTimePasswordCodes"
        val httpMethod = HttpMethod.Delete
        val apiToken = getApiToken()

        // Uses the same header scheme as putTOTPAuthCode, but this DELETE has a null body, so no
        // content is sent. The raw response text is returned unparsed.
        val response = doCall(httpMethod, urlString, null, apiToken, mapOf(Pair("totp-auth", code)))

        checkResponse(response.first, "issue confirming OTP code", response.second)
        return Pair(response.second, response.first.response.toDataResponse())
    }

    /**
     * Sets the two-factor flag with a PUT of {twoFactorEnabled: value} on the user record, then
     * parses and returns the updated User.
     */
    override suspend fun putToggle2fa(userId: String, twoFAEnabled: Boolean): Pair<User, HttpResponse>
    {
        logger.debug("updating twoFactorEnabled: $twoFAEnabled")
        val bodyData = mapOf(Pair("twoFactorEnabled", twoFAEnabled))
        val httpMethod = HttpMethod.Put
        val urlString = "$urlScheme$casaApiHost/api/users/$userId"
        val apiToken = getApiToken()

        val response = doCall(httpMethod,
            urlString,
            bodyData,
            apiToken)

        checkResponse(response.first, "issue changing HWW 2fa state", response.second)
        val user = JsonParser.deserialize(response.second, User::class) as User
        return Pair(user, response.first.response.toDataResponse())
    }

    override suspend fun putCommunicationPreferences(
        acceptedMarketingEmails: Boolean,
        userId: String,
    ): HttpResponse {
        val data: Map<String, Any> = mapOf("allowMarketingEmails" to acceptedMarketingEmails)
        val (call, raw) = doCall(
            HttpMethod.Put,
            "$urlScheme$casaApiHost/api/users/$userId/communicationPreferences",
            data,
            getApiToken()
        )
        checkResponse(call, "issue putting communication preferences", raw)
        return call.response.toDataResponse()
    }

    /**
     * Logs in with email and password and sends no token. Optional fields are added only when
     * non-null, under the names otp, deviceSignature and h-captcha-response. For example, otpCode
     * "123456" with the other two null gives {email, password, otp: "123456"}.
     */
    override suspend fun fetchCredentials(
        email: String,
        password: String,
        signedData: String?,
        otpCode: String?,
        hcaptchaToken: String?
    ): Pair<AuthTokens, HttpResponse> {
        logger.debug("sending auth info")
        val url = "$urlScheme$casaApiHost/auth/local"
        val body = mutableMapOf(
            "email" to email,
            "password" to password
        )
        otpCode?.let { body["otp"] = it }
        signedData?.let { body["deviceSignature"] = it }
        hcaptchaToken?.let { body["h-captcha-response"] = it }

        val (call, raw) = doCall(HttpMethod.Post, url, body, null)
        // A status of 300 or more does not throw here. Instead the method returns an empty
        // AuthTokens() and passes the raw body to toDataResponse. The caller has to check the
        // HttpResponse rather than the tokens to tell success from failure.
        if (call.response.status.value >= 300) {
            return AuthTokens() to call.response.toDataResponse(raw)
        }
        val credentials = JsonParser.deserialize(raw, AuthTokens::class) as AuthTokens
        return credentials to call.response.toDataResponse()
    }

    override suspend fun putDeviceCompromised(device: Device): Pair<Device, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/devices/${device.id}"
        logger.sanitizedDebug("marking device as compromised: $device")
        // The PUT body is a copy() of the device with publicKey and xpub set to null and
        // compromised set as written. copy leaves the caller's Device instance unchanged.
        val (call, raw) = doCall(
            HttpMethod.Put, url, device.copy(compromised = false, publicKey = null, xpub = null), getApiToken()
        )
        checkResponse(call, "issue putting device compromised", raw)
        return (JsonParser.deserialize(raw, Device::class) as Device) to call.response.toDataResponse()
    }

    /**
     * This DELETE has a null body, so doCall sends no content; only the Authorization header
     * identifies the account.
     */
    override suspend fun deleteAccount(): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/users/me"
        val (call, raw) = doCall(HttpMethod.Delete, url, null, getApiToken())
        checkResponse(call, "error deleting user account", raw)
        return call.response.toDataResponse()
    }

    override suspend fun postLinkWalletAccount(
        walletAccountId: String,
        postUrl: String,
        partnerId: String
    ): HttpResponse {
        // Links the wallet account to a partner. postUrl is sent under the key postURI, together
        // with partnerId.
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/walletAccountPartnerMappings"
        val body = mutableMapOf<String, String>()
        body["postURI"] = postUrl
        body["partnerId"] = partnerId
        val (call, raw) = doCall(HttpMethod.Post, url, body, getApiToken())
        checkResponse(call, "error linking wallet account", raw)
        return call.response.toDataResponse()
    }

    override suspend fun postRegister(
        name: String?,
        email: String,
        password: String,
        hcaptchaToken: String?,
    ): HttpResponse {
        // h-captcha-response is always present in the map and may hold null, while name is added
        // only when it is given. agreedToTerms is fixed to true. No token is sent, so this call
        // works before any login.
        val body = mutableMapOf<String, Any?>(
            "email" to email,
            "password" to password,
            "agreedToTerms" to true,
            "h-captcha-response" to hcaptchaToken
        )
        name?.let { body["name"] = it }
        val (call, raw) = doCall(HttpMethod.Post, "$urlScheme$casaApiHost/api/users/silver", body, null)
        checkResponse(call, "error registering account", raw)
        return call.response.toDataResponse()
    }

    override suspend fun postSignatures(txId: String, sigs: List<String>, keyId: String): Pair<SignatureAck, HttpResponse> {
        val body = mapOf(
            "externalSignatures" to sigs,
            "deviceType" to "android"
        )
        // The let destructures doCall's pair into the call and the body, runs checkResponse, and
        // then parses a SignatureAck. keyId appears only in the error message and is not part of
        // the request.
        val (data, response) = doCall(HttpMethod.Post,
            "$urlScheme$casaApiHost/api/transactions/$txId/signatures",
            body, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue posting signature for Tx($txId), sigs = ${sigs.joinToString(",") }, keyId = $keyId", resp)
            (JsonParser.deserialize(resp, SignatureAck::class) as SignatureAck).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

    /**
     * The new device group is created from groupKey alone, and the server's DeviceGroup record is
     * parsed from the reply.
     */
    override suspend fun postCreateDeviceGroup(groupKey: String): Pair<DeviceGroup, HttpResponse> {
        val body = mapOf(
            "groupKey" to groupKey,
        )
        val (data, response) = doCall(HttpMethod.Post,
            "$urlScheme$casaApiHost/api/deviceGroups",
            body, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue creating devicegroup with groupKey: $groupKey", resp)
            (JsonParser.deserialize(resp, DeviceGroup::class) as DeviceGroup).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

    /**
     * A POST with a null body, so "{}" is sent. The transaction id in the path selects what to
     * send, and the updated Transaction is returned.
     */
    override suspend fun postSendTx(txId:String): Pair<CasaTx.Transaction, HttpResponse> {
        val (data, response) = doCall(HttpMethod.Post,
            "$urlScheme$casaApiHost/api/transactions/$txId/send",
            null, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue broadcasting Transaction($txId)", resp)
            (JsonParser.deserialize(resp, CasaTx.Transaction::class) as CasaTx.Transaction).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

    /**
     * Although the name starts with post, this sends a PUT, and because the body is null doCall
     * attaches no content. The first half of the pair built inside let is null and discarded; only
     * the HttpResponse is returned.
     */
    override suspend fun postHarden(deviceGroupId: String): HttpResponse {
        val (_, response) = doCall(HttpMethod.Put,
            "$urlScheme$casaApiHost/api/deviceGroups/$deviceGroupId/harden",
            null, getApiToken()).let { (result,resp) ->
            checkResponse(result,"issue hardening device group ($deviceGroupId)", resp)
            null to result.response.toDataResponse()
        }
        return response
    }

    /**
     * Fetches the fee rate estimate for one wallet account and parses it as a FeeRate, using the
     * same destructuring let pattern.
     */
    override suspend fun getFeeRateEstimate(walletAccountId: String): Pair<FeeRate, HttpResponse> {
        val (data, response) = doCall(HttpMethod.Get,
            "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/transactions/feeRateEstimate",
            null, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue getting feeRateEstimate for $walletAccountId", resp)
            (JsonParser.deserialize(resp, FeeRate::class) as FeeRate).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

    /**
     * Builds every request except the photo upload. A null body on POST becomes the literal "{}".
     * Any non-null body, including an empty map, is serialized by JsonParser. A null body on GET,
     * PUT or DELETE sends no content. Example: a GET with a null body, headers {Accept: text/csv}
     * and key k sends no body and the headers Accept: text/csv and Authorization: Bearer k.
     */
    private suspend fun doCall(httpMethod: HttpMethod, urlString: String, body: Any?, apiKey: String?, headers: Map<String, String>? = null): Pair<HttpClientCall, String> {
        val requestBody = when  {
            body == null && httpMethod == HttpMethod.Post -> "{}"
            body != null -> JsonParser.serialize(body)
            else -> null
        }?.let {
            TextContent(
                it,
                ContentType.Application.Json
            )
        }

        // cannot update immutable map, so copy from input;
        // if no headers passed in, create new map
        val mutableHeaders = headers?.toMutableMap() ?: mutableMapOf()

        // The token header is written after the caller's headers are copied. A non-null apiKey
        // therefore replaces any Authorization entry the caller passed; with a null apiKey the
        // caller's value stays.
        if (apiKey != null) {
            mutableHeaders["Authorization"] = "Bearer $apiKey"
        }
        return doCallInner(httpMethod, urlString, requestBody, mutableHeaders)
    }

    /**
     * Reads the token from the VaultAuthContextElement in the current coroutine context. Callers
     * evaluate getApiToken as a doCall argument, so a coroutine started without that element fails
     * with IllegalStateException before any request is sent.
     */
    private suspend fun getApiToken(): String {
        return coroutineContext[VaultAuthContextElement.Key]?.apiToken
            ?: throw IllegalStateException("could not get apiToken from coroutineContext")
    }
}
