/*
 * Shows one key's details for a location: its public key text, a derivation path unless the
 * location type is "e", and a master fingerprint when one is present. All inputs come from Intent
 * extras written by intent(). onCreate reads them lazily after the layout is set and injection has
 * run. The key arrives as JSON and is deserialized with parser into a Key. Long-pressing the
 * public key or the path copies its text to the clipboard and shows a toast.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.Keys
import casa.keys.vault.R
import casa.keys.vault.model.Key
import casa.keys.vault.ui.setLocationTypeImageAndBG
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.inject
import kotlinx.android.synthetic.main.activity_device_key_detail.*
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast
import javax.inject.Inject

class DeviceKeyDetailActivity : HorizontalTransitionActivity() {
    @Inject lateinit var keys: Keys

    /**
     * Each extra is read on first access, and the cast to a non-null String throws if the extra is
     * absent, so the Activity must be started with every extra that intent() supplies.
     */
    val keyObjJson by lazy { intent.extras?.get("key_obj") as String }
    val locationType by lazy { intent.extras?.get("location_type") as String }
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }
    val name by lazy { intent.extras?.get("name") as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_key_detail)

        inject()

        find<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        setStatusBarColor(R.color.black)

        setLocationTypeImageAndBG(
            find<ImageView>(R.id.location_image),
            locationType
        )

        val key = parser.deserialize(keyObjJson, Key::class) as Key

        find<TextView>(R.id.location_title).text = name
        tv_xpub.text = key.ypub

        // Returning true marks the long press as consumed.
        tv_xpub.setOnLongClickListener {
            copyToClipboard(tv_xpub.text.toString(), "xpub")
            toast(R.string.copied_pubkey_to_clipboard)
            true
        }

        // The "e" location type shows no derivation path
        if (locationType == "e") {
            tv_derivation_path.visibility = View.GONE
            tv_derivation_path_label.visibility = View.GONE
        } else {
            // Joins the root and three path parts with slashes, so if the parts render as 84, 0
            // and 1 the text is m/84/0/1.
            tv_derivation_path.text = listOf("m", key.keyPathPurposeDisplay, key.keyPathCoinTypeDisplay, key.keyPathAccount).joinToString("/")
            tv_derivation_path.setOnLongClickListener {
                copyToClipboard(tv_derivation_path.text.toString(), "derivation path")
                toast(R.string.copied_path_to_clipboard)
                true
            }
        }

        // Visibility is set in both branches, so the result does not depend on the layout's
        // starting state.
        key.masterFingerprint?.let { xfp ->
            tv_master_fingerprint_label.visibility = View.VISIBLE
            tv_master_fingerprint_value.visibility = View.VISIBLE

            tv_master_fingerprint_value.text = xfp
        } ?: let {
            tv_master_fingerprint_label.visibility = View.GONE
            tv_master_fingerprint_value.visibility = View.GONE
        }
    }

    companion object {
        fun intent(context: Context, locationType: String, keyObjJson: String, deviceGroupId: String, name: String): Intent {
            return context.intentFor<DeviceKeyDetailActivity>(
                "location_type" to locationType,
                "key_obj" to keyObjJson,
                "device_group_id" to deviceGroupId,
                "name" to name
            )
        }
    }
}
