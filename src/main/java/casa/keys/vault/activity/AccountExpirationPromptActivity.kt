/*
 * Shows a full-screen prompt about the user's account expiring or having expired, and builds it
 * once when the activity is created. onCreate reads the current expiration state from the
 * dispatcher's expiration composite and the user from the dispatcher's app state. It then picks
 * the Gold or non-Gold branch by the user's tier. Each branch maps one of four expiration states
 * to strings, an optional image and two button actions, and hands them to fillUI, which fills the
 * shared template layout. Any other state is logged and the activity finishes.
 */
package casa.keys.vault.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.router.UserAccountRouter
import casa.keys.vault.safeLet
import casa.keys.vault.util.accountExpirationComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onSendEmail
import casa.keymaster.R as KeymasterR
import javax.inject.Inject
import org.jetbrains.anko.find
import org.jetbrains.anko.findOptional

class AccountExpirationPromptActivity : ReduxBaseActivity() {

    /**
     * Filled by inject(this) in onCreate. The email actions read the user's tier from it at click
     * time, not from the user passed into the branches.
     */
    @Inject lateinit var appState: AppState

    @Inject lateinit var repository: Repository

    @Inject lateinit var logic: AccountExpirationLogic

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before any view setup, so the injected fields are set before any click
        // handler built below can read them.
        inject(this)
        setContentView(R.layout.activity_account_expiration_template)

        // Stretches the window to the full screen and sets the backdrop colour, so the prompt
        // covers the screen beneath it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawableResource(R.color.opaque_black_bb)

        val composite = Dispatcher.accountExpirationComposite
        val expirationState = composite?.expirationState()
        val user = Dispatcher.instance?.appState?.user

        // Both values are nullable here. The block receives them as non-null parameters, which is
        // why user.tier is read without a safe call.
        safeLet(expirationState, user) { expirationState, user
            ->
            if (user.tier == User.Tier.Gold) {
                withExpirationStateGold(expirationState, user)
            } else {
                withExpirationState(expirationState, user)
            }
        }

