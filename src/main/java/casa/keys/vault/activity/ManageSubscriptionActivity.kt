/*
 * Renders the subscription management screen from app state. onCreate inflates the layout and sets
 * up the toolbar. render reads the user's billing provider, membership expiry and tier, then shows
 * or hides the help, call-to-action, upgrade and upsell sections and binds their clicks to
 * UserAccountRouter actions. The lazy view lookups need the layout from onCreate before render
 * first touches them.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.router.UserAccountRouter
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withAppState
import org.jetbrains.anko.browse
import org.jetbrains.anko.find
import org.jetbrains.anko.setTextResource

class ManageSubscriptionActivity: ReduxHorizontalTransitionActivity() {

    /**
     * Each lookup runs on first access only, so these fields must not be read before
     * setContentView in onCreate.
     */
    private val vgContainerGoogleBillingHelp : ViewGroup by lazy { find<ViewGroup>(R.id.vg_container_google_billing_help) }
    private val vgContainerBtnPlayCta : ViewGroup by lazy { find<ViewGroup>(R.id.vg_container_btn_play_cta ) }
    private val btnManageSub: Button by lazy { find<Button>(R.id.btn_google_play_cta) }
    private val vgContainerUpgradeToGold: ViewGroup by lazy { find<ViewGroup>(R.id.vg_container_upgrade_to_gold) }
    private val vgPremiumUpsell: ViewGroup by lazy { find<ViewGroup>(R.id.vg_premium_upsell) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_manage_subscription)

        setupActionBarArrowOnly(this, R.color.white)
        setStatusBarColor(R.color.black)

        val tvTitle = find<TextView>(R.id.tv_toolbar_title)
        tvTitle.setTextResource(R.string.manage_subscription)

    }

    override fun render() = withAppState { appState ->
        val subscriberProvider = appState.userCommerceInfo?.getSubscriberProvider()
        val gpsSubs = appState.userCommerceInfo?.billing?.gpsSubs

        // A missing composite counts as not expired, because only an explicit true matches.
        val isExpiredMembership = appState.composite()?.accountExpirationComposite?.isExpiredMembership() == true
        // With no user, the screen falls back to the Silver layout, which hides the call-to-action
        // container and shows the upgrade section.
        val userTier = appState.user?.tier ?: User.Tier.Silver

        vgContainerGoogleBillingHelp.visibility =
                if (subscriberProvider == UserCommerceInfo.SubscriberProvider.GooglePlay) {
                    View.VISIBLE
                } else View.GONE

        btnManageSub.apply {

            when {
                // Branches are tried in order. For example, a Google Play subscriber whose
                // membership is expired skips this branch. They get the subscribe button only if
                // some Google Play subscription is inactive; otherwise they reach the else branch.
                subscriberProvider == UserCommerceInfo.SubscriberProvider.GooglePlay && !isExpiredMembership -> {
                    setOnClickListener {
                        UserAccountRouter(this@ManageSubscriptionActivity).openPlaystoreAccount()
                    }
                    setTextResource(R.string.manage_subscription_with_google)
                    this.setTextSize(15f)
                }
                // When gpsSubs is null, the safe call yields null, which is not true, so this
                // branch is skipped.
                isExpiredMembership && gpsSubs?.any { !it.isActive} == true -> {
                    setOnClickListener {
                        UserAccountRouter(this@ManageSubscriptionActivity).purchaseGoldClick()
                    }
                    setTextResource(R.string.subscribe)
                    this.setTextSize(15f)
                }
                else -> {
                    setOnClickListener {
                        UserAccountRouter(this@ManageSubscriptionActivity).openCasaBaseAccount()
                    }
                    // Unlike the other two branches, this one sets no text size.
                    setTextResource(R.string.manage_subscription)
                }
            }

        }

        // Any tier other than Silver sees the button container.
        vgContainerBtnPlayCta.visibility = when (userTier) {
            User.Tier.Silver -> View.GONE
            else -> View.VISIBLE
        }

        vgContainerUpgradeToGold.apply {
            visibility = when (userTier) {
                User.Tier.Silver -> View.VISIBLE
                else -> View.GONE
            }
            setOnClickListener {
                UserAccountRouter(this@ManageSubscriptionActivity).purchaseGoldClick()
            }
        }
        vgPremiumUpsell.apply {
            // The primary button is looked up inside the upsell container, using an id from a
            // different R class.
            find<View>(casa.keymaster.R.id.btn_primary).setOnClickListener {
                UserAccountRouter(this@ManageSubscriptionActivity).onSelectSeePlans()
            }

            // Only Silver and Gold see the upsell, so its title below in practice picks between
            // those two tiers.
            visibility = when (userTier) {
                User.Tier.Silver, User.Tier.Gold -> View.VISIBLE
                else -> View.GONE
            }

            find<TextView>(R.id.title).setTextResource(when (userTier) {
                User.Tier.Silver -> R.string.need_even_more_titlecase
                else -> R.string.upgrade_your_security
            })
        }

        // The terms row opens the external terms page in a browser.
        onClick(R.id.vg_container_review_our_terms) {
            browse("https://vendor.example/terms-of-service")
        }

    }

}
