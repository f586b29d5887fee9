package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.OTPCode
import casa.keys.vault.model.User
import casa.keys.vault.model.UserPreferences
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.toYearMonthDayString
import io.ktor.http.HttpMethod
import org.joda.time.DateTime

/**
 * Every call reads the API token fresh, sends the request through doCall and passes it to
 * checkResponse before the body is used. Only then is the body parsed or returned.
 */
class VaultApiClientImpl (
    private val casaApiHost: String,
    private val urlScheme: String
) : ApiClient(), VaultApiClient
{

    override suspend fun getTransactionsForDates(
        startDateTime: DateTime,
        endDateTime: DateTime
    ): Pair<String, HttpResponse> {
        val startDate = startDateTime.toYearMonthDayString()
        val endDate   = endDateTime.toYearMonthDayString()
        val httpMethod = HttpMethod.Get
        val urlString = "$urlScheme$casaApiHost/api/transactions?startDate=$startDate&endDate=$endDate&format=COINTRACKER"
        val apiToken = getApiToken()

        val response = doCall(httpMethod,
            urlString,
            null,
            apiToken,
            mapOf(Pair("Accept", "text/csv")))

        checkResponse(response.first,
            "issue getting transactions for dates startDate: $startDate endDate: $endDate",
            response.second)

        // The CSV body comes back as raw text. Callers parse it themselves.
        return Pair(response.second, response.first.response.toDataResponse())
    }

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

        // The TOTP code travels in the "totp-auth" header, not the body. The body only asks for
        // the code to be marked active.
        val response = doCall(httpMethod, urlString, bodyData, apiToken, mapOf(Pair("totp-auth", code)))

        checkResponse(response.first, "issue confirming OTP code", response.second)
        return Pair(response.second, response.first.response.toDataResponse())
    }

    override suspend fun deleteTOTPAuthCode(code: String): Pair<String, HttpResponse> {
        val urlString = "$urlScheme$casaApiHost/api/oneTimePasswordCodes"
        val httpMethod = HttpMethod.Delete
        val apiToken = getApiToken()

        // As when confirming, the TOTP code goes in the "totp-auth" header. A delete sends no
        // body.
        val response = doCall(httpMethod, urlString, null, apiToken, mapOf(Pair("totp-auth", code)))

        checkResponse(response.first, "issue confirming OTP code", response.second)
        return Pair(response.second, response.first.response.toDataResponse())
    }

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

}
