/*
 * Lists the keys of one device group and location type, and opens a detail screen for the key that
 * is tapped. onCreate fills the header from the shared app state, then asks repository for the
 * current keys. In the success callback it inflates one row for each key that passes the
 * feature-flag filter. Each row holds its Key as the tag and its title under a second tag. onClick
 * reads both back, serializes the Key with parser and starts DeviceKeyDetailActivity with the same
 * locationType and deviceGroupId.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.locationName
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.composite.FeatureFlagComposite
import casa.keys.vault.ui.horizActivityTransition
import casa.keys.vault.ui.setLocationTypeImageAndBG
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import java.text.MessageFormat
import kotlinx.android.synthetic.main.activity_device_keys.*
import kotlinx.android.synthetic.main.item_active_key.view.*
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory

class DeviceKeysActivity : HorizontalTransitionActivity(), View.OnClickListener {
    val locationType by lazy { intent.extras?.get("location_type") as String }
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_keys)

        inject()

        find<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        setStatusBarColor(R.color.black)

        // The header is filled only when a Dispatcher instance, its app state and a group with
        // this id all exist; otherwise the layout's own header stays.
        Dispatcher.instance?.appState?.let { appState ->
            appState.deviceGroupForId(deviceGroupId)?.let { deviceGroup ->
                setLocationTypeImageAndBG(
                    find<ImageView>(R.id.location_image),
                    locationType,
                    deviceGroup.label
                )

                find<TextView>(R.id.location_title).text = locationName(deviceGroup, resources, locationType)
            }
        }

        // If repository is null, no request is made and the list stays empty. Errors are only
        // logged. The success callback clears the container first, so a repeated delivery replaces
        // the rows instead of adding to them.
        repository?.getCurrentDeviceKeys(deviceGroupId, locationType, { keys ->
            vg_key_list_container.removeAllViews()

            // When no key has a label, titles use the plain blank_account form. Once any key has a
            // label, unlabeled keys are titled with the primary_titlecase string instead.
            val hasLabeledAccount = keys.any { it.walletAccountCollectionLabel != null }

            // With no composite or no flag set, the filter below keeps every key.
            val compositeVal = appState?.composite()
            val featureFlagComposite = compositeVal?.featureFlagComposite

            keys
                .filter {
                    // keys with purpose 44 or 45 are hidden while the Ethereum feature is disabled
                    compositeVal == null
                        || featureFlagComposite == null
                        || featureFlagComposite.isFeatureEnabled(FeatureFlagComposite.Feature.Ethereum)
                        || (it.keyPathPurpose != 45 && it.keyPathPurpose != 44)
                }
                .forEach { key ->
                    val txt = key.coinType

                    vg_key_list_container.inflateChild(R.layout.item_active_key).apply {
                        // For coin type BTC and two keys labeled null and Savings, the titles are
                        // blank_label_account filled first with BTC and the primary string, then
                        // with BTC and Savings. MessageFormat.format fills {0}-style placeholders.
                        tv_title.text = if (!hasLabeledAccount) {
                            MessageFormat.format(getString(R.string.blank_account), txt)
                        } else if (key.walletAccountCollectionLabel == null) {
                            getString(R.string.blank_label_account, txt, getString(R.string.primary_titlecase))
                        } else {
                            getString(R.string.blank_label_account, txt, key.walletAccountCollectionLabel)
                        }
                        tag = key
                        // The title is stored as a CharSequence. onClick casts it to String and
                        // passes an empty name if that cast fails.
                        setTag(casa.keymaster.R.id.name, tv_title.text)
                        setOnClickListener(this@DeviceKeysActivity)
                    }
                }
        }, { err ->
            logger.error(err.message, err)
        })
    }

    override fun onClick(v: View?) {
        v?.let {
            startActivity(DeviceKeyDetailActivity.intent(
                this,
                locationType,
                parser.serialize(v.tag),
                deviceGroupId,
                v.getTag(casa.keymaster.R.id.name) as? String ?: ""
            ))

            horizActivityTransition()
        }
    }

    companion object {
        val logger = LoggerFactory.getLogger(DeviceKeysActivity::class.java)

        fun intent(context: Context, locationType: String, deviceGroupId: String): Intent {
            return context.intentFor<DeviceKeysActivity>(
                "location_type" to locationType,
                "device_group_id" to deviceGroupId
            )
        }
    }
}
