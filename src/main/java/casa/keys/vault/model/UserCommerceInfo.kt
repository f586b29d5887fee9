/*
 * Holds a user's referral credit amounts and billing details as immutable values whose fields are
 * all nullable and default to null. getSubscriberProvider turns the raw provider string stored in
 * the billing part into the SubscriberProvider enum.
 */
package casa.keys.vault.model

import java.math.BigDecimal

data class UserCommerceInfo(
    val referral: UserReferralInfo? = null,
    val billing: BillingInfo? = null
) {
    data class UserReferralInfo(
        val code: String? = null,
        val creditAvailable: BigDecimal? = null,
        val creditPending: BigDecimal? = null,
        val creditRedeemed: BigDecimal? = null,
    )

    enum class SubscriberProvider {
        Stripe,
        GooglePlay,
        Unknown
    }

    data class GooglePlayStoreSubscription(
        val subscriptionId: String,
        val purchaseToken: String,
        val isActive: Boolean,
        val customer: String,
        val order: String,
        val createdAt: String,
        val updatedAt: String,
    )

    data class BillingInfo(
        val autoRenew: Boolean? = null,
        val subscriptionStatus: String? = null,
        val subscriberProvider: String? = null,
        val gpsSubs: List<GooglePlayStoreSubscription>? = null
    )

    fun getSubscriberProvider(): SubscriberProvider? {
        /**
         * Both a missing billing block and a null provider string give null, so callers can tell
         * absent data from an unrecognized provider. Only the exact, case-sensitive
         * "GOOGLE_PLAY_STORE" maps to GooglePlay, and every other non-null string maps to Unknown.
         */
        return when (billing?.subscriberProvider) {
            "GOOGLE_PLAY_STORE" -> SubscriberProvider.GooglePlay
            null -> null
            else -> SubscriberProvider.Unknown
        }
    }
}
