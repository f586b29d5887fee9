package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.TransactionComposite

/**
 * There is no else branch, so a new Speed must get a title here before this compiles.
 */
fun TransactionComposite.Fees.Speed.getDisplayTitle(): Int = when (this) {
    TransactionComposite.Fees.Speed.Fast -> R.string.fast_fee_title
    TransactionComposite.Fees.Speed.Normal -> R.string.normal_fee_title
    TransactionComposite.Fees.Speed.Slow -> R.string.slow_fee_title
    TransactionComposite.Fees.Speed.Custom -> R.string.custom_fee_title
}
