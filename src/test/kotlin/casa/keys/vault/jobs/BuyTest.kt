package casa.keys.vault.jobs

import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.impl.action.BuyBitcoinReadyToCheckoutAction
import casa.keys.vault.redux.impl.action.BuyBitcoinTxHistoryRefreshAction
import casa.keys.vault.redux.impl.action.DeleteRepeatBuyOrderAction
import casa.keys.vault.redux.impl.action.SendWyreAccountAction
import casa.keys.vault.redux.impl.action.SendWyreConfirmTransferAction
import casa.keys.vault.redux.impl.action.SendWyreDraftTransferAction
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.redux.impl.action.SendWyreOrderRequestAction
import casa.keys.vault.redux.impl.action.SendWyreUrlAction
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldType
import casa.keys.vault.redux.impl.composite.FiatCurrency
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** I: buying bitcoin by debit card and by bank (ACH), recurring buys, purchase history. */
class BuyTest : JobTest() {
    // Card limits count by the buyer's address, so each test buys from a street of its own.
    private val bio = SendWyreBioInfo("Ada", "Lovelace", "ada@example.com", "${System.nanoTime()} Main St", null, "Springfield", "IL",
        "62701", "US", "2175550100")

    @Before
    fun market() {
        server.prices["BTC"] = mutableMapOf("USD" to 50_000.0)
    }

    /** Quotes, reserves and pays (on the checkout page) a card purchase of [usd]; returns its order's status in the history. */
    private fun cardBuy(walletGroupId: String, usd: Double): String {
        val quote = succeeded(SendWyreOrderRequestAction(usd, FiatCurrency.USD, bio, walletGroupId)).quote!!
        assertEquals(usd / 50_000.0, quote.destAmount.toDouble(), 1e-8)
        val checkout = succeeded(BuyBitcoinReadyToCheckoutAction(usd, quote.sourceAmount, walletGroupId, bio, FiatCurrency.USD)).checkoutUrl!!
        // The checkout page (the app's web view) takes the card and sends the app to its callback.
        val page = URL(checkout).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        assertTrue(succeeded(SendWyreUrlAction(page.getHeaderField("Location"))).success!!)
        return succeeded(BuyBitcoinTxHistoryRefreshAction()).let { state.buyBitcoinTxHistory!!.first().status!! }
    }

    @Test
    fun cardBuyIsQuotedPaidAndDelivered() {
        val wallet = walletGroupId(withMobileKey())
        assertEquals("COMPLETE", cardBuy(wallet, 200.0))
        assertEquals(400_000L, server.ledger.txs.values.single { it.isExternal && it.account.walletGroup.id == wallet }.total)
    }

    @Test
    fun cardBuyAboveTheDailyLimitIsRefused() {
        val wallet = walletGroupId(withMobileKey())
        cardBuy(wallet, 900.0)
        val over = dispatched(BuyBitcoinReadyToCheckoutAction(200.0, 200.0, wallet, bio, FiatCurrency.USD))
        assertTrue(over.isFailure)
    }

    /** A buyer account with its KYC fields, an ID document and a linked bank account. */
    private fun bankBuyer() {
        succeeded(SendWyreAccountAction())
        succeeded(SendWyreFieldUpdateAction.SendWyreStringUpdateAction(ACHField.IndividualLegalName, "Ada Lovelace"))
        succeeded(SendWyreFieldUpdateAction.SendWyrePhoneUpdateAction(ACHField.IndividualCellphoneNumber, "+12175550100"))
        val id = File.createTempFile("gov-id", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        succeeded(SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction(ACHField.IndividualGovernmentId, ACHFieldType.DOCUMENT, listOf(id)))
        succeeded(SendWyreFieldUpdateAction.SendWyrePlaidStringUpdateAction(ACHField.IndividualSourceOfFunds, "public-token", "account-1"))
        settle { state.sendWyreAccount?.sourceOfFundsToken() != null }
    }

    @Test
    fun bankBuyerAccountKeepsItsKycFields() {
        withMobileKey()
        bankBuyer()
        val fields = state.sendWyreAccount!!.profileFields.associate { it.fieldId to it.value }
        assertEquals("Ada Lovelace", fields["individualLegalName"])
        assertEquals("+12175550100", fields["individualCellphoneNumber"])
        assertTrue(fields["individualGovernmentId"] != null)
    }

    @Test
    fun recurringBankBuyIsCreatedAndStopped() {
        val wallet = walletGroupId(withMobileKey())
        bankBuyer()
        val transfer = succeeded(SendWyreDraftTransferAction(wallet, 100.0, FiatCurrency.USD)).transfer!!
        succeeded(SendWyreConfirmTransferAction(transfer.buyOrderId!!, BuyFrequency.Weekly))
        val repeat = state.repeatBuyOrders.single()
        assertEquals("WEEKLY", repeat.frequency)
        assertTrue(repeat.active)
        assertEquals("PENDING", state.buyBitcoinTxHistory!!.single().status)

        succeeded(DeleteRepeatBuyOrderAction(repeat.id))
        assertFalse(state.repeatBuyOrders.single().active)
    }
}
