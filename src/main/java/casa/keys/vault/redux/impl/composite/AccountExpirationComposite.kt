package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.GracePeriod
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.OK
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.PostGracePeriod
import casa.keys.vault.logic.AccountExpirationLogic.Companion.shownUserStateWarningKey
import casa.keys.vault.model.User
import casa.keys.vault.model.User.Tier.Silver
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.KeysetAlertState.HIGH_PRIORITY
import casa.keys.vault.redux.impl.composite.KeysetAlertState.MEDIUM_PRIORITY
import casa.keys.vault.redux.impl.composite.KeysetAlertState.NO_ALERT
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeUtils

/**
 * An object to handle account expiration state. Users above the Silver tier
 * may have an expiration date. If they are not set to auto renew, they are
 * warned before they expire. A popup is shown once per user and state until
 * it has been recorded as shown.
 * */
object AccountExpirationComposite {
    fun shouldShowExpirationPopup(appState: CasaReduxState, repository: Repository): Boolean {
        val user = appState.user ?: return false
        val state = this.expirationState(appState)

        if (state == OK) return false
        return repository.getBoolean(shownUserStateWarningKey(user, state)) != true
    }

    fun expirationState(appState: CasaReduxState): AccountExpirationState {
        val user = appState.user ?: return OK
        return expirationState(user)
    }

    fun expirationState(user: User): AccountExpirationState {
        if (user.tier == Silver) return OK

        val expirationDate = user.tierExpirationDate ?: return OK

        val msToExpire = expirationDate.millis - DateTimeUtils.currentTimeMillis()
        val daysToExpire = TimeUnit.DAYS.convert(msToExpire, TimeUnit.MILLISECONDS)
        val hoursToExpire = TimeUnit.HOURS.convert(msToExpire, TimeUnit.MILLISECONDS)

        return if (daysToExpire <= 30 && hoursToExpire > 48 && user.isKeyshieldTier()) ExpiresIn30Days
        else when (user.autoRenew) {
            // auto renewing accounts are only flagged once past the expiration date
            true -> when {
                daysToExpire < -30 -> PostGracePeriod
                hoursToExpire < -24 -> GracePeriod
                else -> OK
            }
            else -> when {
                daysToExpire > 30 -> OK
                hoursToExpire > 48 -> ExpiresIn30Days
                hoursToExpire > -24 -> ExpiresIn48Hours
                daysToExpire < -30 -> PostGracePeriod
                else -> GracePeriod
            }
        }
    }

    fun isExpiredMembership(appState: CasaReduxState) =
            this.expirationState(appState) == GracePeriod ||
            this.expirationState(appState) == PostGracePeriod

    fun isExpiringMembership(appState: CasaReduxState) =
            this.expirationState(appState) == ExpiresIn30Days ||
            this.expirationState(appState) == ExpiresIn48Hours

    /**
     * Key set growl
     *      - Expired: high priority alert
     *      - Expiring: medium priority alert
     *      - Otherwise: no alert
     */
    fun keysetAlertStateForSubscriptionStatus(appState: CasaReduxState) : KeysetAlertState {
        return if (isExpiredMembership(appState)) HIGH_PRIORITY
        else if (isExpiringMembership(appState)) MEDIUM_PRIORITY
        else NO_ALERT
    }

}
