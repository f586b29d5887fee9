package casa.keys.vault.toolbox

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Ethereum
import java.math.BigInteger
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Amounts typed in fiat or bitcoin, turned into the satoshis that are sent, and how amounts are shown. */
class AmountCalculatorTest {
    @Before
    fun usLocale() = Locale.setDefault(Locale.US)

    // $50,000 a bitcoin, 0.01 BTC ($500) spendable.
    private fun calculator() = AmountCalculator(Bitcoin, 50_000.0, BigInteger.valueOf(1_000_000))

    private fun AmountCalculator.type(keys: String) = keys.forEach { if (it == '.') appendDecimalSeparator() else appendDigit(it - '0') }

    @Test
    fun fiatEntryBecomesSatoshisWithinTheLimits() {
        val calc = calculator().apply { type("100.555") }
        // Fiat takes two decimals at most.
        assertEquals("100.55", calc.topAmount)
        assertEquals(BigInteger.valueOf(201_100), calc.toSmallUnits())
        assertEquals("0.002011 BTC", calc.bottomAmount)
        assertTrue(calc.amtIsValid())

        // More than the balance, or less than 10,000 satoshis, is not a valid amount.
        assertFalse(calculator().apply { type("600") }.amtIsValid())
        assertFalse(calculator().apply { type("4") }.amtIsValid())

        // Max sends exactly the balance, whatever the fiat rounding.
        val max = calculator().apply { max() }
        assertEquals("500.00", max.topAmount)
        assertEquals(BigInteger.valueOf(1_000_000), max.toSmallUnits())
        assertTrue(max.amtIsValid())
    }

    @Test
    fun swappingShowsTheSameAmountInBitcoin() {
        val calc = calculator().apply { type("100") }
        assertEquals(AmountCalculator.DisplayType.CRYPTO, calc.swap())
        assertEquals("0.002", calc.topAmount)
        assertEquals("BTC", calc.topAmountRightLabel)
        assertEquals(BigInteger.valueOf(200_000), calc.toSmallUnits())
    }

    @Test
    fun currencyFormatting() {
        assertEquals("1,234.56789012", CurrencyFormatter.formatSatoshis(BigInteger.valueOf(123_456_789_012)))
        assertEquals("1.5", CurrencyFormatter.format(BigInteger("1500000000000000000"), Ethereum))
        assertEquals(30_000.0, CurrencyFormatter.fiatValue(BigInteger.valueOf(150_000_000), 20_000.0, Bitcoin), 0.0)
        // Whole units from 1 up, two decimals below.
        assertEquals("1,235", CurrencyFormatter.formatFiat(1234.56))
        assertEquals("0.46", CurrencyFormatter.formatFiat(0.456))
    }
}
