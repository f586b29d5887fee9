package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.composite.KeysetAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.safeLet
import casa.keys.vault.ui.deviceGroupStatusToDisplayStr
import casa.keys.vault.ui.showSecurityReviewActionBottomSheet
import casa.keys.vault.util.appState
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.view.DebouncedOnClickListener
import java.util.Observable
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class MultiSigSecurityReviewActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(MultiSigSecurityReviewActivity::class) {

        const val IS_SINGLE_KEY = "is_single_key"

        fun intent(
            context: Context, keysetLabel: String, isSingleKey: Boolean = false
        ): Intent =
            AnkoInternals.createIntent(
                context, MultiSigSecurityReviewActivity::class.java,
                arrayOf("keyset_label" to keysetLabel, IS_SINGLE_KEY to isSingleKey)
            )

    }

    /**
     * The cast throws if the extra is missing; intent() always sets both extras.
     */
    val keysetLabel: String by lazy { intent.extras?.get("keyset_label") as String }

    val isSingleKey: Boolean by lazy { intent.extras?.get(IS_SINGLE_KEY) as Boolean }

    var keysetViewRouter: KeysetViewRouter? = null

    var keySetStatusText: TextView? = null
    var keySetStatusIcon: ImageView? = null
    var keySetTitle: TextView? = null
    var keyListContainer: ViewGroup? = null
    var vgSetupInheritance: ViewGroup? = null
    var ivMoreMenu: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setStatusBarColor(R.color.black)

        keysetViewRouter = KeysetViewRouter(this)

        setContentView(R.layout.controller_multisig_security_review)

        keySetStatusText = findViewById(R.id.status_text)
        keySetStatusIcon = findViewById(R.id.status_dot)
        keySetTitle = findViewById(R.id.title)
        keyListContainer = findViewById(R.id.key_list_container)
        vgSetupInheritance = findViewById(R.id.vg_setup_inheritance)
        ivMoreMenu = findViewById(R.id.iv_more)

        find<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        // Registered before the first render so later dispatches reach update(), which rerenders
        // the whole screen.
        Dispatcher.instance?.addObserver(this)

        render()

        // Only when we're looking at a Keyshields multisig, check the inheritance status
        if (keysetLabel == "Key Shield") {
            Dispatcher.instance?.dispatch(UpdateInheritanceStatusAction())
        }

        // Rendering again picks up any state the inheritance dispatch changed by the time it
        // returns; the first render has already filled the screen from the existing state.
        render()
    }

    override fun render() {
        val keysetLabel = keysetLabel
        val appState = Dispatcher.instance?.appState
        // Any missing piece (group, id, group state, user) logs a warning and returns, leaving the
        // views as the last successful render set them.
        val deviceGroup = appState?.deviceGroupForLabel(keysetLabel)
            ?: return logger.warn("could not render with $keysetLabel")
        val guid = deviceGroup.id ?: return logger.warn("could not render with $keysetLabel")
        val deviceGroupState =
            Dispatcher.keysetComposite?.deviceGroupState(guid) ?: return logger.warn(
                "could not get deviceGroupState for $guid"
            )

        val user = Dispatcher.instance?.appState?.user
            ?: return logger.warn("could not get user")

        keySetStatusText?.textResource = getKeysetStatusTextRes(deviceGroupState)
        keySetStatusText?.textColorResource = R.color.white
        keySetStatusIcon?.imageResource = getKeysetStatusIconRes(deviceGroupState)
        keySetTitle?.text = safeLet(Dispatcher.instance?.appState?.user) { titleUser ->
            getString(
                R.string.format_keys,
                deviceGroupStatusToDisplayStr(this, deviceGroupState.name, titleUser.tier)
            )
        }

        keyListContainer?.run {
            // render() runs on every state change, so rows are cleared first; without this each
            // update would append a duplicate set of keys.
            removeAllViews()
            // Single-key mode shows at most one row: the first key whose locationType is "a". If
            // none matches, the list stays empty.
            if (isSingleKey) {
                deviceGroupState.keys
                    .find { key -> key.locationType == "a" }
                    ?.let { key ->
                        renderKey(
                            securityReviewItem = inflateChild(R.layout.item_security_review),
                            key = key,
                            deviceGroup = deviceGroupState.deviceGroup,
                            user = user,
                            isReview = true,
                            status = deviceGroupState.status
                        )
                    }
            } else {
                // Every key except those with locationType "z" gets a row, in the order the keyset
                // state lists them.
                deviceGroupState.keys
                    .filter { it.locationType != "z" }
                    .forEach { key ->
                        renderKey(
                            securityReviewItem = inflateChild(R.layout.item_security_review),
                            key = key,
                            deviceGroup = deviceGroupState.deviceGroup,
                            user = user,
                            isReview = true,
                            status = deviceGroupState.status
                        )
                    }
            }
        }

        val keysetActions = Dispatcher.keysetComposite?.keysetActions(guid).orEmpty()

        vgSetupInheritance?.run {
            // SetupInheritance has its own row, so it is shown here and kept out of the overflow
            // menu below.
            visibility = if (keysetActions.any { it == KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            setOnClickListener { keysetViewRouter?.transitionToInheritanceSetup() }
        }

        ivMoreMenu?.run {
            // The menu icon appears only when at least one action other than SetupInheritance
            // exists, which matches what the bottom sheet receives.
            visibility =
                if (keysetActions.any { it != KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE

            setOnClickListener {
                // If this activity is not a ReduxBaseActivity or the router is null, the tap does
                // nothing.
                safeLet(this@MultiSigSecurityReviewActivity as? ReduxBaseActivity, keysetViewRouter) { activity, keysetViewRouter ->
                    showSecurityReviewActionBottomSheet(
                        activity,
                        keysetActions.filter { it != KeysetAction.SetupInheritance },
                        deviceGroupState.keys,
                        deviceGroupState.deviceGroup,
                        keysetViewRouter
                    )
                }
            }

        }
    }

    private fun renderKey(
        securityReviewItem: View,
        key: DeviceGroupStatus.Key,
        deviceGroup: DeviceGroup,
        user: User,
        isReview: Boolean,
        status: DeviceGroupStatus?
    ) {
        val resources = resources ?: return
        securityReviewItem.run {
            icon(key, resources, status).let {
                findViewById<ImageView>(R.id.icon).setImageDrawable(it)
            }
            findViewById<TextView>(R.id.label).run {
                text = displayLabel(key, resources, status)
                textColorResource = getLabelTextColorResource(key, status)
            }
            find<TextView>(R.id.sublabel).run {
                visibility = getSublabelVisibility(key)
                textResource = getSublabelRes(key)
            }
            // Taps within 2000 ms of the previous one are ignored, so a double tap does not open
            // the key flow twice.
            setOnClickListener(object : DebouncedOnClickListener(2000L) {
                override fun onDebouncedClick(v: View) {
                    keysetViewRouter?.onKeySelected(deviceGroup, user, isReview, key)
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("onActivityResult, requestCode: $requestCode, resultCode: $resultCode")
        when (requestCode) {
            1004, 1002 -> {
                checkAndHandleFullySetupKeyshield()
            }
            // 1044 is the request code used below to start the success screen.
            1044 -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleSuccessOk()
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSuccessOk() {
        val appState = Dispatcher.instance?.appState
        val deviceGroup = appState?.deviceGroupForLabel(keysetLabel)
        // && binds tighter than ||, so this is true when the label is "Eth Shield" on a non-null
        // group or "Eth Basic Multisig". A null group fails both checks through the safe call.
        if (deviceGroup != null && deviceGroup.label == "Eth Shield" || deviceGroup?.label == "Eth Basic Multisig"
        ) {
            startActivity(EthContractWaitingActivity.intent(this, keysetLabel))
        } else {
            finishWithOK()
        }
    }

    private fun checkAndHandleFullySetupKeyshield() {
        // Only an OK and unmodified Eth keyset moves on to the success screen. In every other case
        // the result is ignored and this screen stays open.
        if (Dispatcher.keysetComposite?.deviceGroupIsOkAndUnModified(keysetLabel) == true) {
            if (keysetLabel == "Eth Basic Multisig" ||
                keysetLabel == "Eth Shield"
            ) {
                val intent = GenericSuccessActivity.intent(
                    this,
                    completeTitleId = R.string.connected_eth_keys_creating_vault,
                    completeSubtitleId = R.string.great_continue_caps
                )
                startActivityForResult(
                    intent,
                    1044
                )
            }
        }
    }

    /**
     * Called by the Dispatcher for each dispatched change.
     */
    override fun update(o: Observable?, arg: Any?) = render()
}
