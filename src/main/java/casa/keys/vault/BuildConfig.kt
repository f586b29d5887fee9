package casa.keys.vault

/**
 * The build's fields that the code reads (Gradle generated this class; here it is a plain source file).
 */
object BuildConfig {
    /** The scheme of the API host: https in a release. The setting "casa.api.https" overrides it. */
    val USE_HTTPS: Boolean get() = System.getProperty("casa.api.https")?.toBoolean() ?: true
    const val BUILD_TYPE = "release"
    const val TBTC_SUBACCOUNTS_ENABLED = false
    const val SCREENSHOTS_DISABLED = true
    const val BUY_BITCOIN_ENABLED = true
    const val DISABLE_BUY_BTC_MOBILE_KEY_CHECK = false
    const val BUY_BITCOIN_MIN_USD = 10.0
}
