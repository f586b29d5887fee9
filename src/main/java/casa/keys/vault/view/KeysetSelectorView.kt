/*
 * Builds a horizontal keyset selector inside a Redux frame layout, rebuilding its children from
 * the dispatcher's keyset composite each time render runs. When the composite reports a Silver
 * user without other device groups, a fixed two-item layout (phone wallet and Basic Multisig) is
 * shown. Otherwise one button per device group state is inflated into a scrolling container. Taps
 * update the items' selected flags and pass the chosen index and device group status to the
 * hosting MainActivity. The initial selection is read back from that activity's
 * currentKeysetSelectedItem.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Name
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.safeLet
import casa.keys.vault.ui.deviceGroupStatusToDisplayStr
import casa.keys.vault.ui.deviceGroupStatusToIcon
import casa.keys.vault.ui.focusOnView
import casa.keys.vault.ui.processAllViews
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inflateChild

class KeysetSelectorView @JvmOverloads constructor (
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {
    companion object : LoggerCompanion(KeysetSelectorView::class)

    /**
     * This is the container that houses all the keyset items, not the horizontal scroll view.
     */
    var itemContainer: ViewGroup? = null

    /**
     * Assigned only by renderMultipleKeysets and used to scroll the selected item into view.
     */
    var horizontalScrollView: HorizontalScrollView? = null

    init {
        // Populates the view at construction from whatever state the dispatcher holds at that
        // moment.
        render()
    }

    override fun render() {
        // Clears the previous render's children so repeated renders do not stack layouts.
        removeAllViews()

        // The `== true` comparison sends a null composite to the multi-keyset branch.
        if (Dispatcher.keysetComposite?.isSilverWithoutOtherDeviceGroups() == true) {
            renderSilverWithoutOtherDeviceGroups()
        } else {
            renderMultipleKeysets()
        }

        invalidate()
    }

    /**
     * Shown for Silver users without other device groups: a phone wallet item and a
     * Basic Multisig vault item.
     */
    private fun renderSilverWithoutOtherDeviceGroups() {
        // A null container tells positionSelection that this layout is showing, so it re-renders.
        itemContainer = null;

        val customLayout = inflateChild(R.layout.partial_silver_upsell)
        val walletKeysetView = customLayout.findViewById<ViewGroup>(R.id.vg_wallet)
        val vaultKeysetView = customLayout.findViewById<ViewGroup>(R.id.vg_vault)

        val composite = Dispatcher.keysetComposite
        // The phone state is found by label; if there is none, the icon keeps whatever the layout
        // defines.
        val state = composite
                ?.deviceGroupStates()
                ?.firstOrNull { it.deviceGroup.label == "Phone" }

        val label = walletKeysetView.findViewById<TextView>(R.id.label)
        label.text = deviceGroupStatusToDisplayStr(
                walletKeysetView.context,
                Name.ImplicitName("Phone"),
                User.Tier.Silver)

        state?.let {
            val icon = walletKeysetView.findViewById<ImageView>(R.id.icon)
            icon.setImageResource(deviceGroupStatusToIcon(it))
        }

        // Index 0 means the wallet item. If the host is not a MainActivity, `null == 0` is false,
        // so the wallet starts unselected and the vault item starts selected.
        walletKeysetView.isSelected = (activity as? MainActivity)?.currentKeysetSelectedItem == 0
        walletKeysetView.setOnClickListener {
            walletKeysetView.isSelected = true
            vaultKeysetView.isSelected = false
            // The selected flags are already switched before these lookups. If the phone group or
            // its state is missing, the activity is not notified.
            val phone = Dispatcher.instance?.let { it.appState }?.deviceGroupForLabel("Phone") ?: return@setOnClickListener
            val selectedState = Dispatcher.keysetComposite?.deviceGroupState(phone.id) ?: return@setOnClickListener
            (activity as? MainActivity)?.onKeysetSelected(0, selectedState.status)
        }

        val vaultLabel = vaultKeysetView.findViewById<TextView>(R.id.label)
        vaultLabel.text = deviceGroupStatusToDisplayStr(
                vaultKeysetView.context,
                Name.ImplicitName("Basic Multisig"),
                User.Tier.Silver)

        val vaultIcon = vaultKeysetView.findViewById<ImageView>(R.id.icon)
        vaultIcon.setImageResource(R.drawable.ic_basicmultisig_generic)

        vaultKeysetView.isSelected = (activity as? MainActivity)?.currentKeysetSelectedItem != 0
        // The vault item always reports index 1 with Restricted status, not a status taken from
        // the composite.
        vaultKeysetView.setOnClickListener {
            vaultKeysetView.isSelected = true
            walletKeysetView.isSelected = false
            (activity as? MainActivity)?.onKeysetSelected(1, DeviceGroupStatus.Restricted)
        }
    }

    private fun renderMultipleKeysets() {
        horizontalScrollView = inflateChild(R.layout.custom_keyset_selector) as HorizontalScrollView

        // Searches this view's hierarchy, which now includes the freshly inflated scroll view.
        itemContainer = findViewById(R.id.vg_item_container)

        val maybeStates = Dispatcher.keysetComposite?.deviceGroupStates()
        val maybeUser = Dispatcher.instance?.let { it.appState }?.user

        safeLet(maybeStates, maybeUser, itemContainer) { states, appUser, container ->
            if (container.childCount != states.size || container.childCount == 0) {
                states.forEachIndexed { index, deviceGroupState ->
                    val isBasicMultisig = deviceGroupState.deviceGroup.label == "Basic Multisig"
                    // Basic Multisig is skipped only when the stored flag is set and the user is
                    // not Gold. Skipped items leave gaps in the tags, e.g. hiding index 1 of 3
                    // leaves tags 0 and 2.
                    val hideMultisig = repository?.getBoolean("hide_basic_multisig") == true
                            && appUser.tier != User.Tier.Gold
                    if (isBasicMultisig && hideMultisig) {
                        return@forEachIndexed
                    }

                    val item = container.inflateChild(R.layout.partial_keyset_button)

                    val label = item.findViewById<TextView>(R.id.label)
                    label.text = deviceGroupStatusToDisplayStr(
                            item.context,
                            deviceGroupState.name,
                            appUser.tier)

                    val icon = item.findViewById<ImageView>(R.id.icon)
                    icon.setImageResource(deviceGroupStatusToIcon(deviceGroupState))

                    // The tag holds the index into the states list, which positionSelection later
                    // finds with findViewWithTag.
                    item.tag = index
                    item.setOnClickListener { this.positionSelection(index) }
                    (activity as? MainActivity)?.let {
                        if (index == it.currentKeysetSelectedItem) {
                            item.isSelected = true
                            horizontalScrollView?.let { scrollView ->
                                focusOnView(scrollView, item)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Position is the position of logical order of items in the list (not the android View position)
     */
    private fun positionSelection(position: Int) {
        // Clears the selected flag on all views before marking the new one.
        processAllViews { view ->
            view.isSelected = false
        }

        val container = itemContainer
        // A null or empty container, for example after the two-item layout, triggers a full
        // rebuild before the item lookup.
        if (container == null || container.childCount == 0) {
            render()
        }

        val item = findViewWithTag<View?>(position)
        item?.let {
            item.isSelected = true
            horizontalScrollView?.let { horizontalScrollView ->
                focusOnView(horizontalScrollView, item)
            }
        }

        // getOrNull makes an out-of-range position skip the activity callback instead of throwing.
        val maybeState = (Dispatcher.keysetComposite)
                ?.deviceGroupStates()?.getOrNull(position)

        safeLet(maybeState, activity as? MainActivity) { state, activity ->
            activity.onKeysetSelected(position, state.status)
        }
    }
}
