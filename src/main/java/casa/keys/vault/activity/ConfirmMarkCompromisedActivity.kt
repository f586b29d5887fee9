/*
 * Asks the user to confirm marking a key as compromised and returns the answer to the caller as
 * the screen's finishing result. The caller builds the launch intent with the companion's intent
 * function, which stores the coin's short code. The lazy coin property reads that code back when
 * onCreate first uses it, and picks the coin-specific explanation layout to insert into the shared
 * container.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Confirm user sure they want a key marked as compromised and nuked
 */
class ConfirmMarkCompromisedActivity : HorizontalTransitionActivity() {

   @Suppress("NOTHING_TO_INLINE")
   companion object : LoggerCompanion(ConfirmMarkCompromisedActivity::class) {

      /**
       * Stores the coin's short code under "coin_type", the key that the coin property reads back.
       */
      inline fun intent(context: Context, coin: Coin): Intent =
            AnkoInternals.createIntent(context, ConfirmMarkCompromisedActivity::class.java, arrayOf(
                  "coin_type" to coin.shortCode
            ))
   }

   /**
    * Throws on first access if the extra is missing, because a null value cannot be cast to
    * String, or if fromShortCode yields null for the code.
    */
   val coin: Coin by lazy { Coin.fromShortCode(
         intent.extras?.get("coin_type") as String)!! }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_confirm_mark_compromised)
      setupForDarkBackgroundWizard()

      // This when is used as an expression without an else, so its branches must cover every Coin;
      // each network's test variant shares that network's layout.
      val layoutId = when (coin) {
         Bitcoin, TestBitcoin -> R.layout.partial_confirm_mark_compromised_btc
         Ethereum, TestEthereum -> R.layout.partial_confirm_mark_compromised_eth
      }
      find<ViewGroup>(R.id.vg_content_container).inflateChild(layoutId)

      // Each button finishes the screen, so the caller only needs to read the result to know
      // whether the user confirmed or backed out.
      onClick(casa.keymaster.R.id.btn_primary) { finishWithOK() }
      onClick(R.id.btn_secondary) { finishWithCanceled() }
   }

}
