// Stand-in for the kotlinx.android.synthetic view accessors of layout item_active_key (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.item_active_key.view

import android.view.View
import android.widget.TextView
import casa.keys.vault.R

val View.tv_title: TextView get() = findViewById<TextView>(R.id.tv_title)!!
