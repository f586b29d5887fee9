// Stand-in for the kotlinx.android.synthetic view accessors of layout activity_device_status (Kotlin Android Extensions, removed from Kotlin).
package kotlinx.android.synthetic.main.activity_device_status

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.R

/**
 * Each accessor throws when the view is missing, whereas Kotlin's synthetic accessors gave null
 * and cached found views.
 */
val Activity.image: ImageView get() = findViewById<ImageView>(R.id.image)!!
val Activity.img_backup_icon: ImageView get() = findViewById<ImageView>(R.id.img_backup_icon)!!
val Activity.recycler_view: RecyclerView get() = findViewById<RecyclerView>(R.id.recycler_view)!!
val Activity.tv_backup_text: TextView get() = findViewById<TextView>(R.id.tv_backup_text)!!
val Activity.tv_device_status: TextView get() = findViewById<TextView>(R.id.tv_device_status)!!
val Activity.tv_device_status_text: TextView get() = findViewById<TextView>(R.id.tv_device_status_text)!!
val Activity.tv_subtitle: TextView get() = findViewById<TextView>(R.id.tv_subtitle)!!
val Activity.tv_title: TextView get() = findViewById<TextView>(R.id.tv_title)!!
val Activity.vg_backup: View get() = findViewById<View>(R.id.vg_backup)!!
