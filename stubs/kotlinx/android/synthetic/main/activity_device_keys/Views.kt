// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_device_keys (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_device_keys

import android.app.Activity
import android.view.ViewGroup
import casa.keys.vault.R

val Activity.vg_key_list_container: ViewGroup get() = findViewById<ViewGroup>(R.id.vg_key_list_container)!!
