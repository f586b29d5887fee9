/*
 * Turns keyset and key statuses into the colors, strings, icons and visibilities of a keyset
 * review screen, and defines the Conductor controller that draws it. The controller reads its
 * keyset label from args, gets its fields injected once a context is available, and redraws from
 * Dispatcher state when its view is created, on each activity resume, and on every Dispatcher
 * notification, because it is registered as an Observer. render finds the device group by label,
 * fills the status header, rebuilds one row per visible key, and sets up the inheritance row and
 * the overflow menu from the available KeysetActions. The observer is added in onCreateView and
 * removed in onDestroyView.
 */
package casa.keys.vault.controller

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import casa.keys.vault.AppState
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.KeyMgmtWarningActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.drawable.CircleInitialDrawable
import casa.keys.vault.logic.AccountExpirationLogic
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
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.view.AppButton
import casa.keys.vault.view.DebouncedOnClickListener
import casa.keys.vault.view.ElasticDragDismissFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

/**
 * OK, TransferRequired and Hideable use black text, incomplete (Empty included) and expired
 * keysets use grey, and every other status falls to the accent color.
 */
@get:ColorRes
val DeviceGroupStatus.keysetStatusTextColorRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.OK || this is DeviceGroupStatus.UnRestricted.TransferRequired || this is DeviceGroupStatus.UnRestricted.Hideable -> R.color.text_black
      this is DeviceGroupStatus.UnRestricted.Incomplete.Empty || this is DeviceGroupStatus.UnRestricted.Incomplete || this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.color.text_grey
      else -> R.color.colorAccent
    }
  }

/**
 * The same three statuses that get black text read as verified, an expired keyset shows the
 * membership text, and any other status shows setup incomplete.
 */
@get:StringRes
val DeviceGroupStatus.keysetStatusTextRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.OK || this is DeviceGroupStatus.UnRestricted.TransferRequired || this is DeviceGroupStatus.UnRestricted.Hideable -> R.string.verified_secure
      this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.string.expired_membership
      else -> R.string.setup_incomplete
    }
  }


/**
 * KeyMissing and expired statuses give a pink dot, incomplete ones a hollow grey circle, and
 * everything else, OK included, a green dot.
 */
@get:DrawableRes
val DeviceGroupStatus.keysetStatusIconRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.KeyMissing || this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.drawable.ic_circle_pink
      this is DeviceGroupStatus.UnRestricted.Incomplete || this is DeviceGroupStatus.UnRestricted.Incomplete.Empty -> R.drawable.grey_circle_hollow
      else -> R.drawable.ic_circle_green
    }
  }

// Location type codes: "a" mobile, "b" home, "c" office, "d" safe, "e" recovery, "g" sixth key.
fun DeviceGroupStatus.Key.icon(
  resources: Resources
): Drawable {
  // When a signing user has an initial, a tinted initial circle replaces the location icon. Type
  // "g" is excluded and goes to the drawable branch, where its location type has no case and it
  // gets the hardware-device icon.
  val signingUserInitial = this.deviceGroupPermission?.signingUser?.displayInitial
  return when {
    signingUserInitial != null && locationType != "g" -> {
      CircleInitialDrawable(
        resources = resources,
        text = signingUserInitial
      ).apply {
        // The status chooses the tint, which SRC_ATOP paints over the circle: Ok is purple,
        // SetupIncomplete is green, and any other status is accent.
        val color = when (status) {
          DeviceGroupStatus.Key.Status.Ok -> R.color.purple
          DeviceGroupStatus.Key.Status.SetupIncomplete -> R.color.green_status
          else -> R.color.colorAccent
        }

        colorFilter = PorterDuffColorFilter(resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        drawableMinHeight = resources.getDimensionPixelOffset(R.dimen.security_review_min_height)
      }
    }
      else -> {
          // The status is checked first and the location type second. NotSupported has no "e"
          // case, so a NotSupported key of type "e" gets the light-grey hardware icon.
          resources.getDrawable(
            when (status) {
              DeviceGroupStatus.Key.Status.Ok -> {
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_purple
                  "b" -> R.drawable.ic_home_purple
                  "c" -> R.drawable.ic_office_purple
                  "d" -> R.drawable.ic_safe_purple
                  "e" -> R.drawable.ic_casa_logo
                  else -> R.drawable.ic_hw_device_purple
                }
              }
              DeviceGroupStatus.Key.Status.NotSupported ->{
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_light_grey
                  "b" -> R.drawable.ic_home_light_grey
                  "c" -> R.drawable.ic_office_light_grey
                  "d" -> R.drawable.ic_safe_light_grey
                  else -> R.drawable.ic_hw_device_light_grey
                }
              }
              else ->{
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_grey
                  "b" -> R.drawable.ic_home_grey
                  "c" -> R.drawable.ic_office_grey
                  "d" -> R.drawable.ic_safe_grey
                  "e" -> R.drawable.ic_casa_logo_grey
                  else -> R.drawable.ic_hw_device_grey
                }
              }
            }
          )
        }

    }
}


