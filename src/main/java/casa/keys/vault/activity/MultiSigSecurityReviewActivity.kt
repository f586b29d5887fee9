/*
 * Shows a security review screen for one keyset, picked by the label passed in the intent extras,
 * and redraws it from shared app state. The activity registers itself as a Dispatcher observer, so
 * every notification calls update and then render. render finds the device group, its composite
 * state and the user, then fills the status row, the title, one row per key, and the inheritance
 * and more-menu controls from the keyset actions. Results from linking and success screens come
 * back through onActivityResult, which may start a success screen or a contract waiting screen, or
 * finish with OK. The top-level extension functions map group and key statuses to the string,
 * colour and drawable resources used by those views.
 */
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
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import casa.keys.vault.drawable.CircleInitialDrawable
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.REQUEST_CODE_LINK_NEW_DEVICE
import casa.keys.vault.REQUEST_CODE_LINK_NEW_INTRO
import casa.keys.vault.REQUEST_CODE_SUCCESS

/**
 * The keyset label and the single-key flag, both read from intent extras, decide which device
 * group and which keys are drawn.
 */
class MultiSigSecurityReviewActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(MultiSigSecurityReviewActivity::class) {

        const val IS_SINGLE_KEY = "is_single_key"

        /**
         * Puts both extras on every intent it builds, with isSingleKey defaulting to false, so the
         * lazy properties below can cast without a null branch when started through here.
         */
        fun intent(
            context: Context, keysetLabel: String, isSingleKey: Boolean = false
        ): Intent =
            AnkoInternals.createIntent(
                context, MultiSigSecurityReviewActivity::class.java,
                arrayOf("keyset_label" to keysetLabel, IS_SINGLE_KEY to isSingleKey)
            )

    }

    /**
     * Read once on first access; if the activity is started without a String "keyset_label" extra,
     * the cast throws at that first access.
     */
    val keysetLabel: String by lazy { intent.extras?.get("keyset_label") as String }

    /**
     * Like keysetLabel, the non-null Boolean cast fails at first access if the extra is absent,
     * which cannot happen through intent() above.
     */
    val isSingleKey: Boolean by lazy { intent.extras?.get(IS_SINGLE_KEY) as Boolean }

    /**
     * Created in onCreate; stays null before then, so key-row clicks and the menu reach it only
     * through safe calls.
     */
    var keysetViewRouter: KeysetViewRouter? = null

    /**
     * These view references stay null until onCreate looks them up after setContentView; render
     * updates them only through safe calls.
     */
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

        // The layout must be set before the findViewById lookups below, or they all return null.
        setContentView(R.layout.controller_multisig_security_review)

        keySetStatusText = findViewById(R.id.status_text)
        keySetStatusIcon = findViewById(R.id.status_dot)
        keySetTitle = findViewById(R.id.title)
        keyListContainer = findViewById(R.id.key_list_container)
        vgSetupInheritance = findViewById(R.id.vg_setup_inheritance)
        ivMoreMenu = findViewById(R.id.iv_more)

        find<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        // After this call, each Dispatcher notification reaches update and redraws the screen.
        Dispatcher.instance?.addObserver(this)

        // First render shows the current state before the inheritance refresh is dispatched.
        render()

        // Only when we're looking at a Keyshields multisig, check the inheritance status
        if (keysetLabel == "Key Shield") {
            // This dispatch can change app state and notify observers, which re-renders through
            // update.
            Dispatcher.instance?.dispatch(UpdateInheritanceStatusAction())
        }

        // Renders again so the screen reflects any state the dispatch has already changed.
        render()
    }

    /**
     * Each early return logs a warning and leaves the views as the last successful render left
     * them.
     */
    override fun render() {
        val keysetLabel = keysetLabel
        val appState = Dispatcher.instance?.appState
        val deviceGroup = appState?.deviceGroupForLabel(keysetLabel)
            ?: return logger.warn("could not render with $keysetLabel")
        val guid = deviceGroup.id ?: return logger.warn("could not render with $keysetLabel")
        val deviceGroupState =
            Dispatcher.keysetComposite?.deviceGroupState(guid) ?: return logger.warn(
                "could not get deviceGroupState for $guid"
            )

        val user = Dispatcher.instance?.appState?.user
            ?: return logger.warn("could not get user")

        // The DeviceGroupState extensions below can override the plain status mapping when the
        // keyset needs a health check.
        keySetStatusText?.textResource = deviceGroupState.getKeysetStatusTextRes()
        keySetStatusText?.textColorResource = R.color.white
        keySetStatusIcon?.imageResource = deviceGroupState.getKeysetStatusIconRes()
        // safeLet yields null if the user is gone by now, which clears the title text.
        keySetTitle?.text = safeLet(Dispatcher.instance?.appState?.user) { titleUser ->
            getString(
                R.string.format_keys,
                deviceGroupStatusToDisplayStr(this, deviceGroupState.name, titleUser.tier)
            )
        }

        keyListContainer?.run {
            // Clears old rows first, so repeated renders from observer updates do not stack
            // duplicate key rows.
            removeAllViews()
            // Single-key mode shows only the first key whose locationType is "a"; if there is
            // none, the list stays empty.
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
                // Otherwise every key except those with locationType "z" gets a row, in the order
                // of deviceGroupState.keys.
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

        // With no keyset composite this becomes an empty list, which hides both the inheritance
        // row and the more menu.
        val keysetActions = Dispatcher.keysetComposite?.keysetActions(guid).orEmpty()

        vgSetupInheritance?.run {
            // The inheritance row is shown only when SetupInheritance is among the actions; its
            // click listener is replaced on each render.
            visibility = if (keysetActions.any { it == KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            setOnClickListener { keysetViewRouter?.transitionToInheritanceSetup() }
        }

        ivMoreMenu?.run {
            // The menu appears if at least one action other than SetupInheritance exists. For
            // example, [SetupInheritance, AddTeamMembers] shows both controls, while
            // [SetupInheritance] alone hides the menu.
            visibility =
                if (keysetActions.any { it != KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE

            setOnClickListener {
                // If the cast to ReduxBaseActivity fails or the router is null, the tap does
                // nothing. The sheet gets the actions and keys captured by the render that set
                // this listener, with SetupInheritance removed to match the visibility check.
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

    /**
     * Fills one inflated review row from a key: its icon, label, label colour and sublabel, plus a
     * click that hands the key to the router.
     */
    private fun renderKey(
        securityReviewItem: View,
        key: DeviceGroupStatus.Key,
        deviceGroup: DeviceGroup,
        user: User,
        isReview: Boolean,
        status: DeviceGroupStatus
    ) {
        // Without resources no drawable or string can be resolved, so the row is left unfilled.
        val resources = resources ?: return
        securityReviewItem.run {
            key.icon(resources, status).let {
                findViewById<ImageView>(R.id.icon).setImageDrawable(it)
            }
            findViewById<TextView>(R.id.label).run {
                // The label text and colour both depend on the group status, so a SetupIncomplete
                // key reads and colours differently during key rotation.
                text = key.displayLabel(resources, status)
                textColorResource = key.getLabelTextColorResource(status)
            }
            find<TextView>(R.id.sublabel).run {
                visibility = key.getSublabelVisibility()
                textResource = key.getSublabelRes()
            }
            // The click goes through DebouncedOnClickListener with 2000L, and the router receives
            // the group, the user, the review flag and this key.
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
            // After either linking flow, whatever its result code, this checks whether the keyset
            // is now complete.
            REQUEST_CODE_LINK_NEW_INTRO, REQUEST_CODE_LINK_NEW_DEVICE -> {
                checkAndHandleFullySetupKeyshield()
            }
            REQUEST_CODE_SUCCESS -> {
                // Only an OK result from the success screen is handled here; any other result goes
                // to the superclass.
                if (resultCode == Activity.RESULT_OK) {
                    handleSuccessOk()
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The Eth keysets open a contract waiting screen, and this activity stays open beneath it; any
     * other keyset finishes this screen with OK.
     */
    private fun handleSuccessOk() {
        val appState = Dispatcher.instance?.appState
        val deviceGroup = appState?.deviceGroupForLabel(keysetLabel)
        // Because && binds tighter than ||, this reads as (group non-null and label "Eth Shield")
        // or label "Eth Basic Multisig", and the safe call makes the second part false when the
        // group is null.
        if (deviceGroup != null && deviceGroup.label == "Eth Shield" || deviceGroup?.label == "Eth Basic Multisig"
        ) {
            startActivity(EthContractWaitingActivity.intent(this, keysetLabel))
        } else {
            finishWithOK()
        }
    }

    /**
     * Acts only when the composite reports this group as OK and unmodified and the label is one of
     * the two Eth labels; otherwise nothing happens.
     */
    private fun checkAndHandleFullySetupKeyshield() {
        if (Dispatcher.keysetComposite?.deviceGroupIsOkAndUnModified(keysetLabel) == true) {
            if (keysetLabel == "Eth Basic Multisig" ||
                keysetLabel == "Eth Shield"
            ) {
                val intent = GenericSuccessActivity.intent(
                    this,
                    title = R.string.connected_eth_keys_creating_vault,
                    message = null,
                    buttonText = R.string.great_continue_caps
                )
                // Requested with REQUEST_CODE_SUCCESS, so an OK result from this screen comes back
                // to handleSuccessOk.
                startActivityForResult(
                    intent,
                    REQUEST_CODE_SUCCESS
                )
            }
        }
    }

    /**
     * Observable callback; every notification triggers a full redraw through render.
     */
    override fun update(o: Observable?, arg: Any?) = render()
}


/**
 * An OK group that still needs a health check reads as attention needed instead of verified
 * secure; every other case defers to the status mapping.
 */
fun DeviceGroupState.getKeysetStatusTextRes(): Int {
    return if (status == DeviceGroupStatus.UnRestricted.OK && needsHealthCheck()) {
        R.string.attention_needed_caps
    } else {
        status.getKeysetStatusTextRes()
    }
}

/**
 * Matches the text override: OK plus a needed health check gives the yellow dot instead of the
 * green one.
 */
fun DeviceGroupState.getKeysetStatusIconRes(): Int {
    return if (status == DeviceGroupStatus.UnRestricted.OK && needsHealthCheck()) {
        R.drawable.ic_yellow_circle
    } else {
        status.getKeysetStatusIconRes()
    }
}

/**
 * Here KeysetAccessExpired gets its own text, while the icon mapping groups it with the red
 * states. BackupMissing reads as attention needed but gets the yellow icon.
 */
fun DeviceGroupStatus.getKeysetStatusTextRes(): Int {
    return when {
        this is DeviceGroupStatus.UnRestricted.OK
                || this is DeviceGroupStatus.UnRestricted.TransferRequired
                || this is DeviceGroupStatus.UnRestricted.Hideable ->
            R.string.verified_secure
        this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.string.expired_membership
        this is DeviceGroupStatus.UnRestricted.KeyMissing
                || this is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation
                || this is DeviceGroupStatus.UnRestricted.BackupMissing ->
            R.string.attention_needed_caps
        // Empty is compared with == and the other states with is, so it matches only that single
        // instance.
        this is DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete
                || this == DeviceGroupStatus.UnRestricted.Incomplete.Empty -> R.string.finish_setup_caps
        else -> R.string.attention_needed_caps
    }
}

/**
 * Colour groups: green for healthy states, pink-red for expired access, missing keys and rotation,
 * yellow for a missing backup, purple for incomplete setup, and yellow for anything else.
 */
fun DeviceGroupStatus.getKeysetStatusIconRes(): Int {
    return when {
        this is DeviceGroupStatus.UnRestricted.OK
                || this is DeviceGroupStatus.UnRestricted.TransferRequired
                 || this is DeviceGroupStatus.UnRestricted.Hideable ->
            R.drawable.ic_circle_green
        this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired
                || this is DeviceGroupStatus.UnRestricted.KeyMissing
                || this is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation ->
            R.drawable.ic_pink_red_circle
        this is DeviceGroupStatus.UnRestricted.BackupMissing -> R.drawable.ic_yellow_circle
        this is DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete
                || this == DeviceGroupStatus.UnRestricted.Incomplete.Empty -> R.drawable.ic_circle_purple
        else -> R.drawable.ic_yellow_circle
    }
}

/**
 * Both branches tint the drawable white with SRC_ATOP, so icons keep their shape but take a single
 * colour.
 */
fun DeviceGroupStatus.Key.icon(resources: Resources, dgStatus: DeviceGroupStatus): Drawable {
    val initial = deviceGroupPermission?.signingUser?.displayInitial
    val needsRotation = status == DeviceGroupStatus.Key.Status.SetupIncomplete && dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation
    val colorFilter = PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
    // Per-user keys get a circle with the user's initial; the sixth key always uses its device icon.
    return if (initial != null && locationType != "g") {
        CircleInitialDrawable(resources, initial).apply {
            this.colorFilter = colorFilter
            this.drawableMinHeight = resources.getDimensionPixelOffset(R.dimen.security_review_min_height)
        }
    } else {
        // Keys without an initial fall back to an icon chosen by location; an unknown location
        // gets the mobile key icon.
        when (locationType) {
            "a" -> R.drawable.ic_mobile_key_icon
            "b" -> R.drawable.ic_home_icon
            "c" -> R.drawable.ic_office_icon
            "d" -> R.drawable.ic_safe_icon
            "e" -> R.drawable.ic_recovery_key_icon
            "f" -> R.drawable.ic_hardware_device // TODO: add real icons here
            "g" -> R.drawable.ic_hardware_device
            else -> R.drawable.ic_mobile_key_icon
        }.let { resources.getDrawable(it);}.apply {
            this.colorFilter = colorFilter
        }
    }
}

/**
 * A key whose signing user has a display name shows that name in key_template. Otherwise the
 * key-type string is formatted into a status template; for example, location "b" with Compromised
 * and no health check gives key_missing_template filled with the home key title.
 */
fun DeviceGroupStatus.Key.displayLabel(resources: Resources, dgStatus: DeviceGroupStatus): String {
    val nickname = deviceGroupPermission?.signingUser?.displayName
    if (nickname != null) {
        return resources.getString(R.string.key_template, nickname)
    } else {
        val keyTypeRes = when (locationType) {
            "a" -> R.string.mobile_key
            "b" -> R.string.home_key_titlecase
            "c" -> R.string.office_key_titlecase
            "d" -> R.string.safe_key_titlecase
            "e" -> R.string.recovery_key_titlecase
            "g" -> R.string.sixth_key_titlecase
            else -> R.string.hardware_key_titlecase
        }
        // Among the listed statuses, only Compromised, KeyMismatch and SetupIncomplete during
        // rotation produce the missing template; any unlisted status uses setup_template.
        val statusRes = when (status) {
            DeviceGroupStatus.Key.Status.Compromised -> R.string.key_missing_template
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.string.noop_template
            DeviceGroupStatus.Key.Status.Expired ->  R.string.noop_template
            DeviceGroupStatus.Key.Status.Ok ->  R.string.noop_template
            DeviceGroupStatus.Key.Status.KeyMismatch ->  R.string.key_missing_template
            // A SetupIncomplete key reads as missing during a key rotation; otherwise location "e"
            // gets the recovery setup text and the rest get the connect template.
            DeviceGroupStatus.Key.Status.SetupIncomplete -> {
                if (dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation) {
                    R.string.key_missing_template
                } else if (locationType == "e") {
                    R.string.setup_recovery_key
                } else {
                    R.string.setup_connect_template
                }
            }
            else ->  R.string.setup_template
        }
        // A needed health check replaces whatever template the status chose.
        val displayRes = if (needsHealthCheck) R.string.health_check_template else statusRes
        return resources.getString(displayRes, resources.getString(keyTypeRes))
    }
}

/**
 * A needed health check wins over status. A SetupIncomplete key takes the accent colour during
 * rotation, like other problem keys, and light purple otherwise.
 */
@ColorRes
fun DeviceGroupStatus.Key.getLabelTextColorResource(dgStatus: DeviceGroupStatus): Int{
    return if (needsHealthCheck) {
        R.color.yellow_gold
    } else {
        when (status) {
            DeviceGroupStatus.Key.Status.Ok -> R.color.white
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.color.yellow_status
            DeviceGroupStatus.Key.Status.SetupIncomplete -> if (dgStatus is DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation) {
                R.color.colorAccent
            } else {
                R.color.light_purple
            }
            else -> R.color.colorAccent
        }
    }
}

/**
 * Same mapping without the group status, so SetupIncomplete always maps to purple here.
 */
@ColorRes
fun DeviceGroupStatus.Key.getLabelTextColorResource(): Int{
    return if (needsHealthCheck) {
        R.color.yellow_gold
    } else {
        when (status) {
            DeviceGroupStatus.Key.Status.Ok -> R.color.white
            DeviceGroupStatus.Key.Status.NotBackedUp -> R.color.yellow_status
            DeviceGroupStatus.Key.Status.SetupIncomplete -> R.color.purple
            else -> R.color.colorAccent
        }
    }
}

/**
 * Shown only when location is neither "e" nor "a" and status is none of Optional, SetupIncomplete
 * or Ok; for example, location "b" with Expired is visible.
 */
fun DeviceGroupStatus.Key.getSublabelVisibility(): Int {
    return if (locationType != "e" && status != DeviceGroupStatus.Key.Status.Optional && status != DeviceGroupStatus.Key.Status.SetupIncomplete && status != DeviceGroupStatus.Key.Status.Ok && locationType != "a") View.VISIBLE else View.GONE
}

/**
 * Location "e" takes precedence over status; an Expired key elsewhere gets the membership text,
 * and everything else gets empty_string.
 */
@StringRes
fun DeviceGroupStatus.Key.getSublabelRes(): Int {
    return if (locationType == "e") R.string.managed_by_casa
    else if(status == DeviceGroupStatus.Key.Status.Expired) R.string.expired_membership
    else R.string.empty_string
}

@StringRes
fun KeysetAction.getTextResource(): Int {
    // Used as an expression with no else branch, so every KeysetAction value needs its own branch
    // here.
    return when (this) {
        KeysetAction.SetupInheritance -> R.string.setup_inheritance
        KeysetAction.SwitchKeySetup -> R.string.switch_key_setup
        KeysetAction.AddTeamMembers -> R.string.add_key_manager
        KeysetAction.ModifyTeamMembers -> R.string.edit_key_manager
        KeysetAction.SwitchToSixKey -> R.string.switch_to_six_key_setup
        KeysetAction.SwitchToFiveKey -> R.string.switch_to_five_key_setup
    }
}