        // Wired after the branches run and independently of them. fillUI only toggles this
        // button's visibility, so when it is GONE it keeps this listener but cannot be tapped.
        findOptional<View>(R.id.btn_close)?.setOnClickListener {
            finish()
        }

    }

    /**
     * Nothing here reacts to store updates. The content set in onCreate stays until the activity
     * finishes.
     */
    override fun render() = Unit

    @SuppressLint("SetTextI18n")
    private fun withExpirationState(state: AccountExpirationLogic.AccountExpirationState, user: User) {
        val tier = user.tier
        when (state) {
            AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days -> {
                val title = getString(R.string.expiration_30_days_premium_title)
                val msg = getString(R.string.expiration_30_days_premium_body)
                // The empty lambda converts to a View.OnClickListener. It is never attached,
                // because the ternary text is null.
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expiration_30_days_premium_top_button),
                        { browseWithHandoffToken("https://support.example/annual-renewal") },
                        getString(R.string.expiration_30_days_premium_bottom_button),
                        { browseWithHandoffToken("https://support.example/meetings/client-service/annual-review") },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours -> {
                val title = getString(R.string.expiration_48_hours_premium_title)
                val msg = getString(R.string.expiration_48_hours_premium_body)
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expiration_48_hours_premium_top_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        getString(R.string.expiration_48_hours_premium_bottom_button),
                        { browseWithHandoffToken("https://support.example/meetings/client-service/annual-review") },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.GracePeriod -> {
                // The tier is passed as a format argument, so the title includes the tier's string
                // form.
                val title = getString(R.string.expired_grace_period_hours_premium_title, tier)
                val msg = getString(R.string.expired_grace_period_premium_body)
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expired_grace_period_premium_top_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        getString(R.string.expired_grace_period_premium_bottom_button),
                        { browseWithHandoffToken("https://support.example/meetings/client-service/annual-review") },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.PostGracePeriod -> {
                val title = getString(R.string.expired_post_grace_period_hours_premium_title, tier)
                val msg = getString(R.string.expired_post_grace_period_premium_body)
                // In the post-grace state the image is hidden by the null image resource and showX
                // is false. The close button is therefore gone, and only the two action buttons
                // remain.
                fillUI(title, msg, null, null, {},
                        getString(R.string.expired_post_grace_period_premium_top_button),
                        { onSendEmail(appState.user?.tier) },
                        getString(R.string.expired_post_grace_period_premium_bottom_button),
                        { browseWithHandoffToken("https://support.example/meetings/client-service/annual-review") },
                        false)
            }
            else -> {
                // Reached for any expiration state other than the four handled above. The prompt
                // closes without filling the layout.
                logger.error("could do nothing with current account state ${state}, finishing.")
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun withExpirationStateGold(state: AccountExpirationLogic.AccountExpirationState, user: User) {
        val tier = user.tier
        when (state) {
            AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days -> {
                val title = getString(R.string.expiration_30_days_gold_title)
                val msg = getString(R.string.expiration_30_days_gold_body)
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expiration_30_days_gold_top_button),
                        { onSendEmail(appState.user?.tier) },
                        getString(R.string.expiration_30_days_gold_bottom_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours -> {
                val title = getString(R.string.expiration_48_hours_gold_title)
                val msg = getString(R.string.expiration_48_hours_gold_body)
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expiration_30_days_gold_top_button),
                        { onSendEmail(appState.user?.tier) },
                        getString(R.string.expiration_30_days_gold_bottom_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.GracePeriod -> {
                val title = getString(R.string.expired_grace_period_hours_gold_title, tier)
                val msg = getString(R.string.expired_grace_period_gold_body)
                fillUI(title, msg, R.drawable.sparkling_casa_logo, null, {},
                        getString(R.string.expiration_30_days_gold_top_button),
                        { onSendEmail(appState.user?.tier) },
                        getString(R.string.expiration_30_days_gold_bottom_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        true)
            }
            AccountExpirationLogic.AccountExpirationState.PostGracePeriod -> {
                val title = getString(R.string.expired_post_grace_period_hours_gold_title, tier)
                val msg = getString(R.string.expired_post_grace_period_gold_body)
                fillUI(title, msg, null, null, {},
                        getString(R.string.expiration_30_days_gold_top_button),
                        { onSendEmail(appState.user?.tier) },
                        getString(R.string.expiration_30_days_gold_bottom_button),
                        { UserAccountRouter(this).onSelectManageSubscription(); finish() },
                        false)
            }
            else -> {
                logger.error("could do nothing with current account state ${state}, finishing.")
                finish()
            }
        }
    }

    /**
     * Writes one state's content into the template. Title, message, image and primary button come
     * from the keymaster library's ids, and the other buttons from this app's ids. A null image
     * resource hides the image. A null ternary text hides that button; otherwise the button is
     * shown and wired. The secondary and primary buttons are never hidden here, so a null text
     * leaves them blank.
     */
    private fun fillUI(
            title: String?,
            msg: String?,
            @DrawableRes imageRes: Int?,
            ternaryButtonText: String?,
            ternaryOnClick: (View.OnClickListener),
            secondaryButtonText: String?,
            secondaryOnClick: (View.OnClickListener),
            primaryButtonText: String?,
            primaryButtonOnClick: (View.OnClickListener),
            showX: Boolean
    ) {

        find<TextView>(KeymasterR.id.tv_title).text = title
        find<TextView>(KeymasterR.id.tv_msg).text = msg
        if (imageRes != null) {
            find<ImageView>(KeymasterR.id.image).setImageResource(imageRes)
        } else {
            find<ImageView>(KeymasterR.id.image).visibility = View.GONE
        }
        // The ternary button is made visible explicitly whenever it has text, so it shows even if
        // it was GONE before.
        if (ternaryButtonText != null) {
            val ternaryButton = find<TextView>(R.id.btn_terniary)
            ternaryButton.text = ternaryButtonText
            ternaryButton.visibility = View.VISIBLE
            ternaryButton.setOnClickListener(ternaryOnClick)
        } else {
            find<TextView>(R.id.btn_terniary).visibility = View.GONE
        }
        val secondaryButton = find<TextView>(R.id.btn_secondary)
        secondaryButton.text = secondaryButtonText
        secondaryButton.setOnClickListener(secondaryOnClick)
        val primaryButton = find<TextView>(KeymasterR.id.btn_primary)
        primaryButton.text = primaryButtonText
        primaryButton.setOnClickListener(primaryButtonOnClick)
        // Controls only visibility. The click listener set in onCreate stays attached either way.
        find<View>(R.id.btn_close).visibility = if (showX) View.VISIBLE else View.GONE
    }

    /**
     * The companion supplies the logger used in the fallback branches of both mappings.
     */
    companion object : LoggerCompanion(AccountExpirationPromptActivity::class)
}