/**
 * A signing user's display name takes precedence and is returned early through key_template.
 * Otherwise the location title is wrapped in noop_template for Ok and Expired, or in
 * setup_template for any other status. For example, type "b" with SetupIncomplete gives
 * setup_template around the home key title.
 */
fun DeviceGroupStatus.Key.displayLabel(resources: Resources): String {

  deviceGroupPermission?.signingUser?.displayName
    ?.let {
      return resources.getString(R.string.key_template, "${it}")
    }

  val locationString = resources.getString(
    when (locationType) {
      "a" -> R.string.mobile_key
      "b" -> R.string.home_key_titlecase
      "c" -> R.string.office_key_titlecase
      "d" -> R.string.safe_key_titlecase
      "e" -> R.string.recovery_key_titlecase
      "g" -> R.string.sixth_key_titlecase
      else -> R.string.hardware_key_titlecase
    }
  )

  return resources.getString(
    when (status) {
      DeviceGroupStatus.Key.Status.Ok, DeviceGroupStatus.Key.Status.Expired -> R.string.noop_template
      else -> R.string.setup_template
    },
    locationString
  )
}

/**
 * NotSupported keys use light grey, Optional keys grey, and all others black.
 */
@get:ColorRes
val DeviceGroupStatus.Key.labelTextColorResource: Int
  get() =
        when {
          status == DeviceGroupStatus.Key.Status.NotSupported -> R.color.text_light_grey
          status == DeviceGroupStatus.Key.Status.Optional -> R.color.text_grey
          else -> R.color.text_black
        }

/**
 * The sublabel is hidden for Optional, SetupIncomplete and Ok keys and for every "a" key. A
 * non-"a" Expired key therefore shows it.
 */
val DeviceGroupStatus.Key.sublabelVisibility: Int
  get() =
    when {
      status == DeviceGroupStatus.Key.Status.Optional ||
              status == DeviceGroupStatus.Key.Status.SetupIncomplete ||
              status == DeviceGroupStatus.Key.Status.Ok ||
              locationType == "a" ->
        View.GONE
      else -> View.VISIBLE
    }

/**
 * Only Expired keys get sublabel text; every other key gets the empty string resource.
 */
@get:StringRes
val DeviceGroupStatus.Key.sublabelRes: Int
  get() =
  when {
    status == DeviceGroupStatus.Key.Status.Expired -> R.string.expired_membership
    else -> R.string.empty_string
  }

/**
 * The when has no else branch, so adding a KeysetAction value without a matching string here will
 * not compile.
 */
@get:StringRes
val KeysetAction.textResource: Int
  get() {
    return when(this) {
      KeysetAction.SetupInheritance -> R.string.setup_inheritance
      KeysetAction.SwitchKeySetup -> R.string.switch_key_setup
      KeysetAction.AddTeamMembers -> R.string.add_key_manager
      KeysetAction.ModifyTeamMembers -> R.string.edit_key_manager
      KeysetAction.SwitchToSixKey -> R.string.switch_to_six_key_setup
      KeysetAction.SwitchToFiveKey -> R.string.switch_to_five_key_setup
    }
  }

class MultiSigSecurityReviewController(args: Bundle) : Controller(args), Observer {

