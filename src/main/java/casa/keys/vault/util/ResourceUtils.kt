/*
 * Maps app models to Android resources. Membership tiers, balance states and buy frequencies each
 * map to a drawable, colour or string resource ID, and two private maps turn two-letter country
 * and US state codes into string IDs. The mappers return bare IDs, which the caller resolves with
 * its own Context. Only the recurring-buy text and the API error message take a Context and return
 * finished text. Each `when` here has no else branch, so a constant added to one of these types
 * stops compilation until every `when` covers it.
 */
package casa.keys.vault.util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import casa.keys.vault.R
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.User
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.composite.BalanceComposite
import java.util.Locale
import org.joda.time.DateTime

/** The circle icon of a membership tier. */
@DrawableRes
fun User.Tier.getCircleIconRes(): Int = when (this) {
    // Diamond is pink, Platinum purple, Gold yellow and Silver white. The receiver is non-null, so
    // a caller holding a `User.Tier?` must deal with null first.
    User.Tier.Diamond -> R.drawable.ic_circle_pink
    User.Tier.Platinum -> R.drawable.ic_circle_purple
    User.Tier.Gold -> R.drawable.ic_yellow_circle
    User.Tier.Silver -> R.drawable.ic_circle_white
}

/** The tier's name in title case ("Gold"). */
@StringRes
fun User.Tier.getTitleCaseStringRes(): Int = when (this) {
    User.Tier.Diamond -> R.string.diamond_titlecase
    User.Tier.Platinum -> R.string.platinum_titlecase
    User.Tier.Gold -> R.string.gold_titlecase
    User.Tier.Silver -> R.string.silver_titlecase
}

/** The colour of a balance's status dot: teal while a purchase or a receive is pending, red for an archived balance. */
@ColorRes
fun BalanceComposite.BalanceState.getColor(): Int = when (this) {
    // Both pending states share one branch, so they show the same teal. With no else branch, these
    // three states must cover every BalanceState.
    BalanceComposite.BalanceState.PendingPurchase, BalanceComposite.BalanceState.PendingReceive -> R.color.gradient_teal
    BalanceComposite.BalanceState.ArchivedBalance -> R.color.alert_red
}

/** The frequency's name ("Weekly"). */
@StringRes
fun BuyFrequency.getTextResource(): Int = when (this) {
    BuyFrequency.OneTime -> R.string.buy_frequency_one_time
    BuyFrequency.Weekly -> R.string.buy_frequency_weekly
    BuyFrequency.BiWeekly -> R.string.buy_frequency_biweekly
    BuyFrequency.Monthly -> R.string.buy_frequency_monthly
}

/** The frequency in a sentence ("weekly", "every two weeks"). */
@StringRes
fun BuyFrequency.getShortDescTextResource(): Int = when (this) {
    // These are the same four cases as getTextResource but with their own string IDs, so the two
    // wordings can differ per language.
    BuyFrequency.OneTime -> R.string.buy_frequency_short_one_time
    BuyFrequency.Weekly -> R.string.buy_frequency_short_weekly
    BuyFrequency.BiWeekly -> R.string.buy_frequency_short_biweekly
    BuyFrequency.Monthly -> R.string.buy_frequency_short_monthly
}

/**
 * Unlike the ID mappers above, this needs a Context because it fills templates with runtime values
 * and returns the final text.
 */
object RecurringBuyStringUtils {
    /** When a recurring buy started at [createdAt] repeats: its weekday, or its day of the month. */
    fun getRecurringBuyFrequencyText(context: Context, createdAt: DateTime, buyFrequency: BuyFrequency): String {
        // This is the weekday name in the device's default locale: a createdAt on a Tuesday gives
        // "Tuesday" under an English locale.
        val weekday = createdAt.dayOfWeek().getAsText(Locale.getDefault())
        return when (buyFrequency) {
            // A one-time buy has no repeat, so it reuses the plain one-time name and ignores the
            // date.
            BuyFrequency.OneTime -> context.getString(R.string.buy_frequency_one_time)
            // Weekly and BiWeekly fill their templates with the same weekday; only the template
            // wording differs.
            BuyFrequency.Weekly -> context.getString(R.string.recurring_buy_weekly_template, weekday)
            BuyFrequency.BiWeekly -> context.getString(R.string.recurring_buy_biweekly_template, weekday)
            // Monthly passes the day of the month as an Int from 1 to 31, so a buy created on the
            // 15th fills the template with 15.
            BuyFrequency.Monthly -> context.getString(R.string.recurring_buy_monthly_template, createdAt.dayOfMonth)
        }
    }
}

