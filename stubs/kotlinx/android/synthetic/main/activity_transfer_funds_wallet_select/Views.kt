// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_transfer_funds_wallet_select (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_transfer_funds_wallet_select

import android.app.Activity
import android.view.ViewGroup
import casa.keys.vault.R

val Activity.wallet_list_container: ViewGroup get() = findViewById<ViewGroup>(R.id.wallet_list_container)!!
