package casa.keys.vault.controller

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import casa.keys.vault.AppState
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.safeLet
import casa.keys.vault.activity.KeyMgmtWarningActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.composite.KeysetAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.ui.deviceGroupStatusToDisplayStr
import casa.keys.vault.ui.showSecurityReviewActionBottomSheet
import casa.keys.vault.util.getAppState
import casa.keys.vault.util.getKeysetComposite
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

class MultiSigSecurityReviewController(args: Bundle) : Controller(args), Observer {

    /**
     * Read on first use. get() always stores the label as a String under this key.
     */
    val keysetLabel by lazy { args["keyset_label"] as String }

    @Inject
    lateinit var accountExpirationLogic: AccountExpirationLogic

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    var keysetViewRouter: KeysetViewRouter? = null

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)

        inject(context, this)

        (context as? ReduxBaseActivity)?.let {
            // The router exists only when the host is a ReduxBaseActivity. Without it, key,
            // inheritance and menu clicks do nothing.
            keysetViewRouter = KeysetViewRouter(it)
        }
    }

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

        // Registered here and removed in onDestroyView, so every Dispatcher notification
        // re-renders through update() only while a view exists.
        Dispatcher.instance?.addObserver(this)

        render()

        // The warning opens on every view creation for this label until the stored flag is true. A
        // missing flag counts as not shown.
        if (keysetLabel == "Basic Multisig" &&
            repository.getBoolean("shown_key_mgmt_warning") != true) {
            activity?.startActivity<KeyMgmtWarningActivity>()
        }

        return view
    }

    private fun render() {
        val dispatcher = Dispatcher.instance

        val appState = dispatcher?.getAppState()

        val dgId = appState?.deviceGroupForLabel(keysetLabel)?.id
        if (dgId == null) {
            logger.warn("could not render with $keysetLabel")
            return
        }

        val deviceGroupState = Dispatcher.getKeysetComposite()?.deviceGroupState(dgId)
        if (deviceGroupState == null) {
            logger.warn("could not get deviceGroupState for $dgId")
            return
        }

        // All three lookups finish before any view is touched, so a failed lookup leaves the
        // previous content on screen unchanged.
        val user = Dispatcher.instance?.getAppState()?.user ?: run {
            logger.warn("could not get user")
            return
        }

        keySetStatusText?.textResource = deviceGroupState.status.getKeysetStatusTextRes()
        keySetStatusText?.textColorResource = deviceGroupState.status.getKeysetStatusTextColorRes()
        keySetStatusIcon?.imageResource = deviceGroupState.status.getKeysetStatusIconRes()
        // The title becomes null when either the activity or the user is missing.
        keySetTitle?.text = safeLet(activity, Dispatcher.instance?.getAppState()?.user) { act, user ->
            act.deviceGroupStatusToDisplayStr(deviceGroupState.name, user.tier, false)
        }

        keyListContainer?.let {
            // render runs on create, on every resume and on every Dispatcher update, so old rows
            // are cleared first or they would pile up.
            it.removeAllViews()

            // Keys with location type "z" are not listed
            val visibleKeys = deviceGroupState.keys
                    .filter { it.locationType != "z" }
            visibleKeys.forEachIndexed { i, k ->
                        renderKey(it.inflateChild(R.layout.item_security_review),
                                k,
                                deviceGroupState.deviceGroup,
                                user, true)
                        // Dividers go only between visible rows. For example, 3 visible keys give
                        // 2 dividers and none after the last, and an empty list gives none.
                        // Counting against visibleKeys rather than all keys keeps a hidden last
                        // key from leaving a trailing divider.
                        if (i != visibleKeys.size - 1) {
                            it.inflateChild(R.layout.item_security_review_divider)
                        }
                    }
        }

        // With no composite the list is empty, which hides both the inheritance row and the more
        // menu.
        val actions = Dispatcher.getKeysetComposite()?.keysetActions(dgId) ?: listOf()

        vgSetupInheritance?.let {
            // SetupInheritance gets its own row. The more menu below appears only when some other
            // action exists, and it receives the actions without SetupInheritance.
            it.visibility = if (actions.any { it == KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            it.setOnClickListener { keysetViewRouter?.transitionToInheritanceSetup() }
        }

        ivMoreMenu?.let {
            it.visibility = if (actions.any { it != KeysetAction.SetupInheritance }) View.VISIBLE else View.GONE
            it.setOnClickListener {
                safeLet(activity as? ReduxBaseActivity, keysetViewRouter) { act, router ->
                    act.showSecurityReviewActionBottomSheet(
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

        // This runs once the push transition has finished, and only for the "Key Shield" keyset.
        // Pops and other change types do not dispatch.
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
        // Refreshes content that may have changed while the host activity was paused.
        render()
    }

    /**
     * Does nothing while resources is null, which leaves the inflated row unfilled.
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
            textColorResource = key.getLabelTextColorResource()
        }
        securityReviewItem.findViewById<TextView>(R.id.sublabel).apply {
            visibility = key.getSublabelVisibility()
            textResource = key.getSublabelRes()
        }

        (securityReviewItem.findViewById<View>(R.id.tv_header) as? AppButton)?.let {
            it.visibility = if (key.needsHealthCheck) View.VISIBLE else View.GONE
            it.textResource = R.string.health_check_needed_caps
        }

        (securityReviewItem.findViewById<View>(R.id.iv_health_check_dot) as? ImageView)?.let {
            it.visibility = if (key.needsHealthCheck) View.VISIBLE else View.GONE
        }

        // Taps within 2000 ms are dropped, so a quick double tap does not call onKeySelected
        // twice.
        securityReviewItem.setOnClickListener(object : DebouncedOnClickListener(2000) {
            override fun onDebouncedClick(v: View) {
                keysetViewRouter?.onKeySelected(deviceGroup, user, isReview, key)
            }
        })
    }

    private fun animateDown(view: View) {
        // Slides the whole view down by its own height over 250 ms. When it ends, refreshLayout is
        // re-enabled, which requires the host to be a MainActivity.
        val animator = ObjectAnimator
                .ofFloat(view, "translationY", view.height.toFloat())
                .setDuration(250)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                (activity as MainActivity).refreshLayout.isEnabled = true
            }

            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        animator.start()
    }

    override fun update(observable: Observable?, arg: Any?) {
        render()
    }

    private val dragDismissListener = object : ElasticDragDismissFrameLayout.ElasticDragDismissCallback() {
        override fun onDragDismissed() {
            // A drag dismiss uses the same exit animation as the chevron.
            view?.let { animateDown(it) }
        }
    }

    companion object : LoggerCompanion(MultiSigSecurityReviewController::class) {
        fun get(keysetLabel: String): MultiSigSecurityReviewController {
            val args = bundleOf("keyset_label" to keysetLabel)
            return MultiSigSecurityReviewController(args)
        }
    }
}
