package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.AddressBalance
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

class VaultApiClientImpl(
    private val casaApiHost: String,
    private val urlScheme: String,
    httpClient: HttpClient,
    preferenceManager: PreferenceManager,
    analyticsHandler: AnalyticsHandler,
) : ApiClient(
    casaApiHost,
    urlScheme,
    httpClient,
    preferenceManager,
    analyticsHandler
), VaultApiClient {
    override suspend fun getCosigningWalletGroups(): Pair<List<WalletGroup>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/walletGroups/cosigning"

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue retrieving cosigning wallet groups", responseData)
        // The cast to List is unchecked, so element types are not verified at this point.
        return (JsonParser.deserialize(responseData, WalletGroup::class) as List<WalletGroup>) to call.response.status.value
    }

    override suspend fun getDeviceGroups(): Pair<List<DeviceGroup>, Int> {
        val method = HttpMethod.Get
        val url = "$urlScheme$casaApiHost/api/deviceGroups"

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue retrieving device groups", responseData)
        return (JsonParser.deserialize(responseData, DeviceGroup::class) as List<DeviceGroup>) to call.response.status.value
    }

    override suspend fun getWalletAccountBalance(walletAccountId: String): Pair<WalletBalance, Int> {
        val method = HttpMethod.Get
        // walletAccountId is inserted into the path as given, with no escaping.
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/balance"

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue getting balance for walletAccountId: $walletAccountId", responseData)
        return (JsonParser.deserialize(responseData, WalletBalance::class) as WalletBalance) to call.response.status.value
    }

    override suspend fun postForceIngestWalletAccount(walletAccountId: String, currentAddressOnly: Boolean): HttpResponse {
        // The flag is sent as the literal query value "true" or "false".
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/ingest?currentAddress=$currentAddressOnly"
        val method = HttpMethod.Post

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue force ingesting wallet account: $walletAccountId", responseData)
        // Only the wrapped response is returned. The body is never parsed.
        return call.response.toDataResponse()
    }

    override suspend fun getWalletAccountAddressBalances(walletAccountId: String): Pair<List<AddressBalance>, HttpResponse> {
        logger.debug("getting wallet account address balances: $walletAccountId")
        val url = "$urlScheme$casaApiHost/api/walletAccounts/$walletAccountId/balanceByAddress"
        val method = HttpMethod.Get

        val (call, responseData) = doCall(method, url, null, getApiToken())
        checkResponse(call, "issue force retrieving address balances for: $walletAccountId", responseData)
        // Returns the wrapped response rather than a bare status code, unlike the other getters.
        return (JsonParser.deserialize(responseData, AddressBalance::class) as List<AddressBalance>) to call.response.toDataResponse()
    }

    override suspend fun getUser(): Pair<User, Int> {
        val url = "$urlScheme$casaApiHost/api/users/me?includeBilling=true"
        val method = HttpMethod.Get

        val (response, responseData) = doCall(method, url, null, getApiToken())
        // Unlike the other calls, this does not go through checkResponse. Any status of 300 or
        // above, redirects included, throws before the body is parsed.
        if (response.response.status.value >= 300) throw IllegalArgumentException("issue getting user")
        val user: User = JsonParser.deserialize(responseData, User::class) as User
        return user to response.response.status.value
    }
}
