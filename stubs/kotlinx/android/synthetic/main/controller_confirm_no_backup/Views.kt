// Stand-in for the kotlinx.android.synthetic view accessors of layout controller_confirm_no_backup (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.controller_confirm_no_backup

import android.app.Activity
import android.widget.TextView
import casa.keys.vault.R

val Activity.btn_go_back: TextView get() = findViewById<TextView>(R.id.btn_go_back)!!
