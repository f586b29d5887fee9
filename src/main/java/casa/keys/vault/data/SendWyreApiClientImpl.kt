/*
 * Client for buying bitcoin that talks to two hosts: the vendor host `wyreHostName` for quotes and
 * limits, and the Casa API host for buy orders, buy-order users, documents, payment methods and
 * Plaid tokens. Nearly every request goes through `doCall`, which serializes a map body to JSON
 * and adds a bearer header, and then through the inherited `doCallInner`. Most Casa-host responses
 * then pass through `assertVendorResponse`, which checks the status and returns the nested
 * "vendorResponse" object that is deserialized into a model. Bearer tokens come from the calling
 * coroutine's `VaultAuthContextElement`, except in `getDebitCardUrl`, which reads the token from
 * the redux state. Most methods return the parsed result paired with the call's
 * `DataHttpResponse`.
 */
package casa.keys.vault.data

import casa.keys.vault.HttpResponse
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.asBase64String
import casa.keys.vault.error.SendWyreApiError
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.sendwyre.SendWyreAccount
import casa.keys.vault.model.sendwyre.SendWyreAccountLimits
import casa.keys.vault.model.sendwyre.SendWyreLimits
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.model.sendwyre.SendWyreTransfer
import casa.keys.vault.redux.DataHttpResponse
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.toDataResponse
import casa.keys.vault.to2Decimals
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.VaultAuthContextElement

import com.beust.klaxon.JsonObject

import io.ktor.client.call.HttpClientCall
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.defaultForFile

import java.io.File

import kotlin.coroutines.coroutineContext

import org.joda.time.LocalDate
import org.json.JSONObject

/**
 * `referrerAccountId` is sent as "accountId" only to the vendor-host endpoints. `casaCertPairs` is
 * handed to `ApiClient` as `certHashPairs`, and `urlScheme` is put in front of both host names to
 * build every URL.
 */
