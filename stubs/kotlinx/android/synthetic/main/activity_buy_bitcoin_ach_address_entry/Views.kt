// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_buy_bitcoin_ach_address_entry (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_buy_bitcoin_ach_address_entry

import android.app.Activity
import android.widget.EditText
import casa.keys.vault.R

val Activity.input_address1: EditText get() = findViewById<EditText>(R.id.input_address1)!!
val Activity.input_address2: EditText get() = findViewById<EditText>(R.id.input_address2)!!
val Activity.input_city: EditText get() = findViewById<EditText>(R.id.input_city)!!
val Activity.input_postal: EditText get() = findViewById<EditText>(R.id.input_postal)!!
val Activity.input_state: EditText get() = findViewById<EditText>(R.id.input_state)!!
