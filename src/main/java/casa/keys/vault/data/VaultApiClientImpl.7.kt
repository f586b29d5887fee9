package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

/**
 * Each call builds its URL from the scheme and host, sends the API token, and returns the parsed
 * body, if any, paired with the response.
 */
class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String
) : ApiClient(), VaultApiClient {

    override suspend fun deleteRecoveryDataReset(recoveryDataResetId: String): HttpResponse {
        // The scheme is joined to the host with nothing between them, so urlScheme must carry its
        // own separator, such as "://".
        val url = "$urlScheme$casaApiHost/api/recoveryDataResets/$recoveryDataResetId"
        val (call, body) = doCall(
            HttpMethod.Delete,
            url,
            emptyMap<String, Any>(),
            getApiToken()
        )
        call.checkResponse(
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
        // The response is checked before the body is parsed.
        call.checkResponse(
            "issue getting recovery questions",
            body
        )
        // deserialize is given the element class, and its result is cast to a list of that class.
        return JsonParser.deserialize(body, SecurityQA::class) as List<SecurityQA> to call.response.toDataResponse()
    }

    override suspend fun putRecoveryQuestion(
        recoveryQuestionId: String,
        recoveryQA: SecurityQA
    ): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/recoveryQuestions"
        // The id travels in the body, not the path, and the body is a list holding one question,
        // sent to the collection URL.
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
        call.checkResponse(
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
        call.checkResponse(
            "issue getting repeat buy orders",
            body
        )
        return JsonParser.deserialize(body, RepeatBuyOrder::class) as List<RepeatBuyOrder> to call.response.toDataResponse()
    }

    override suspend fun disableRepeatBuyOrders(repeatBuyOrderId: String): HttpResponse {
        val url = "$urlScheme$casaApiHost/api/repeatBuyOrders/$repeatBuyOrderId"
        // Only the active flag is sent, set to false.
        val body = mapOf("active" to false)
        val (call, responseBody) = doCall(
            HttpMethod.Put,
            url,
            body,
            getApiToken()
        )
        call.checkResponse(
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
        call.checkResponse(
            "issue getting user commerce info",
            body
        )
        return JsonParser.deserialize(body, UserCommerceInfo::class) as UserCommerceInfo to call.response.toDataResponse()
    }
}