/** The message of the API error behind [failure], or the generic error message. */
fun getApiErrorString(failure: Action.State.Finished.Failure, context: Context): String =
    (failure.e as? VaultApiError)?.errorResponse?.error?.message ?: context.getString(R.string.error_generic_msg)

/** The name of a country that the bank-purchase forms accept, by its two-letter code; null for another code. */
@StringRes
fun getCountryDisplayRes(countryCode: String): Int? = COUNTRY_NAMES[countryCode]

/** The name of a US state or territory, by its two-letter code; null for another code. */
@StringRes
fun getStateDisplayRes(stateCode: String): Int? = US_STATE_NAMES[stateCode]

/**
 * Keys are upper-case two-letter codes that Map.get matches exactly, so "us" yields null rather
 * than the US name.
 */
private val COUNTRY_NAMES = mapOf(
    "US" to R.string.country_us, "AU" to R.string.country_au, "AT" to R.string.country_at, "BE" to R.string.country_be,
    "CA" to R.string.country_ca, "CZ" to R.string.country_cz, "DK" to R.string.country_dk, "EE" to R.string.country_ee,
    "FI" to R.string.country_fi, "FR" to R.string.country_fr, "DE" to R.string.country_de, "GR" to R.string.country_gr,
    "HK" to R.string.country_hk, "IE" to R.string.country_ie, "IT" to R.string.country_it, "LV" to R.string.country_lv,
    "LT" to R.string.country_lt, "LU" to R.string.country_lu, "MX" to R.string.country_mx, "NL" to R.string.country_nl,
    "NZ" to R.string.country_nz, "NO" to R.string.country_no, "PL" to R.string.country_pl, "PT" to R.string.country_pt,
    "SK" to R.string.country_sk, "SI" to R.string.country_si, "ES" to R.string.country_es
)

/**
 * Besides states and DC, this holds territories such as PR, GU and VI. "CA" and "DE" also appear
 * in COUNTRY_NAMES, but each lookup reads only its own map: getStateDisplayRes("CA") gives
 * us_state_ca while getCountryDisplayRes("CA") gives country_ca.
 */
private val US_STATE_NAMES = mapOf(
    "AL" to R.string.us_state_al, "AK" to R.string.us_state_ak, "AS" to R.string.us_state_as, "AZ" to R.string.us_state_az,
    "AR" to R.string.us_state_ar, "CA" to R.string.us_state_ca, "CO" to R.string.us_state_co, "DE" to R.string.us_state_de,
    "DC" to R.string.us_state_dc, "FM" to R.string.us_state_fm, "FL" to R.string.us_state_fl, "GA" to R.string.us_state_ga,
    "GU" to R.string.us_state_gu, "ID" to R.string.us_state_id, "IL" to R.string.us_state_il, "IN" to R.string.us_state_in,
    "IA" to R.string.us_state_ia, "KS" to R.string.us_state_ks, "KY" to R.string.us_state_ky, "LA" to R.string.us_state_la,
    "ME" to R.string.us_state_me, "MH" to R.string.us_state_mh, "MD" to R.string.us_state_md, "MA" to R.string.us_state_ma,
    "MI" to R.string.us_state_mi, "MN" to R.string.us_state_mn, "MS" to R.string.us_state_ms, "MO" to R.string.us_state_mo,
    "MT" to R.string.us_state_mt, "NE" to R.string.us_state_ne, "NV" to R.string.us_state_nv, "NJ" to R.string.us_state_nj,
    "NM" to R.string.us_state_nm, "NC" to R.string.us_state_nc, "ND" to R.string.us_state_nd, "MP" to R.string.us_state_mp,
    "OH" to R.string.us_state_oh, "OK" to R.string.us_state_ok, "OR" to R.string.us_state_or, "PW" to R.string.us_state_pw,
    "PA" to R.string.us_state_pa, "PR" to R.string.us_state_pr, "RI" to R.string.us_state_ri, "SC" to R.string.us_state_sc,
    "SD" to R.string.us_state_sd, "TN" to R.string.us_state_tn, "UT" to R.string.us_state_ut, "VI" to R.string.us_state_vi,
    "WA" to R.string.us_state_wa, "WV" to R.string.us_state_wv, "WI" to R.string.us_state_wi, "WY" to R.string.us_state_wy
)
