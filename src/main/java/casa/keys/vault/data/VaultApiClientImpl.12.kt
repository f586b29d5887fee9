package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.VaultAuthContextElement
import io.ktor.client.call.HttpClientCall
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlin.coroutines.coroutineContext

class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String
) : ApiClient(),
    VaultApiClient {

    override suspend fun postSignatures(txId: String, sigs: List<String>, keyId: String): Pair<SignatureAck, HttpResponse> {
        // deviceType is always reported as "android", whatever keyId is.
        val body = mapOf(
            "externalSignatures" to sigs,
            "deviceType" to "android"
        )
        // The response is checked with a message naming the transaction, signatures and key before
        // its text is deserialized.
        val (data, response) = doCall(HttpMethod.Post,
            "$urlScheme$casaApiHost/api/transactions/$txId/signatures",
            body, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue posting signature for Tx($txId), sigs = ${sigs.joinToString(",") }, keyId = $keyId", resp)
            (JsonParser.deserialize(resp, SignatureAck::class) as SignatureAck).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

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

    override suspend fun postSendTx(txId:String): Pair<CasaTx.Transaction, HttpResponse> {
        val (data, response) = doCall(HttpMethod.Post,
            "$urlScheme$casaApiHost/api/transactions/$txId/send",
            null, getApiToken()).let { (result,resp) ->
            checkResponse(result, "issue broadcasting Transaction($txId)", resp)
            (JsonParser.deserialize(resp, CasaTx.Transaction::class) as CasaTx.Transaction).let { it to result.response.toDataResponse() }
        }
        return data to response
    }

    override suspend fun postHarden(deviceGroupId: String): HttpResponse {
        val (_, response) = doCall(HttpMethod.Put,
            "$urlScheme$casaApiHost/api/deviceGroups/$deviceGroupId/harden",
            null, getApiToken()).let { (result,resp) ->
            checkResponse(result,"issue hardening device group ($deviceGroupId)", resp)
            // The harden call has no result body to parse, so only the response is returned.
            null to result.response.toDataResponse()
        }
        return response
    }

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
     * Returns the call together with its body text, which the callers parse.
     */
    private suspend fun doCall(httpMethod: HttpMethod, urlString: String, body: Any?, apiKey: String?, headers: Map<String, String>? = null): Pair<HttpClientCall, String> {
        val requestBody = when  {
            // A POST with no body still sends "{}" as JSON; a GET or PUT with no body sends no
            // content at all.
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

        // A null key sends no Authorization header; a non-null key replaces any Authorization
        // header the caller passed in.
        if (apiKey != null) {
            mutableHeaders["Authorization"] = "Bearer $apiKey"
        }
        return doCallInner(httpMethod, urlString, requestBody, mutableHeaders)
    }

    private suspend fun getApiToken(): String {
        // The token must be placed in the coroutine context by the caller; without it this throws
        // before any request is made, since it is evaluated as a doCall argument.
        return coroutineContext[VaultAuthContextElement.Key]?.apiToken
            ?: throw IllegalStateException("could not get apiToken from coroutineContext")
    }
}
