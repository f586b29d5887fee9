package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.DeviceGroup.Device
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.toolbox.JsonParser
import io.ktor.http.HttpMethod

/**
 * Builds each URL from the injected host. Some calls use the configured scheme and others use
 * https directly.
 */
class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String,
) : VaultApiClient, ApiClient() {

    override suspend fun putCommunicationPreferences(
        acceptedMarketingEmails: Boolean,
        userId: String,
    ): HttpResponse {
        // Boxed as Map<String, Any> so the Boolean serializes as a JSON field.
        val data: Map<String, Any> = mapOf("allowMarketingEmails" to acceptedMarketingEmails)
        val (call, raw) = doCall(
            HttpMethod.Put,
            "$urlScheme$casaApiHost/api/users/$userId/communicationPreferences",
            data,
            token = getApiToken()
        )
        checkResponse(call, "issue putting communication preferences", raw)
        return call.response.toDataResponse()
    }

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
        // Optional fields are added only when non-null, so the request never carries null-valued
        // keys for them.
        otpCode?.let { body["otp"] = it }
        signedData?.let { body["deviceSignature"] = it }
        hcaptchaToken?.let { body["h-captcha-response"] = it }

        val (call, raw) = doCall(HttpMethod.Post, url, body)
        // Any status of 300 or above returns empty AuthTokens and skips parsing, so the caller
        // must check the HttpResponse, which carries the raw body.
        if (call.response.status.value >= 300) {
            return AuthTokens() to call.response.toDataResponse(raw)
        }
        // Only reached on a status below 300, so the body is expected to hold the token fields.
        val credentials = JsonParser.deserialize(raw, AuthTokens::class) as AuthTokens
        return credentials to call.response.toDataResponse()
    }

    override suspend fun putDeviceCompromised(device: Device): Pair<Device, HttpResponse> {
        val url = "$urlScheme$casaApiHost/api/devices/${device.id}"
        logger.sanitizedDebug("marking device as compromised: $device")
        val (call, raw) = doCall(
            HttpMethod.Put, url, device.copy(compromised = false, publicKey = null, xpub = null), token = getApiToken()
        )
        checkResponse(call, "issue putting device compromised", raw)
        return (JsonParser.deserialize(raw, Device::class) as Device) to call.response.toDataResponse()
    }

    override suspend fun deleteAccount(): HttpResponse {
        val url = "https://$casaApiHost/api/users/me"
        val (call, raw) = doCall(HttpMethod.Delete, url, null, token = getApiToken())
        checkResponse(call, "error deleting user account", raw)
        return call.response.toDataResponse()
    }

    override suspend fun postLinkWalletAccount(
        walletAccountId: String,
        postUrl: String,
        partnerId: String
    ): HttpResponse {
        val url = "https://$casaApiHost/api/walletAccounts/$walletAccountId/walletAccountPartnerMappings"
        val body = mutableMapOf<String, String>()
        body["postURI"] = postUrl
        body["partnerId"] = partnerId
        val (call, raw) = doCall(HttpMethod.Post, url, body, token = getApiToken())
        checkResponse(call, "error linking wallet account", raw)
        return call.response.toDataResponse()
    }

    override suspend fun postRegister(
        name: String?,
        email: String,
        password: String,
        hcaptchaToken: String?,
    ): HttpResponse {
        // Unlike name, the captcha key is always present, with a null value when no token was
        // given.
        val body = mutableMapOf<String, Any?>(
            "email" to email,
            "password" to password,
            "agreedToTerms" to true,
            "h-captcha-response" to hcaptchaToken
        )
        name?.let { body["name"] = it }
        // Sent with a null token, since registration happens before the user has an API token.
        val (call, raw) = doCall(HttpMethod.Post, "https://$casaApiHost/api/users/silver", body, token = null)
        checkResponse(call, "error registering account", raw)
        return call.response.toDataResponse()
    }
}
