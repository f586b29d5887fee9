/*
 * Converts coin balances held in base units into fiat amounts and display strings, using
 * per-currency price tables kept in the redux state. Most functions first resolve the fiat
 * currency through currentCurrency. fiatBalance does the unit conversion and rounding, while
 * buildDisplayBalance and the displayBalance helpers add the currency prefix and fallback text.
 * transformPriceResponseToCurrencyObject builds the price map from a JSON response. The repository
 * flag "hide_assets" makes the display helpers return an empty string.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.NO_DECIMAL_PLACES_FORMAT
import casa.keys.vault.Repository
import casa.keys.vault.TWO_DECIMAL_PLACES_FORMAT
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.data.toCoin
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat
import kotlin.math.roundToLong

const val FIAT_CURRENCY = "fiat_currency"

/**
 * Satoshis per bitcoin: 1 × 10^8 = 100,000,000.
 */
val oneBitcoinInSats: BigInteger = 1.toBigInteger() * 10.toBigInteger().pow(8)

/**
 * Amounts of 10 or more drop their decimals and smaller amounts keep two, so 1234.56 gives "1,235"
 * and 3.456 gives "3.46". Negative amounts also take the two-decimal branch.
 */
fun formatFiat(amountInFiat: Double?): String = when {
    amountInFiat == null -> "-"
    amountInFiat == 0.0 -> "0"
    amountInFiat >= 10 -> DecimalFormat("###,###,###,##0").format(amountInFiat)
    else -> DecimalFormat("###,###,###,##0.00").format(amountInFiat)
}

private fun FiatCurrency.defaultStr() = "${prefix} -"

/**
 * Unlike formatFiat, uses the two-decimal format at any size, and a null amount shows the prefix
 * followed by a dash.
 */
fun FiatCurrency.format(amountInFiat: Double?): String =
    "${prefix}${amountInFiat?.let { TWO_DECIMAL_PLACES_FORMAT.format(it) } ?: "-"}"

fun FiatCurrency.formatNoDecimals(amountInFiat: Double): String = "$prefix${NO_DECIMAL_PLACES_FORMAT.format(amountInFiat)}"
val FiatCurrency.isUSD get() = ordinal == FiatCurrency.USD.ordinal

/**
 * Takes the first non-null of the user preference, the stored repository value and "USD", then
 * maps it with valueOf. A stored name that matches no FiatCurrency constant throws
 * IllegalArgumentException instead of falling through to the next source.
 */
fun currentCurrency(appState: CasaReduxState, repository: Repository): FiatCurrency =
    listOf(
        appState.user?.userPreferences?.currency,
        repository.getString(FIAT_CURRENCY),
        "USD"
    )
        .firstNotNullOf { it?.let(FiatCurrency::valueOf) }

fun buildDisplayBalance(
    appState: CasaReduxState,
    repository: Repository,
    balanceInSats: BigInteger,
    coin: Coin = Bitcoin
): String {
    // Hidden assets give an empty string rather than a masked value.
    if (repository.getBoolean("hide_assets") == true) {
        return ""
    }

    val currentCurrency = currentCurrency(appState, repository)
    val fiatBalance = fiatBalance(
        appState = appState,
        repository = repository,
        balanceInSats = balanceInSats,
        fiatCurrency = currentCurrency,
        coin = coin
    )

    // A missing price makes formatFiat return "-", so the result reads as the prefix plus a dash.
    return "${currentCurrency.prefix}${formatFiat(fiatBalance)}"
}

fun fiatBalance(
    appState: CasaReduxState,
    repository: Repository,
    balanceInSats: BigInteger,
    fiatCurrency: FiatCurrency = currentCurrency(appState, repository),
    coin: Coin
): Double? {
    // take balance and divide by value of bitcoin to get balance in btc, then multiply by fiat price to know what that is in fiat
    // then round to 2 decimal places
    val conversionValue = when (coin) {
        // Ether balances are divided by wei per ether, and every other coin, including
        // TestBitcoin, by 10^8.
        TestEthereum,
        Ethereum -> BigDecimal(CurrencyFormatter.WEI_PER_ETH)
        else -> BigDecimal.valueOf(100_000_000)
    }
    // BigDecimal.divide without a scale throws when the quotient has no exact decimal form;
    // dividing by 10^8 is always exact, e.g. 123,456 sats gives 0.00123456.
    val coinBalance = BigDecimal(balanceInSats).divide(conversionValue)

    // A missing currency or coin gives null. The price passes through its string form into
    // BigDecimal and is then rounded to cents, e.g. 0.00123456 × 40,000 = 49.3824 → 4938.24 → 4938
    // → 49.38.
    return appState.fiatPrices
        .get(fiatCurrency)
        ?.get(coin)
        ?.toString()
        ?.toBigDecimal()
        ?.let { coinBalance.multiply(it) }
        ?.toDouble()
        ?.times(100)
        ?.roundToLong()
        ?.div(100.0)
}

