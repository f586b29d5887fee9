// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_device_key_detail (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_device_key_detail

import android.app.Activity
import android.widget.TextView
import casa.keys.vault.R

val Activity.tv_derivation_path: TextView get() = findViewById<TextView>(R.id.tv_derivation_path)!!
val Activity.tv_derivation_path_label: TextView get() = findViewById<TextView>(R.id.tv_derivation_path_label)!!
val Activity.tv_master_fingerprint_label: TextView get() = findViewById<TextView>(R.id.tv_master_fingerprint_label)!!
val Activity.tv_master_fingerprint_value: TextView get() = findViewById<TextView>(R.id.tv_master_fingerprint_value)!!
val Activity.tv_xpub: TextView get() = findViewById<TextView>(R.id.tv_xpub)!!
