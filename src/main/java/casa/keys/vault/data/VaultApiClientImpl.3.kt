package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

/**
 * Every URL joins urlScheme and casaApiHost directly, so urlScheme must end with its own
 * separator, such as "://".
 */
class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String,
) : ApiClient(), VaultApiClient {

    override suspend fun getPurchaseTxHistory(): Pair<List<BuyBitcoinTx>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/buyOrders"
        val token = getApiToken()
        val (call, body) = doCall(method, url, null, token)
        checkResponse(call, "issue getting checkoutUrl", body)
        // The parsed body is cast to a list of BuyBitcoinTx and paired with the HTTP status code.
        return JsonParser.deserialize(body, BuyBitcoinTx::class) as List<BuyBitcoinTx> to call.response.status.value
    }

    override suspend fun getApplicationStatus(): Pair<ApplicationStatus, Int> {
        // No API token is sent here, and the body is parsed without a checkResponse call, so the
        // raw status code is returned for the caller to judge.
        val (call, body) = doCall(HttpMethod.Get, "$urlScheme$casaApiHost/api/application/status", null, null)
        return JsonParser.deserialize(body, ApplicationStatus::class) as ApplicationStatus to call.response.status.value
    }

    override suspend fun deleteNotificationTokens(notificationToken: String): HttpResponse {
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
        // Sent without an API token; the email goes in the request body map.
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
        val url = "$urlScheme$casaApiHost/api/devices/${deviceId}?includeSecretKey=true"
        val token = getApiToken()
        val (call, body) = doCall(HttpMethod.Get, url, null, token)
        checkResponse(call, "issue getting secretKey for Device($deviceId)", body)
        val device = JsonParser.deserialize(body, DeviceGroup.Device::class) as DeviceGroup.Device
        // A null secretKey throws IllegalStateException through error(), so callers never receive
        // a missing key; the message includes the device's string form.
        return device.secretKey?.let { it to call.response.toDataResponse() }
            ?: error("could not get secretKey from $device")
    }
}
