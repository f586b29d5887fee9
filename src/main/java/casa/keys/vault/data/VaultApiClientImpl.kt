package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import io.ktor.client.call.HttpClientCall
import io.ktor.http.HttpMethod
import java.io.File
import okhttp3.Interceptor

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

    init {
        logger.info("urlScheme:$urlScheme")
    }


    override suspend fun refreshAuthCreds(apiRefreshToken: String): Pair<AuthTokens, Int> {
        val url = "$urlScheme$casaApiHost/auth/local/refresh"
        val postBody = mapOf("refreshToken" to apiRefreshToken)

        // No API token is sent here. The refresh token in the JSON body is this request's only
        // credential.
        val (call, responseBody) = doCall(
            HttpMethod.Post,
            url,
            body = postBody,
            apiKey = null
        )
        checkResponse(call, "issue getting refresh token", responseBody)

        val authTokens = JsonParser.deserialize(responseBody, AuthTokens::class) as AuthTokens
        // The numeric HTTP status is returned alongside the parsed body.
        return Pair(authTokens, call.response.status.value)
    }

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
        // The id is inserted into the path as given, so it must already be URL-safe. The same
        // applies to userId and the coins path.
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
        // Unlike the other calls, this one returns the response converted by toDataResponse rather
        // than only its numeric status code.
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
        val walletGroups = JsonParser.deserialize(responseBody, WalletGroup::class) as List<WalletGroup>
        return Pair(walletGroups, call.response.status.value)
    }

}
