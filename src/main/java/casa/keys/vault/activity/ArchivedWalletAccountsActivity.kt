/*
 * Lists archived wallet accounts for either a wallet group or a wallet account collection,
 * depending on which id extra the launching intent carries. The ids are read lazily from the
 * intent, and the matching one is handed to the archived accounts view before it renders. The
 * toolbar title is derived from app state. The two companion factories each set exactly one of the
 * two extras.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.deviceGroupStatusToDisplayStr
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inject
import casa.keys.vault.view.ArchivedWalletAccountsView
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals

class ArchivedWalletAccountsActivity : ReduxHorizontalTransitionActivity() {

    override fun render() {
        // Not needed
    }

    /**
     * Read on first access, which happens in onCreate once the intent is available; null when the
     * screen was started through intentWalletAccountCollection.
     */
    val walletGroupId: String? by lazy {
        intent.extras?.get("wallet_group_id") as String?
    }

    val walletAccountCollectionId: String? by lazy {
        intent.extras?.get("wallet_account_collection_id") as String?
    }

    private val archivedWalletAccountsView: ArchivedWalletAccountsView by lazy {
        find<ArchivedWalletAccountsView>(R.id.archived_accounts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_wallet_accounts)
        inject()

        setupActionBarArrowOnly(this, R.color.white)
        setStatusBarColor(R.color.black)

        // A wallet group id takes precedence if both extras are present; with neither, nothing is
        // rendered and the title stays unset.
        if (walletGroupId != null) {
            // For a group with no account collections, the title comes from its device group state
            // and the user's tier; any other group gets the primary-account title.
            safeLet(appState?.user, Dispatcher.keysetComposite?.deviceGroupState(appState?.deviceGroupForWalletGroupId(walletGroupId!!)?.id?:""),
                    appState?.walletGroupFromId(walletGroupId!!)) { user, deviceGroupState, walletGroup ->

                find<TextView>(R.id.tv_toolbar_title).text = if (walletGroup.walletAccountCollections.isEmpty())
                    deviceGroupStatusToDisplayStr(this, deviceGroupState.name, user.tier)
                else
                    getString(R.string.primary_account_titlecase)
            }

            archivedWalletAccountsView.walletGroupId = walletGroupId
            archivedWalletAccountsView.render()
        } else if (walletAccountCollectionId != null) {
            // Here the title is just the collection's label; the user is looked up but not used.
            safeLet(appState?.user, appState?.walletAccountCollectionFromId(walletAccountCollectionId!!)) { _, walletAccountCollection ->
                find<TextView>(R.id.tv_toolbar_title).text = walletAccountCollection.label
            }

            archivedWalletAccountsView.walletAccountCollectionId = walletAccountCollectionId
            archivedWalletAccountsView.render()
        }
    }

    companion object : LoggerCompanion(ArchivedWalletAccountsActivity::class) {
        fun intentWalletGroup(context: Context, walletGroupId: String): Intent {
            return AnkoInternals.createIntent(context, ArchivedWalletAccountsActivity::class.java, arrayOf("wallet_group_id" to walletGroupId))
        }

        fun intentWalletAccountCollection(context: Context, wallAccountCollectionId: String): Intent {
            return AnkoInternals.createIntent(context, ArchivedWalletAccountsActivity::class.java, arrayOf("wallet_account_collection_id" to wallAccountCollectionId))
        }
    }
}
