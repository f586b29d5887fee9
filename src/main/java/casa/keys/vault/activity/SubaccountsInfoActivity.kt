/*
 * Info screen about sub-accounts for one wallet group, whose id arrives in the wallet_group_id
 * extra built by intent(). onCreate looks up the wallet group and then its device group in the
 * dispatcher's app state. It fills the title and message with a vault label and the user's tier
 * limits. The primary button opens sub-account name entry for the same group, and an OK result
 * from there finishes this screen with OK too.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SubaccountsInfoActivity: HorizontalTransitionActivity() {

    companion object : LoggerCompanion(SubaccountsInfoActivity::class) {
        /**
         * Builds the intent shape this screen reads; the lazy walletGroupId property casts the
         * extra straight to String.
         */
        fun intent(context: Context, walletGroupId: String): Intent =
                context.intentFor<SubaccountsInfoActivity>("wallet_group_id" to walletGroupId)
    }

    /**
     * Read on first access; a missing extra fails the cast to non-null String and throws.
     */
    val walletGroupId by lazy {
        intent.extras?.get("wallet_group_id")  as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subaccounts_info)
        setStatusBarColor(R.color.black)
        inject()
        setupActionBarArrowOnly(this, R.color.white)

        val walletGroup = Dispatcher.instance?.appState?.walletGroupFromId(walletGroupId)

        // group is null when the dispatcher, the wallet group or its device group can't be found.
        val group = walletGroup?.let { walletGroup ->
            Dispatcher.instance?.appState?.deviceGroupFromId(walletGroup.deviceGroupId)
        }

        safeLet(group, Dispatcher.instance?.appState?.user) { deviceGroup, user ->
            val label = when (deviceGroup.label) {
                "Eth Basic Multisig" -> {
                    getString(R.string.vault_keyset_container_eth_vault_title)
                }
                "Basic Multisig" -> {
                    getString(R.string.vault_keyset_container_btc_vault_title)
                }
                "Key Shield" -> {
                    getString(R.string.vault_keyset_container_btc_vault_title)
                }
                "Eth Shield" -> {
                    getString(R.string.vault_keyset_container_eth_vault_title)
                }
                else -> {
                    getString(R.string.vault_keyset_container_btc_vault_title)
                }
            }
            findViewById<TextView>(casa.keymaster.R.id.tv_title).text = getString(R.string.create_a_new_subaccount_template, label)
            findViewById<TextView>(casa.keymaster.R.id.tv_msg).text =
                    getString(R.string.create_new_subaccount_msg_template, label, user.tier, user.tier.numSubAccounts.toString(),
                            resources.getQuantityString(R.plurals.subaccounts, user.tier.numSubAccounts))
        }

        onClick(R.id.btn_secondary) {
            browse("https://help.example/hc/en-us/articles/360059606511")
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivityForResult(SubAccountNameEntryActivity.intentCreate(this, walletGroupId), REQUEST_CODE_DEFAULT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the name entry screen closes this one with OK; other results go
        // to the default handling.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
