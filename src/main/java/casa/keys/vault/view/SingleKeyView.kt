/*
 * Shows the card for the device group labelled "Phone": its keyset title, either a call-to-action
 * button or a tooltip in its place, and dimming when the group is empty. render() reads the app
 * state and finds that group. It then gets the group's state from the keyset composite and
 * combines the group status with the first key's status to pick the button text through
 * ctaTextResource. The group state is stored in the card's and button's tags, so the click
 * handlers read it back and open the key-info, device-status or transfer screen. The two label
 * helpers at the end map the same pair of statuses to an icon, and to a text and a colour.
 */
package casa.keys.vault.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.DeviceGroupStatus.Key
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.PhoneWalletKeyInfoActivity
import casa.keys.vault.activity.TransferInfoActivity
import casa.keys.vault.model.User
import casa.keys.vault.model.keysetLabelAndTierToTitleRes
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inflateChild

import org.jetbrains.anko.textResource

@SuppressLint("ViewConstructor")
class SingleKeyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    // The layout has to be inflated before the views below are looked up
    init {
        inflateChild(R.layout.custom_single_key)
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs this view.
     */
    private val mainHandler = Handler()
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these lookups see
     * the children inflated by the first init block.
     */
    private val btnKeyStateButton: Button = findViewById(R.id.btn_cta)
    private val vgCard: ViewGroup = findViewById(R.id.vg_singlekey_card_container)

    /**
     * This must follow the fields above; rendering any earlier would touch views that are not yet
     * assigned.
     */
    init {
        render()
    }

    override fun render() {
        appState?.let { render(it) }
    }

    private fun render(appState: CasaReduxState) {
        // The group is matched by the exact label "Phone". With no such group, or no group list at
        // all, the method returns and the view keeps whatever it last showed.
        val deviceGroup = appState.deviceGroups?.find { it.label == "Phone" } ?: return

        // With no composite, or no state for this group id, nothing is updated.
        val deviceGroupState = Dispatcher.keysetComposite?.deviceGroupState(deviceGroup.id) ?: return
        val groupStatus = deviceGroupState.status

        // Only the first key is used. If the key list is empty or its status is null, the whole
        // block is skipped, including the title and the click handlers.
        deviceGroupState.keys.firstOrNull()?.status?.let { keyStatus ->
            findViewById<TextView>(R.id.tv_keyset_name).textResource =
                keysetLabelAndTierToTitleRes(deviceGroup.label, appState.user?.tier ?: User.Tier.Silver)

            // The tag carries this render's state, so the listener reads the latest group state at
            // click time.
            vgCard.tag = deviceGroupState
            vgCard.setOnClickListener {
                onCardClick(it.tag)
            }
            // A non-null string shows the button and hides the tooltip; null does the reverse. For
            // example, a group that isn't TransferRequired with key status SetupIncomplete gives
            // null, so the tooltip shows.
            ctaTextResource(groupStatus, keyStatus)?.let { ctaResId ->
                findViewById<ViewGroup>(R.id.vg_tooltip).visibility = View.GONE
                btnKeyStateButton.textResource = ctaResId
                btnKeyStateButton.visibility = View.VISIBLE
                btnKeyStateButton.tag = deviceGroupState
                btnKeyStateButton.setOnClickListener {
                    onCtaClick(it.tag as DeviceGroupState)
                }
            } ?: run {
                btnKeyStateButton.visibility = View.GONE
                findViewById<ViewGroup>(R.id.vg_tooltip).visibility = View.VISIBLE
            }
            // Only the Empty status is drawn at half opacity; every other status is fully opaque.
            vgCard.alpha = when (groupStatus) {
                DeviceGroupStatus.UnRestricted.Incomplete.Empty -> 0.5f
                else -> 1.0f
            }
        }
    }

    private fun onCardClick(tag: Any?) {
        // A tag that is null or not a DeviceGroupState makes the click a no-op.
        val deviceGroupState = tag as? DeviceGroupState ?: return
        val keyStatus = deviceGroupState.keys.firstOrNull()?.status

        // SetupIncomplete opens the key-info screen and any other status opens device status. Both
        // happen only when the hosting activity is a BaseActivity.
        if (keyStatus == Key.Status.SetupIncomplete) {
            (activity as? BaseActivity)?.let {
                it.horizStartActivity(
                    PhoneWalletKeyInfoActivity.intent(it, deviceGroupState.deviceGroup.id)
                )
            }
        } else {
            (activity as? BaseActivity)?.let {
                it.horizStartActivity(
                    DeviceStatusActivity.intent(
                        activity!!,
                        "a",
                        deviceGroupState.deviceGroup.id,
                        true
                    )
                )
            }
        }
    }

    private fun onCtaClick(deviceGroupState: DeviceGroupState) {
        // Group status is checked before key status, so TransferRequired always opens the transfer
        // screen. It matches the case in which ctaTextResource gives the funds-transfer text.
        if (deviceGroupState.status == DeviceGroupStatus.UnRestricted.TransferRequired) {
            activity?.horizStartActivity(TransferInfoActivity.intent(activity!!, deviceGroupState.deviceGroup.id))
        } else {
            val keyStatus = deviceGroupState.keys.firstOrNull()?.status
            if (keyStatus == Key.Status.SetupIncomplete) {
                (activity as? BaseActivity)?.let {
                    it.horizStartActivity(
                        PhoneWalletKeyInfoActivity.intent(
                            it,
                            deviceGroupState.deviceGroup.id
                        )
                    )
                }
            } else {
                (activity as? BaseActivity)?.let {
                    it.horizStartActivity(
                        DeviceStatusActivity.intent(
                            activity!!,
                            "a",
                            deviceGroupState.deviceGroup.id,
                            true
                        )
                    )
                }
            }
        }
    }
    companion object : LoggerCompanion(SingleKeyView::class)
}

