/*
 * Shows the signed-in user's email and a tier icon plus an expiration or renewal line, chosen from
 * the current app state each time render runs. Expired membership takes precedence over expiring,
 * and both fall back to the normal tier display.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.toolbox.MEDIUM_DATE_FORMATTER
import casa.keys.vault.util.appState
import casa.keys.vault.util.getCircleIconRes
import casa.keys.vault.util.getTitleCaseStringRes
import casa.keys.vault.util.inflateChild

class UserAccountBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ReduxFrameLayout(context, attrs, defStyleAttr)
{
    init
    {
        // The child layout must be inflated before render, which looks up views inside it.
        inflateChild(R.layout.custom_user_account_badge_view)
        render()

    }

    override fun render()
    {
        val stateOrNull = appState
        // Without app state nothing is updated and the inflated defaults stay.
        if (stateOrNull != null)
        {
            // A missing composite or expiration part counts as neither expired nor expiring.
            val expired = stateOrNull.composite()?.accountExpirationComposite?.isExpiredMembership() ?: false
            val expiring = stateOrNull.composite()?.accountExpirationComposite?.isExpiringMembership() ?: false

            val user = stateOrNull.user

            findViewById<TextView>(R.id.tv_email).text = user?.email

            if (expired)
            {
                findViewById<TextView>(R.id.tv_expiration).run {
                    // With no user the tier slot is filled with an empty string.
                    text = context.getString(R.string.account_expiration_notification_grace_period_settings, user?.tier ?: "")
                    setTextColor(ContextCompat.getColor(context, R.color.medium_pink))
                }
                findViewById<ImageView>(R.id.iv_tier_icon).run {
                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pink_exclamation))
                }
            }
            else if (expiring)
            {
                findViewById<TextView>(R.id.tv_expiration).run {
                    if (user != null && user.tierExpirationDate != null && user.tier != User.Tier.Silver)
                    {
                        // Visibility here is set on the whole badge rather than on the text; the
                        // other branches never change the badge's own visibility.
                        this@UserAccountBadgeView.visibility = VISIBLE
                        text = context.getString(R.string.account_expiring_notification_settings_template, user.tier, MEDIUM_DATE_FORMATTER.print(user.tierExpirationDate))
                    }
                    else
                    {
                        this@UserAccountBadgeView.visibility = GONE
                    }
                }
                findViewById<ImageView>(R.id.iv_tier_icon).run {
                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error_yellow))
                }
            }
            else
            {
                // Without a user or tier the icon keeps whatever it showed before.
                user?.tier?.let { findViewById<ImageView>(R.id.iv_tier_icon).setImageResource(it.getCircleIconRes()) }

                findViewById<TextView>(R.id.tv_expiration).run {
                    if (user != null && user.tierExpirationDate != null && user.tier != User.Tier.Silver)
                    {
                        visibility = VISIBLE
                        // Non-Silver tiers with an expiration date show a renewal date; the text
                        // stays null if no activity is reachable.
                        text = activity?.let { it.getString(R.string.casa_renewal_date_template, it.getString(user.tier.getTitleCaseStringRes()), MEDIUM_DATE_FORMATTER.print(user.tierExpirationDate)) }
                    }
                    else if (user != null && user.tier == User.Tier.Silver)
                    {
                        visibility = VISIBLE
                        // Silver shows its tier name without a date.
                        text = activity?.let { it.getString(R.string.casa_silver_tier_template, it.getString(user.tier.getTitleCaseStringRes())) }
                    }
                    else
                    {
                        // Any other case, such as no user or a non-Silver tier without a date,
                        // hides the line.
                        visibility = GONE
                    }
                }
            }
        }
    }
}
