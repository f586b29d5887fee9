/*
 * Declares the suspending calls a client makes to the SendWyre service, covering account setup and
 * lookup, limits and fee quotes, card and transfer purchases, ACH field updates and document
 * upload, Plaid tokens and payment methods, and recurring buys. Most calls return the parsed model
 * paired with the HttpResponse. The Plaid token calls yield only a nullable string, and
 * deletePaymentMethod yields only the response. Every method is a suspend function and must be
 * called from a coroutine.
 */
package casa.keys.vault

import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.sendwyre.SendWyreAccount
import casa.keys.vault.model.sendwyre.SendWyreAccountLimits
import casa.keys.vault.model.sendwyre.SendWyreLimits
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.model.sendwyre.SendWyreTransfer
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.redux.impl.composite.ACHField
import java.io.File
import org.joda.time.LocalDate

interface SendWyreApiClient {
    suspend fun createUserAccount(): Pair<SendWyreAccount, HttpResponse>
    suspend fun updateACHPersonalDetails(personalDetailsMap: List<Map<String, Any?>>): Pair<SendWyreAccount, HttpResponse>
    /**
     * The account half of the pair is nullable, so callers must handle a response that carries no
     * account.
     */
    suspend fun getAccount(): Pair<SendWyreAccount?, HttpResponse>
    suspend fun getUserLimits(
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
    ): Pair<SendWyreLimits, HttpResponse>

    /**
     * As with getAccount, the limits object may be null even when a response is returned.
     */
    suspend fun getAchLimits(): Pair<SendWyreAccountLimits?, HttpResponse>
    /**
     * Callers that omit sourceCurrency get a quote with "USD" as the source currency.
     */
    suspend fun getOrderFeeDetails(
        fiatAmount: Double,
        countryCode: String,
        destinationAddress: String,
        sourceCurrency: String = "USD",
    ): Pair<SendWyreOrderQuote, HttpResponse>

    /**
     * Takes a fee-inclusive amount and a separate reservation amount, along with the buyer's
     * contact and address details and the wallet target, and yields a URL string paired with the
     * response.
     */
    suspend fun getDebitCardUrl(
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
        currencyCode: String,
    ): Pair<String, HttpResponse>

    suspend fun createTransfer(
        sourceAmountUsd: Double,
        walletAccountId: String,
        currencyCode: String,
    ): Pair<SendWyreTransfer, HttpResponse>

    /**
     * Identifies the transfer solely by buyOrderId and returns a SendWyreTransfer with the
     * response.
     */
    suspend fun confirmTransfer(buyOrderId: String): Pair<SendWyreTransfer, HttpResponse>

    // ACH Account data
    suspend fun updateAchAddressField(
        accountId: String,
        achField: ACHField,
        street1: String,
        street2: String?,
        city: String,
        stateCode: String,
        postal: String,
        country: String,
    ): Pair<SendWyreAccount, HttpResponse>

    /**
     * Each ACH update takes the account id and the ACHField being set, and the updates differ only
     * in the shape of the value: an address, a joda LocalDate, a plain string, or a file.
     */
    suspend fun updateAchDateField(
        accountId: String,
        achField: ACHField,
        localDate: LocalDate
    ): Pair<SendWyreAccount, HttpResponse>

    suspend fun updateAchStringField(
        accountId: String,
        achField: ACHField,
        fieldString: String
    ): Pair<SendWyreAccount, HttpResponse>

    /**
     * documentType and documentSubType are nullable, so a file can be sent with either of them
     * unset.
     */
    suspend fun uploadDocument(
        accountId: String,
        achField: ACHField,
        documentType: ACHDocumentType?,
        documentSubType: ACHDocumentSubType?,
        fileBody: File
    ): Pair<SendWyreAccount, HttpResponse>

    /**
     * The token calls return a nullable String with no response object, so callers see only the
     * token or null.
     */
    suspend fun createPlaidLinkToken(packageName: String): String?
    suspend fun createPlaidProcessorToken(publicToken: String, accountId: String): String?
    suspend fun createPaymentMethod(publicToken: String, processorToken: String?): Pair<Unit, HttpResponse>
    /**
     * Unlike the other mutating calls, this one returns the HttpResponse alone, with no model.
     */
    suspend fun deletePaymentMethod(paymentMethodId: String): HttpResponse
    /**
     * Produces a RepeatBuyOrder from an initial buy order id and a BuyFrequency, paired with the
     * response.
     */
    suspend fun createRecurringBuy(
        initialBuyOrderId: String,
        buyFrequency: BuyFrequency,
    ): Pair<RepeatBuyOrder, HttpResponse>
}