class SendWyreApiClientImpl(
    private val dispatcher: Dispatcher,
    private val referrerAccountId: String,
    private val wyreHostName: String,
    private val casaApiHost: String,
    casaCertPairs: List<Pair<String, String>>,
    userAgentVersion: String,
    gitHash: String,
    private val urlScheme: String = "https://"
) : ApiClient(userAgentVersion = userAgentVersion, gitHash = gitHash, certHashPairs = casaCertPairs),
    SendWyreApiClient {

    /**
     * The logger companion is built from the `SendWyreApiClient` interface class rather than from
     * this implementation class.
     */
    companion object : LoggerCompanion(SendWyreApiClient::class)

    /**
     * Posts a quote request straight to the vendor host with no bearer token. The destination is
     * written as a "bitcoin:" URI and the destination currency is fixed to BTC; the response body
     * is deserialized directly as a quote.
     */
    override suspend fun getOrderFeeDetails(
        fiatAmount: Double,
        countryCode: String,
        destinationAddress: String,
        sourceCurrency: String
    ): Pair<SendWyreOrderQuote, HttpResponse> {
        val body = mapOf(
            "amount" to fiatAmount,
            "sourceCurrency" to sourceCurrency,
            "destCurrency" to "BTC",
            "dest" to "bitcoin:$destinationAddress",
            "accountId" to referrerAccountId,
            "country" to countryCode
        )
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$wyreHostName/v3/orders/quote/partner",
            body = body
        )

        return JsonParser.deserialize<SendWyreOrderQuote>(responseBody) to
                call.response.toDataResponse()
    }


    /**
     * Creates a debit-card buy order on the Casa host and returns the vendor checkout URL.
     * `amountWithFees` is used only for "currencyAmountWithFees"; all other amount fields,
     * including those inside "wyreRequestBody", use `reservationAmount` rounded by `to2Decimals`.
     * The redirect URLs are app deep links.
     */
    override suspend fun getDebitCardUrl(
        amountWithFees: Double,
        reservationAmount: Double,
        firstName: String,
        lastName: String,
        email: String,
        addressStreet1: String,
        addressStreet2: String?,
        addressCity: String,
        addressState: String,
        addressPostalCode: String,
        addressCountry: String,
        phone: String,
        walletAccountId: String,
        currencyCode: String
    ): Pair<String, HttpResponse> {
        val body = mutableMapOf<String, Any?>(
            "wyreRequestBody" to mutableMapOf<String, Any?>(
                "amount" to reservationAmount.to2Decimals(),
                "amountEntered" to reservationAmount.to2Decimals(),
                "sourceCurrency" to "USD",
                "destCurrency" to "BTC",
                "givenName" to firstName,
                "familyName" to lastName,
                "address" to mutableMapOf<String, Any?>(
                    "city" to addressCity,
                    "state" to addressState,
                    "street1" to addressStreet1,
                    "street2" to addressStreet2,
                    "country" to addressCountry,
                    "postalCode" to addressPostalCode,
                ),
                "phone" to phone,
                "email" to email,
                "redirectUrl" to "casa://casa/sendwyre-success",
                "failureRedirectUrl" to "casa://casa/sendwyre-failure"
            ),
            "walletAccountId" to walletAccountId,
            "currencyCode" to currencyCode,
            "reservationAmount" to reservationAmount.to2Decimals(),
            "currencyAmount" to reservationAmount.to2Decimals(),
            "currencyAmountWithFees" to amountWithFees.to2Decimals(),
            "vendor" to "wyre",
        )

        // The token is read from the dispatcher's redux state, not from the coroutine context the
        // way `getApiToken` does it. The call throws if the state is not a `CasaReduxState` or its
        // `apiToken` is null.
        val token = (dispatcher.reduxState as? CasaReduxState)?.apiToken
            ?: throw IllegalStateException("apiToken was null")

        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrders",
            body = body,
            apiKey = token
        )
        // Any status of 300 or above raises `SendWyreApiError` carrying the raw body, before any
        // JSON parsing is tried.
        if (call.response.status.value >= 300) {
            throw SendWyreApiError(responseBody)
        }
        val json = JSONObject(responseBody)

        // "purchaseUrl" holds a JSON document encoded as a string, so it is parsed a second time
        // to reach "checkoutUrl". `getString` throws `JSONException` if either key is missing.
        val debitCardUrl = JSONObject(json.getString("purchaseUrl")).getString("checkoutUrl")
        return debitCardUrl to call.response.toDataResponse()
    }

    /**
     * Posts to the vendor host's limits calculation with no bearer token. The wallet type is fixed
     * to DEBIT_CARD and the source currency to USD, and only the address fields go into the body.
     */
    override suspend fun getUserLimits(
        firstName: String,
        lastName: String,
        email: String,
        addressStreet1: String,
        addressStreet2: String?,
        addressCity: String,
        addressState: String,
        addressPostalCode: String,
        addressCountry: String,
        phone: String
    ): Pair<SendWyreLimits, HttpResponse> {
        val body = mutableMapOf<String, Any?>(
            "walletType" to "DEBIT_CARD",
            "accountId" to referrerAccountId,
            "sourceCurrency" to "USD",
            "address" to mutableMapOf<String, Any?>(
                "city" to addressCity,
                "state" to addressState,
                "street1" to addressStreet1,
                "street2" to addressStreet2,
                "country" to addressCountry,
                "postalCode" to addressPostalCode,
            )
        )

        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$wyreHostName/v3/widget/limits/calculate",
            body = body
        )
        // The status is checked before deserializing, so the body parsed below is expected to be a
        // limits document.
        checkResponse(
            call,
            "error trying to get sendwyre limits",
            responseBody
        )

        return JsonParser.deserialize<SendWyreLimits>(responseBody) to
                call.response.toDataResponse()
    }

    /**
     * Creates the buy-order user for whoever owns the bearer token. The body is an empty JSON
     * object, and only the "vendorResponse" part of the reply becomes the account.
     */
    override suspend fun createUserAccount(): Pair<SendWyreAccount, HttpResponse> {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers",
            body = emptyMap<String, Any>(),
            apiKey = getApiToken()
        )
        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying create sendwyre account for user"
            )
        return JsonParser.deserialize<SendWyreAccount>(sendWyreResponseStr) to
                call.response.toDataResponse()

    }

    /**
     * The file is sent as base64 text labelled with the content type guessed from its file
     * extension, not as JSON. That is why this method skips `doCall`, calls `doCallInner` directly
     * and builds its own Authorization header. The account is addressed as "me" through the token.
     */
    override suspend fun uploadDocument(
        accountId: String,
        achField: ACHField,
        documentType: ACHDocumentType?,
        documentSubType: ACHDocumentSubType?,
        fileBody: File
    ): Pair<SendWyreAccount, HttpResponse> {
        val uploadedDocFile = fileBody
        logger.trace("uploading doc: ${uploadedDocFile.absoluteFile}")

        val base64Str = uploadedDocFile.asBase64String()
        logger.trace("filesize: ${uploadedDocFile.length()}, base65str: ${base64Str.length}")
        val body = TextContent("$base64Str", ContentType.defaultForFile(uploadedDocFile))
        val fieldParam = "fieldId=${achField.apiString}"
        var url = "$urlScheme$casaApiHost/api/buyOrderUsers/me/document?$fieldParam"
        // The type parameters are appended only when both are non-null; if just one is given,
        // neither is sent.
        if (documentType != null && documentSubType != null) {
            url += "&documentType=${documentType.name}&documentSubType=${documentSubType.name}"
        }
        val token = getApiToken()
        val (call, responseBody) = doCallInner(
            httpMethod = HttpMethod.Post,
            urlString = url,
            outgoingContent = body,
            headers = mapOf("Authorization" to "Bearer $token")
        )

        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to upload $documentType"
            )
        return JsonParser.deserialize<SendWyreAccount>(sendWyreResponseStr) to
                call.response.toDataResponse()
    }

    /**
     * The account is picked by the bearer token on the "me" path, so `accountId` does not reach
     * the request.
     */
    override suspend fun updateAchStringField(
        accountId: String,
        achField: ACHField,
        fieldString: String
    ): Pair<SendWyreAccount, HttpResponse> = putAchStringField(achField, fieldString)

    /**
     * The date is built from its numeric parts without zero padding, so month 3 and day 5 give
     * "year-3-5", not "year-03-05".
     */
    override suspend fun updateAchDateField(
        accountId: String,
        achField: ACHField,
        localDate: LocalDate
    ): Pair<SendWyreAccount, HttpResponse> = putAchStringField(achField,
        "${localDate.year}-${localDate.monthOfYear}-${localDate.dayOfMonth}")

    /**
     * The whole address is sent as a nested map in the value of a single profile field. `street2`
     * may be null and is serialized as it stands.
     */
    override suspend fun updateAchAddressField(
        accountId: String,
        achField: ACHField,
        street1: String,
        street2: String?,
        city: String,
        stateCode: String,
        postal: String,
        country: String
    ): Pair<SendWyreAccount, HttpResponse> = putAchStringField(achField, mapOf(
        "street1" to street1,
        "street2" to street2,
        "city" to city,
        "state" to stateCode,
        "postalCode" to postal,
        "country" to country
    ))

    /**
     * Despite its name, this takes any serializable value (a string or an address map) and wraps
     * it as the only entry of "profileFields" for a PUT on the user. The declared
     * `DataHttpResponse` is returned where callers expect `HttpResponse`, so it must be a subtype
     * of it.
     */
    private suspend fun putAchStringField(achField: ACHField, value: Any)
        : Pair<SendWyreAccount, DataHttpResponse> {

        val body = mapOf(
            "vendorRequest" to mapOf(
                "profileFields" to listOf(
                    mapOf(
                        "fieldId" to achField.apiString,
                        "value" to value
                    )
                )
            )
        )
        val (call, respBody) = doCall(
            httpMethod = HttpMethod.Put,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me",
            body = body,
            apiKey = getApiToken()
        )

        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = respBody,
                clientCall = call,
                errorMsg = "error trying to update $achField"
            )
        return JsonParser.deserialize<SendWyreAccount>(sendWyreResponseStr) to
                call.response.toDataResponse()
    }

    /**
     * Unlike `putAchStringField`, the caller supplies the whole "profileFields" list, so each map
     * must already carry the field id and value keys the server expects. All fields go in a single
     * PUT.
     */
    override suspend fun updateACHPersonalDetails(personalDetailsMap: List<Map<String, Any?>>)
        : Pair<SendWyreAccount, HttpResponse> {
        val body = mapOf(
            "vendorRequest" to mapOf(
                "profileFields" to personalDetailsMap
            )
        )
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Put,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me",
            body = body,
            apiKey = getApiToken()
        )

        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to update ACH personal details"
            )
        return JsonParser.deserialize<SendWyreAccount>(sendWyreResponseStr) to
                call.response.toDataResponse()
    }

    /**
     * @return null if HTTP 404
     */
    override suspend fun getAccount(): Pair<SendWyreAccount?, HttpResponse> {
        // A 404 here means the user has no buy-order account yet. `hideNotFoundErrorLogs` keeps
        // that expected case out of the error logs.
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Get,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me",
            apiKey = getApiToken(),
            hideNotFoundErrorLogs = true
        )
        // Returning before `assertVendorResponse` keeps a 404 from being treated as an error.
        if (call.response.status.value == 404) {
            return null to call.response.toDataResponse()
        }

        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to get account"
            )
        return JsonParser.deserialize<SendWyreAccount>(sendWyreResponseStr) to
                call.response.toDataResponse()
    }

    /**
     * Links an ACH payment method. `processorToken` may be null and is then sent as a null
     * "plaidProcessorToken".
     */
    override suspend fun createPaymentMethod(
        publicToken: String,
        processorToken: String?
    ): Pair<Unit, HttpResponse> {
        val body = mapOf(
            "vendorRequest" to mapOf(
                "publicToken" to publicToken,
                "plaidProcessorToken" to processorToken
            )
        )
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me/achPaymentMethod",
            body = body,
            apiKey = getApiToken()
        )
        // just parse as Map<String, Any?> to verify vendorResponse contents,
        // no need to parse into object as its not used currently
        assertVendorResponse(
            bodyStr = responseBody,
            clientCall = call,
            errorMsg = "error trying to create payment method for"
        )
        return Unit to call.response.toDataResponse()
    }

    /**
     * Creates an ACH buy order. Unlike the debit-card path, "currencyAmount" is sent as the string
     * form of the rounded amount rather than as a number.
     */
    override suspend fun createTransfer(
        sourceAmountUsd: Double,
        walletAccountId: String,
        currencyCode: String
    ): Pair<SendWyreTransfer, HttpResponse> {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrders",
            body = mapOf(
                "walletAccountId" to walletAccountId,
                "vendor" to "wyre",
                "currencyCode" to currencyCode,
                "currencyAmount" to sourceAmountUsd.to2Decimals().toString(),
                "paymentSource" to "ACH"
            ),
            apiKey = getApiToken()
        )
        val transferResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to create transfer for" +
                    " of amount: $sourceAmountUsd, to walletAccount: $walletAccountId"
            )

        // The buy order id sits at the top level of the Casa reply, not inside "vendorResponse".
        // It is therefore read from the raw body and set on the deserialized transfer afterwards.
        val buyOrderId = JSONObject(responseBody).getString("id")
        return JsonParser.deserialize<SendWyreTransfer>(transferResponseStr).apply {
            this.buyOrderId = buyOrderId
        } to call.response.toDataResponse()
    }

    /**
     * Confirms a buy order created by `createTransfer`. The id placed on the result is read back
     * from the reply's top-level "id" rather than copied from the argument.
     */
    override suspend fun confirmTransfer(buyOrderId: String): Pair<SendWyreTransfer, HttpResponse> {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Put,
            urlString = "$urlScheme$casaApiHost/api/buyOrders/$buyOrderId/confirm",
            body = emptyMap<String, Any>(),
            apiKey = getApiToken()
        )
        val transferResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to confirm transfer, buyOrder=$buyOrderId"
            )

        val responseJson = JSONObject(responseBody)
        val id = responseJson.getString("id")

        return JsonParser.deserialize<SendWyreTransfer>(transferResponseStr).apply {
            this.buyOrderId = id
        } to
                call.response.toDataResponse()
    }

    /**
     * @return null if HTTP 404
     */
    override suspend fun getAchLimits(): Pair<SendWyreAccountLimits?, HttpResponse> {
        // Follows the same pattern as `getAccount`: a 404 returns null before the vendor response
        // is checked, and its error logs are hidden.
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Get,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me/limits",
            apiKey = getApiToken(),
            hideNotFoundErrorLogs = true
        )

        if (call.response.status.value == 404) {
            return null to call.response.toDataResponse()
        }

        val sendWyreResponseStr =
            assertVendorResponse(
                bodyStr = responseBody,
                clientCall = call,
                errorMsg = "error trying to get ach limits"
            )
        return JsonParser.deserialize<SendWyreAccountLimits>(sendWyreResponseStr) to
                call.response.toDataResponse()
    }

    /**
     * Sets up a repeat buy tied to an existing buy order. The reply is the repeat order itself
     * with no "vendorResponse" wrapper, so it is deserialized whole.
     */
    override suspend fun createRecurringBuy(
        initialBuyOrderId: String,
        buyFrequency: BuyFrequency
    ): Pair<RepeatBuyOrder, HttpResponse> {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/repeatBuyOrders",
            body = mapOf(
                "frequency" to buyFrequency.enumStr,
                "initialBuyOrderId" to initialBuyOrderId
            ),
            apiKey = getApiToken()
        )
        // Any status of 300 or above throws `Repository.NetworkError` with the code and body. Only
        // statuses below 300 ever reach `checkResponse`.
        if (call.response.status.value >= 300) {
            throw Repository.NetworkError(
                call.response.status.value,
                responseBody
            )
        }
        checkResponse(
            call,
            "could not create recurring buy",
            responseBody
        )
        return JsonParser.deserialize<RepeatBuyOrder>(responseBody) to
                call.response.toDataResponse()
    }

    /**
     * Asks the Casa host for a Plaid link token. The body names the client OS and the Android
     * package name.
     */
    override suspend fun createPlaidLinkToken(packageName: String): String? {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me/linkTokens",
            body = mapOf(
                "Client-OS" to "Android",
                "android_package_name" to packageName
            ),
            apiKey = getApiToken()
        )

        checkResponse(
            call,
            "error trying to create plaid link token for",
            responseBody
        )
        // `as String?` yields null when "link_token" is absent or null. It throws
        // `ClassCastException` if the value is present but not a string.
        val linkToken = KlaxonParser().deserializeMap(responseBody)["link_token"] as String?
        return linkToken
    }

    /**
     * Exchanges a Plaid public token and account id for a processor token. That token can then be
     * passed to `createPaymentMethod`.
     */
    override suspend fun createPlaidProcessorToken(publicToken: String, accountId: String): String? {
        val (call, responseBody) = doCall(
            httpMethod = HttpMethod.Post,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me/processorTokens",
            body = mapOf(
                "accountId" to accountId,
                "publicToken" to publicToken
            ),
            apiKey = getApiToken()
        )

        checkResponse(
            call,
            "error trying to create plaid processor token for",
            responseBody
        )
        // The same cast rules apply: a missing "processor_token" gives null, and a non-string
        // value throws.
        val procToken = KlaxonParser().deserializeMap(responseBody)["processor_token"] as String?

        return procToken
    }

    /**
     * The reply body is discarded, so `checkResponse` is given an empty string in its place.
     */
    override suspend fun deletePaymentMethod(paymentMethodId: String): HttpResponse {
        val (call, _) = doCall(
            httpMethod = HttpMethod.Delete,
            urlString = "$urlScheme$casaApiHost/api/buyOrderUsers/me/achPaymentMethod/$paymentMethodId",
            apiKey = getApiToken()
        )
        checkResponse(
            call,
            "error trying to delete payment method",
            ""
        )
        return call.response.toDataResponse()
    }

    /**
     * A non-null body is serialized to JSON text with an application/json content type. A null
     * body, as in the GET and DELETE calls, sends no content, and a null `apiKey` adds no
     * Authorization header.
     */
    private suspend fun doCall(
        httpMethod: HttpMethod,
        urlString: String,
        body: Any? = null,
        apiKey: String? = null,
        hideNotFoundErrorLogs: Boolean = false
    ): Pair<HttpClientCall, String> =
        doCallInner(
            httpMethod = httpMethod,
            urlString = urlString,
            outgoingContent = body?.let { TextContent(JsonParser.serialize(it), ContentType.Application.Json) },
            headers = apiKey?.let { mapOf("Authorization" to "Bearer $apiKey") },
            hideNotFoundErrorLogs = hideNotFoundErrorLogs
        )

    /**
     * Reads the token from the calling coroutine's context and throws `IllegalStateException` when
     * the element or its token is absent. Every Casa-host call except `getDebitCardUrl` therefore
     * has to run inside a coroutine that carries `VaultAuthContextElement`.
     */
    private suspend fun getApiToken(): String =
        coroutineContext[VaultAuthContextElement.Key]?.apiToken
            ?: throw IllegalStateException("could not get apiToken from coroutineContext")

    /**
     * The status is checked first, then the body is parsed. A body that is not a JSON object
     * raises `IllegalArgumentException` with the given message.
     */
    private fun assertVendorResponse(
        bodyStr: String,
        clientCall: HttpClientCall,
        errorMsg: String
    ): JsonObject {
        checkResponse(
            clientCall,
            errorMsg,
            bodyStr
        )
        val map = JsonParser.parse(bodyStr) as? JsonObject
            ?: throw IllegalArgumentException("$errorMsg: could not parse $bodyStr")
        // The cast throws if "vendorResponse" is missing or is not a JSON object. Callers only
        // ever see the vendor part of the Casa reply.
        return map["vendorResponse"] as JsonObject
    }


}