fun getFiatEstimateForFeeRate(
    appState: CasaReduxState,
    repository: Repository,
    feeRateInSats: Int,
    vBytes: Double,
    coin: Coin = Bitcoin
): Double? {
    // A rate of 5 with 140.5 vBytes gives 5,000 × 140.5 = 702,500, which toBigInteger truncates
    // toward zero before fiatBalance converts it in the current currency.
    val feeRateTotal = (feeRateInSats * 1000).toLong().toBigDecimal()
    val fee = feeRateTotal.multiply(vBytes.toBigDecimal()).toBigInteger()
    return fiatBalance(appState, repository, fee, coin = coin)
}

fun displayBalance(
    appState: CasaReduxState,
    repository: Repository,
    balanceInSats: BigInteger?,
    coin: Coin
): String {
    val currentCurrency = currentCurrency(appState, repository)
    // Only Bitcoin is converted. A null balance shows the prefix with a dash, and the other listed
    // coins show a fixed "N/A".
    return when (coin) {
        Bitcoin -> balanceInSats
            ?.let { buildDisplayBalance(appState, repository, it, coin) }
            ?: currentCurrency.defaultStr()

        TestBitcoin,
        TestEthereum,
        Ethereum -> "N/A" //todo.. render eth, etc balance
    }
}

fun displayBalanceForWallet(
    appState: CasaReduxState,
    repository: Repository,
    walletAccountOrGroupId: String
): String {
    if (repository.getBoolean("hide_assets") == true) {
        return ""
    }

    // The id is tried first as a wallet account, then as a wallet group; an unknown id or short
    // code falls back to Bitcoin.
    val coin = Coin.fromShortCode(
        appState.walletAccountFromId(walletAccountOrGroupId)?.coinType
            ?: appState.walletGroupFromId(walletAccountOrGroupId)?.coinType
            ?: ""
    ) ?: Bitcoin

    // With no stored balance for this id, the result is the currency prefix with a dash.
    return appState.walletBalances
        ?.get(walletAccountOrGroupId)
        ?.let {
            buildDisplayBalance(appState, repository, it.combinedBalance, coin)
        }
        ?: currentCurrency(appState, repository).defaultStr()
}

fun currentFiatPrice(appState: CasaReduxState, repository: Repository): Double? {
    val fiat = currentCurrency(appState, repository)
    // Test coins map to their main coin because transformPriceResponseToCurrencyObject stores
    // prices only under Bitcoin and Ethereum.
    val coin = appState.appCoin
        .let { if (it == TestEthereum) Ethereum else it }
        .let { if (it == TestBitcoin) Bitcoin else it }
    return appState.fiatPrices
        .get(fiat)
        ?.get(coin)
}

fun currentFiatPrice(
    appState: CasaReduxState,
    repository: Repository,
    walletAccountId: String
): Double? {
    val fiat = currentCurrency(appState, repository)
    // Unlike the overload above, takes the coin from the given wallet account; an unknown account
    // or unmapped coin type gives null.
    return appState.walletAccountFromId(walletAccountId)
        ?.coinType
        ?.toCoin
        ?.let {
            appState.fiatPrices
                .get(fiat)
                ?.get(if (it == TestEthereum) {
                    Ethereum
                } else if (it == TestBitcoin) {
                    Bitcoin
                } else {
                    it
                })
        }
}

internal fun transformPriceResponseToCurrencyObject(responseStr: String): Map<FiatCurrency, Map<Coin, Double>> {
    val jsonRespons = JsonParser.deserialize(responseStr, PricesResponse::class) as PricesResponse
    val priceMap = mutableMapOf<FiatCurrency, MutableMap<Coin, Double>>()

    // The first pass creates entries only for currencies that have a BTC median price, matched by
    // enum constant name.
    FiatCurrency.values().forEach { currency ->
        if (jsonRespons.median.BTC[currency.name] != null) {
            priceMap[currency] = mutableMapOf(Bitcoin to jsonRespons.median.BTC[currency.name]!!)
        }
    }

    val ethPricingStuff = jsonRespons.median.ETH
    // The second pass writes an entry for every FiatCurrency, so a currency with no price maps to
    // an empty coin map, which lookups treat as a missing price.
    FiatCurrency.values().forEach { currency ->
        val coinMap = priceMap[currency] ?: mutableMapOf()
        if (ethPricingStuff[currency.name] != null) {
            coinMap[Ethereum] = ethPricingStuff[currency.name]!!
        }

        priceMap[currency] = coinMap
    }

    return priceMap
}
