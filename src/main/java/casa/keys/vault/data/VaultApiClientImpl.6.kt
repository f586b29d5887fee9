package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx.Transaction
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

/**
 * Client for the signature, health-check and recovery-data-reset endpoints, each returning the
 * parsed body, where one is read, with the HTTP response.
 */
class VaultApiClientImpl(private val casaApiHost: String, private val urlScheme: String) : ApiClient(), VaultApiClient {

    override suspend fun getSignature(sigId: String): Pair<Transaction.Signature, HttpResponse> {
        // urlScheme and casaApiHost are joined with nothing between them, so urlScheme must
        // include its separator. sigId goes into the path as given, so it must not contain '/'.
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId"
        val (httpClientCall, responseString) = doCall(HttpMethod.Get, endpoint, data = null, apiToken = getApiToken())
        // The response is checked before its body is parsed as a signature.
        checkResponse(httpClientCall, "issue getting signature by id ($sigId)", responseString)
        val sig = JsonParser.deserialize(responseString, Transaction.Signature::class) as Transaction.Signature
        return Pair(sig, httpClientCall.response.toDataResponse())
    }

    override suspend fun postCreateHealthCheck(deviceId: String): Pair<Transaction.Signature, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/devices/$deviceId/signatures"
        val (httpClient, responseString) = doCall(HttpMethod.Post, endpoint, data = emptyMap<String, Any>(),
            apiToken = getApiToken())
        checkResponse(httpClient, "issue creating health check request for $deviceId", responseString)
        val sig = JsonParser.deserialize(responseString, Transaction.Signature::class) as Transaction.Signature
        return Pair(sig, httpClient.response.toDataResponse())
    }

    override suspend fun putSignedMsg(sigId: String, signedMsg: String): HttpResponse {
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId"
        // externalSignatures is sent as a one-element list holding the signed message.
        val body = mapOf(Pair("externalSignatures", listOf(signedMsg)))
        val (httpClientCall, responseString) = doCall(HttpMethod.Put, endpoint, data = body,
            apiToken = getApiToken())
        checkResponse(httpClientCall, "issue posting signature for $sigId ", responseString)
        return httpClientCall.response.toDataResponse()
    }

    override suspend fun putResendHWEmail(sigId: String): HttpResponse {
        val endpoint = "$urlScheme$casaApiHost/api/signatures/$sigId/resend"
        // The response body is discarded and checkResponse is not called, so the caller receives
        // only the HTTP response.
        val (httpClientCall, _) = doCall(HttpMethod.Put, endpoint, data = emptyMap<String, Any>(),
            apiToken = getApiToken())
        return httpClientCall.response.toDataResponse()
    }

    override suspend fun getRecoveryDataResets(): Pair<List<RecoveryDataReset>, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/recoveryDataResets"
        val (httpClientCall, responseString) = doCall(HttpMethod.Get, endpoint, data = null, apiToken = getApiToken())
        checkResponse(httpClientCall, "issue getting recovery data resets", responseString)
        val resets = JsonParser.deserialize(responseString, RecoveryDataReset::class) as List<RecoveryDataReset>
        return Pair(resets, httpClientCall.response.toDataResponse())
    }

    override suspend fun postCreateRecoveryDataReset(deviceGroupId: String): Pair<RecoveryDataReset, HttpResponse> {
        val endpoint = "$urlScheme$casaApiHost/api/recoveryDataResets"
        // The new reset is scoped to a single device group.
        val body = mapOf(Pair("deviceGroupId", deviceGroupId))
        val (httpClientCall, responseString) = doCall(HttpMethod.Post, endpoint, data = body,
            apiToken = getApiToken())
        checkResponse(httpClientCall, "issue creating recovery data reset", responseString)
        val reset = JsonParser.deserialize(responseString, RecoveryDataReset::class) as RecoveryDataReset
        return Pair(reset, httpClientCall.response.toDataResponse())
    }

}
