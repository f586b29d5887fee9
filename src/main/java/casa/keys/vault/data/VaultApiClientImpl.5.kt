package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletBalanceSummary
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

class VaultApiClientImpl(
        private val casaApiHost: String,
        private val urlScheme: String
) : VaultApiClient, ApiClient() {

    override suspend fun postRecoveryHealthCheck(qas: List<SecurityQA>): Pair<RecoveryHealthCheck, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/recoveryHealthChecks"
        val params = mapOf(
                "type" to "QUESTIONS",
                "recoveryData" to qas)
        val (resp, bodyStr) = doCall(HttpMethod.Post, url, params, getApiToken())
        // The status is checked before the body is parsed, so an error body is never read as a
        // RecoveryHealthCheck.
        checkResponse(resp, "issue sending recovery health checks", bodyStr)
        // The cast throws ClassCastException if deserialize returns any other type.
        val response = JsonParser.deserialize(bodyStr, RecoveryHealthCheck::class) as RecoveryHealthCheck
        // The pair puts the parsed model first and the converted HTTP response second.
        return response to resp.response.toDataResponse()
    }

    override suspend fun deleteTransaction(transactionId: String): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/transactions/$transactionId"
        val (resp, bodyStr) = doCall(method = HttpMethod.Delete,
                url = url,
                params = emptyMap<String, Any?>(),
                apiToken = getApiToken())
        checkResponse(resp, "issue deleting Transaction($transactionId)", bodyStr)
        return resp.response.toDataResponse()
    }

    override suspend fun postCreateSubaccount(walletGroupId: String, label: String): Pair<WalletAccountCollection, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletGroups/$walletGroupId/walletAccountCollections"
        val params = mapOf("label" to label)
        val (resp, bodyStr) = doCall(method = HttpMethod.Post,
                url = url,
                params = params,
                apiToken = getApiToken())
        checkResponse(resp, "issue creating subaccount with label:$label for WalletGroup($walletGroupId)", bodyStr)
        val response = JsonParser.deserialize(bodyStr, WalletAccountCollection::class) as WalletAccountCollection
        return response to resp.response.toDataResponse()
    }

    override suspend fun getWalletGroupBalanceSummary(walletGroupId: String): Pair<WalletBalanceSummary, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/walletGroups/$walletGroupId/balanceSummary"
        val (resp, bodyStr) = doCall(method = HttpMethod.Get,
                url = url,
                params = null,
                apiToken = getApiToken())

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
        // A null label or active leaves its key out of the map; with both null, an empty map is
        // sent.
        label?.let {
            params["label"] = label
        }
        active?.let {
            params["active"] = it
        }
        val (resp, bodyStr) = doCall(method = HttpMethod.Put,
                url = url,
                params = params.toMap(),
                apiToken = getApiToken())
        val respModel = JsonParser.deserialize(bodyStr, WalletAccountCollection::class) as WalletAccountCollection
        return respModel to resp.response.toDataResponse()
    }
}
