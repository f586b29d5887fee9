package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.TransactionComposite

val TransactionComposite.Fees.Speed.timeTextResource: Int
    get() {

        // There is no else branch, so every Speed value needs its own mapping here; Custom uses
        // the cheapest-time text.
        return when (this) {
            TransactionComposite.Fees.Speed.Fast -> R.string.fast_fee_time
            TransactionComposite.Fees.Speed.Normal -> R.string.normal_fee_time
            TransactionComposite.Fees.Speed.Slow -> R.string.slow_fee_time
            TransactionComposite.Fees.Speed.Custom -> R.string.cheapest_fee_time
        }
    }
