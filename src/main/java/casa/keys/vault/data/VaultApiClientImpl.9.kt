package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.HandoffToken
import casa.keys.vault.model.InheritanceApplicationStatus
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String
) : ApiClient(), VaultApiClient {

    override suspend fun getTransaction(txId: String): Pair<CasaTx.Transaction, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/transactions/" + txId
        val (res, txJson) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        checkResponse(res, "issue getting tx=$txId", txJson)

        // A deserializer result of another type fails this cast with ClassCastException.
        val c = JsonParser.deserialize(txJson, CasaTx.Transaction::class) as CasaTx.Transaction
        return Pair(c, res.response.toDataResponse())
    }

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

    override suspend fun getHandoffToken(): Pair<HandoffToken, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/authTokens"
        // The token is minted by a POST with no body; only the API token authorizes it.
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
        val locationTypes = desiredKeySetupType.expectedLocationTypes
        // When the setup type has no expected location types, the payload still carries the key,
        // with a null value.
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

    override suspend fun getInheritanceApplicationStatus(userId: String): Pair<Boolean, HttpResponse> {
        val url = urlScheme + casaApiHost + "/api/admin/inheritanceApplications/status"
        val (res, resBody) = doCall(
            HttpMethod.Get,
            url,
            null,
            getApiToken()
        )
        // A 404 is checked before checkResponse, so "no application" returns false without ever
        // reaching checkResponse.
        if (res.response.status.value == 404) {
            return Pair(false, res.response.toDataResponse()) // No application found, not failed request
        } else {
            checkResponse(res, "issue retrieving inheritance application status", resBody)
            val status = JsonParser.deserialize(
                resBody,
                InheritanceApplicationStatus::class
            ) as InheritanceApplicationStatus
            // True only for a non-empty status with no "null" substring in it, so a null status,
            // "" or "null" all give false.
            return Pair(
                (status.status?.isNotEmpty() == true && status.status?.contains("null") == false),
                res.response.toDataResponse()
            )
        }
    }

}