    /**
     * This is read lazily from args, and the cast throws if "keyset_label" is absent; get() is the
     * factory that supplies it.
     */
    val keysetLabel by lazy { args["keyset_label"] as String }

    @Inject
    lateinit var accountExpirationLogic: AccountExpirationLogic

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    /**
     * The router is only set when the context is a ReduxBaseActivity. While it is null, taps on
     * keys, the inheritance row and the menu do nothing.
     */
    var keysetViewRouter: KeysetViewRouter? = null

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)

        // This fills the @Inject fields. onCreateView reads repository, so this call must have run
        // before it.
        context.inject(this)

        (context as? ReduxBaseActivity)?.let {
            keysetViewRouter = KeysetViewRouter(it)
        }
    }

    /**
     * These view references are assigned in onCreateView. render uses null-safe calls on them, so
     * it skips any part whose view is not set.
     */
    var keySetStatusText: TextView? = null
    var keySetStatusIcon: ImageView? = null
    var keySetTitle: TextView? = null
    var keyListContainer: ViewGroup? = null
    var vgSetupInheritance: ViewGroup? = null
    var ivMoreMenu: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_multisig_security_review, container, false)

        view.findViewById<View>(R.id.down_chevron).setOnClickListener {
            animateDown(view)
        }

        view.findViewById<ElasticDragDismissFrameLayout>(R.id.vg_elastic_frame).addListener(dragDismissListener)

        keySetStatusText = view.findViewById(R.id.status_text)
        keySetStatusIcon = view.findViewById(R.id.status_dot)
        keySetTitle = view.findViewById(R.id.title)
        keyListContainer = view.findViewById(R.id.key_list_container)
        vgSetupInheritance = view.findViewById(R.id.vg_setup_inheritance)
        ivMoreMenu = view.findViewById(R.id.iv_more)

        // After registering, each Dispatcher notification calls update() and then render();
        // onDestroyView removes the registration.
        Dispatcher.instance?.addObserver(this)

        render()

        // The warning activity is started whenever the stored flag is not true, and a missing flag
        // (null) counts as not true; nothing here sets the flag.
        if (keysetLabel == "Basic Multisig" &&
            repository.getBoolean("shown_key_mgmt_warning") != true) {
            activity?.startActivity<KeyMgmtWarningActivity>()
        }

        return view
    }

    /**
     * render needs three lookups: the device group id, its state and the user. If any of them is
     * missing it logs a warning and returns early, and the views keep whatever they showed before.
     */
    private fun render() {
        val dispatcher = Dispatcher.instance

        val appState = dispatcher?.appState

        val dgId = appState?.deviceGroupForLabel(keysetLabel)?.id
        if (dgId == null) {
            logger.warn("could not render with $keysetLabel")
            return
        }

        val deviceGroupState = Dispatcher.keysetComposite?.deviceGroupState(dgId)
        if (deviceGroupState == null) {
            logger.warn("could not get deviceGroupState for $dgId")
            return
        }

        val user = Dispatcher.instance?.appState?.user ?: run {
            logger.warn("could not get user")
            return
        }

        keySetStatusText?.textResource = deviceGroupState.status.keysetStatusTextRes
        keySetStatusText?.textColorResource = deviceGroupState.status.keysetStatusTextColorRes
        keySetStatusIcon?.imageResource = deviceGroupState.status.keysetStatusIconRes
        keySetTitle?.text = safeLet(activity, Dispatcher.instance?.appState?.user) { act, user ->
            deviceGroupStatusToDisplayStr(act, deviceGroupState.name, user.tier)
        }

        // The rows are cleared first so that repeated renders do not add duplicates. Dividers go
        // only between rows: with three visible keys, a divider follows rows 0 and 1 but not row
        // 2.
        keyListContainer?.let {
            it.removeAllViews()

            // Keys with location type "z" are not listed
            val visibleKeys = deviceGroupState.keys
                    .filter { it.locationType != "z" }
            visibleKeys.forEachIndexed { i, k ->
                        renderKey(it.inflateChild(R.layout.item_security_review),
                                k,
                                deviceGroupState.deviceGroup,
                                user, true)
                        if (i != visibleKeys.size - 1) {
                            it.inflateChild(R.layout.item_security_review_divider)
                        }
                    }
        }

        // With no composite or no actions the list is empty, which hides both the inheritance row
        // and the menu.
        val actions = Dispatcher.keysetComposite?.keysetActions(dgId) ?: listOf()

        vgSetupInheritance?.let {
            it.visibility = if (actions.any { it == KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            it.setOnClickListener { keysetViewRouter?.transitionToInheritanceSetup() }
        }

        ivMoreMenu?.let {
            // The menu appears when any action other than SetupInheritance is available, and the
            // bottom sheet receives only those other actions.
            it.visibility = if (actions.any { it != KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            it.setOnClickListener {
                safeLet(activity as? ReduxBaseActivity, keysetViewRouter) { act, router ->
                    showSecurityReviewActionBottomSheet(act,
                            actions.filter { it != KeysetAction.SetupInheritance },
                            deviceGroupState.keys,
                            deviceGroupState.deviceGroup,
                            router)
                }
            }
        }
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)

        // Only after a push-enter transition for "Key Shield" finishes is an inheritance status
        // refresh dispatched.
        if (changeType == ControllerChangeType.PUSH_ENTER && keysetLabel == "Key Shield") {
            Dispatcher.instance?.dispatch(UpdateInheritanceStatusAction())
        }
    }

    override fun onDestroyView(view: View) {
        Dispatcher.instance?.deleteObserver(this)
        super.onDestroyView(view)
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // The screen is redrawn on every resume as well as on observer updates.
        render()
    }

    /**
     * If resources is null, nothing is bound and the result is null. The isReview value passed in
     * is always true when called from render.
     */
    private fun renderKey(
        securityReviewItem: View,
        key: DeviceGroupStatus.Key,
        deviceGroup: DeviceGroup,
        user: User,
        isReview: Boolean
    ) = resources?.let {
        securityReviewItem.findViewById<ImageView>(R.id.icon)
                .setImageDrawable(key.icon(it))
        securityReviewItem.findViewById<TextView>(R.id.label).apply {
            text = key.displayLabel(it)
            textColorResource = key.labelTextColorResource
        }
        securityReviewItem.findViewById<TextView>(R.id.sublabel).apply {
            visibility = key.sublabelVisibility
            textResource = key.sublabelRes
        }

        (securityReviewItem.findViewById<View>(R.id.tv_header) as? AppButton)?.let {
            // The header is shown only for keys that need a health check. The as? cast skips
            // layouts where tv_header is not an AppButton.
            it.visibility = if (key.needsHealthCheck) View.VISIBLE else View.GONE
            it.textResource = R.string.health_check_needed_caps
        }

        (securityReviewItem.findViewById<View>(R.id.iv_health_check_dot) as? ImageView)?.let {
            it.visibility = if (key.needsHealthCheck) View.VISIBLE else View.GONE
        }

        securityReviewItem.setOnClickListener(object : DebouncedOnClickListener(2000) {
            override fun onDebouncedClick(v: View) {
                // The key, its device group, the user and the review flag are all passed to the
                // router, which decides where the tap leads.
                keysetViewRouter?.onKeySelected(deviceGroup, user, isReview, key)
            }
        })
    }

    private fun animateDown(view: View) {
        // Slides the whole view down by its own height over 250 ms.
        val animator = ObjectAnimator
                .ofFloat(view, "translationY", view.height.toFloat())
                .setDuration(250)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        animator.start()
    }

    override fun update(observable: Observable?, arg: Any?) {
        // The observable and arg are ignored, and every notification triggers a full redraw.
        render()
    }

    /**
     * A drag-dismiss runs the same slide-down animation as tapping the down chevron.
     */
    private val dragDismissListener = object : ElasticDragDismissFrameLayout.ElasticDragDismissCallback() {
        override fun onDragDismissed() {
            view?.let { animateDown(it) }
        }
    }

    companion object : LoggerCompanion(MultiSigSecurityReviewController::class) {
        /**
         * Only "keyset_label" is put in the args, and it is the only arg this controller reads.
         */
        fun get(keysetLabel: String): MultiSigSecurityReviewController {
            val args = bundleOf("keyset_label" to keysetLabel)
            return MultiSigSecurityReviewController(args)
        }
    }
}
