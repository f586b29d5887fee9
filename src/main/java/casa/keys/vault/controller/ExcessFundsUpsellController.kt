/*
 * Builds an upsell screen whose message and buttons depend on a keyset label and a user tier.
 * build() stores both values in the controller's args, and onCreateView reads them back when the
 * view is created. The pair selects a message and a flag. The flag decides whether the main button
 * opens a web page or dismisses the screen through MainActivity, and whether a secondary button is
 * kept. If safeLet produces null, for example when an arg is absent, a blank View is returned
 * instead of the layout.
 */
package casa.keys.vault.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.safeMessage
import casa.keys.vault.model.User
import casa.keys.vault.safeLet
import com.bluelinelabs.conductor.Controller
import org.jetbrains.anko.browse
import org.jetbrains.anko.textResource

class ExcessFundsUpsellController: Controller() {

  companion object: LoggerCompanion(ExcessFundsUpsellController::class) {

    /**
     * The two keys written here are the ones onCreateView reads back, so renaming one means
     * changing both places; the tier is stored as a Serializable.
     */
    fun build(
      deviceGroupLabel: String,
      currentUserTier: User.Tier
    ): ExcessFundsUpsellController {
      return ExcessFundsUpsellController().apply {
        args.putString( "keyset_label", deviceGroupLabel)
        args.putSerializable("tier", currentUserTier)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return safeLet(
      args["keyset_label"] as String?,
      args["tier"]
    ) { deviceGroupLabel, tier ->

      val (willDirectClientToCasaSupport, messageRes) = when {
        // The branches do not overlap, so their order does not matter. For example, "Phone" with
        // Silver yields (true, phone_silver), and the main button then becomes a link; any other
        // combination, such as "Basic Multisig" with Silver, falls to the else pair.
        deviceGroupLabel == "Phone" && tier == User.Tier.Silver -> {
          true to R.string.excess_funds_upsell_phone_silver
        }
        deviceGroupLabel == "Phone" && tier == User.Tier.Gold -> {
          false to R.string.excess_funds_upsell_phone_gold
        }
        deviceGroupLabel == "Phone" && (tier == User.Tier.Platinum || tier == User.Tier.Diamond) -> {
          false to R.string.excess_funds_upsell_phone_plat_diamond
        }
        deviceGroupLabel == "Basic Multisig" && tier == User.Tier.Gold -> {
          true to R.string.excess_funds_upsell_basic_multi_gold
        }
        deviceGroupLabel == "Basic Multisig" && (tier == User.Tier.Platinum || tier == User.Tier.Diamond) -> {
          false to R.string.excess_funds_upsell_basic_multi_plat_diamond
        }
        else -> false to R.string.excess_funds_upsell_basic_multi_plat_diamond
      }

      inflater.inflate(R.layout.controller_excess_funds_upsell, container, false).apply {

        // A tap anywhere on the root view dismisses the screen, but only when the host is
        // MainActivity; in any other host the tap does nothing.
        setOnClickListener {
          (activity as? MainActivity)?.apply {
            clearContentController()
          }
        }

        // A failed view lookup or text update is logged here, and the partly configured view is
        // still returned rather than crashing.
        try {

          findViewById<TextView>(R.id.text)
            .apply {
              textResource = messageRes
            }

          findViewById<Button>(R.id.btn_continue).apply {

            if (willDirectClientToCasaSupport) {
              textResource = R.string.contact_client_services
              setOnClickListener {
                (activity as? BaseActivity)?.apply {
                  browse("http://contact.example/meetings/advisor/meet-with-us")
                }
              }
            } else {
              textResource = android.R.string.ok
              setOnClickListener {
                (activity as? MainActivity)?.apply {
                  clearContentController()
                }
              }
            }
          }

          // Among the branches above, only "Basic Multisig" with Gold gives Gold together with a
          // true flag, so only that case keeps the secondary button.
          if (tier == User.Tier.Gold && willDirectClientToCasaSupport) {
            findViewById<View>(R.id.btn_secondary)
              .apply {
                setOnClickListener {
                  (activity as? ReduxBaseActivity)?.apply {
                    browseWithHandoffToken("https://vault.example/gold?pk_campaign=silver-cycle-warning&pk_source=vault&pk_medium=app")
                  }
                }
              }
          } else {
            findViewById<View>(R.id.btn_secondary)
              .apply {
                visibility = View.GONE
              }
          }
        } catch (e: Exception) {
          logger.error(e.safeMessage, e)
        }


      }
    } ?: View(container.context)
  }

}