@StringRes
fun ctaTextResource(deviceGroupStatus: DeviceGroupStatus, multiSigState: Key.Status): Int? {
    return when(deviceGroupStatus) {
        DeviceGroupStatus.UnRestricted.TransferRequired -> R.string.begin_funds_transfer_caret
        else -> {
            when (multiSigState) {
                Key.Status.KeyMismatch -> R.string.restore_backup_caret
                Key.Status.NotBackedUp -> R.string.backup_wallet_caret
                else -> null
            }
        }
    }
}

@DrawableRes
fun labelIconResource(deviceGroupStatus: DeviceGroupStatus, multiSigState: Key.Status): Int {
    return when {
        deviceGroupStatus == DeviceGroupStatus.UnRestricted.TransferRequired -> R.drawable.ic_pink_exclamation
        else -> {
            when (multiSigState) {
                Key.Status.KeyMismatch -> R.drawable.ic_pink_exclamation
                Key.Status.Compromised -> R.drawable.ic_pink_exclamation
                Key.Status.NotBackedUp -> R.drawable.ic_pink_exclamation
                Key.Status.SetupIncomplete -> R.drawable.ic_black_exclamation
                else -> R.drawable.ic_green_check_circle
            }
        }
    }
}

/**
 * KeyMismatch and Compromised share the setup-incomplete text. Only the fallback, the secure text,
 * uses grey; every other case is black.
 */
fun labelTextResourceAndColorResource(deviceGroupStatus: DeviceGroupStatus, multiSigState: Key.Status): Pair<Int, Int> = when {
    deviceGroupStatus == DeviceGroupStatus.UnRestricted.TransferRequired -> R.string.funds_transfer_required to R.color.text_black
    else -> {
        when (multiSigState) {
            Key.Status.KeyMismatch -> R.string.setup_incomplete_caps to R.color.text_black
            Key.Status.Compromised -> R.string.setup_incomplete_caps to R.color.text_black
            Key.Status.NotBackedUp -> R.string.not_backed_up_caps to R.color.text_black
            Key.Status.SetupIncomplete -> R.string.begin_phone_key_setup to R.color.text_black
            else -> R.string.secure_caps to R.color.text_grey
        }
    }
}
