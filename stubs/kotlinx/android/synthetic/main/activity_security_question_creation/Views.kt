// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_security_question_creation (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_security_question_creation

import android.app.Activity
import android.view.ViewGroup
import casa.keys.vault.R

val Activity.vg_security_question_container: ViewGroup get() = findViewById<ViewGroup>(R.id.vg_security_question_container)!!
