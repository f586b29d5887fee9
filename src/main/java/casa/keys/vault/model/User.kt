/*
 * Describes an account, passes its identity fields up to BaseUser and turns the free-form role
 * string into a Tier that drives the paid and Keyshield checks. The tier is recomputed from role
 * on every read.
 */
package casa.keys.vault.model

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat

@Suppress("MemberVisibilityCanBePrivate")
data class User(
    override val id: String,
    override val name: String? = null,
    override val email: String,
    val role: String? = null,
    val disabled: Boolean,
    val provider: String,
    val createdAt: String,
    val updatedAt: String,
    val agreedToTerms: Boolean? = false,
    val verifiedEmail: Boolean? = false,
    val hasRecoveryQuestions: Boolean? = false,
    val hasRecoveryPhoto: Boolean? = false,
    val twoFactorEnabled: Boolean? = false,
    val autoRenew: Boolean? = false,
    override val tierExpirationDate: DateTime? = null,
    var isCosigner: Boolean = false,
    val userPreferences: UserPreferences? = null,
    val hasOneTimePasswordCode: Boolean = false
) : BaseUser(
    id,
    email,
    name,
    tierExpirationDate
) {
    enum class Tier(val numSubAccounts: Int) {
        Diamond(4),
        Platinum(4),
        Gold(1),
        Silver(0)
    }

    /**
     * A null or unlisted role falls back to Silver, which fails isPaidTier.
     */
    val tier: Tier
        get() = when(role) {
            "standard", "gold" -> Tier.Gold
            "premium", "platinum" -> Tier.Platinum
            "admin", "diamond", "private-client" -> Tier.Diamond
            else -> Tier.Silver
        }

    /**
     * Keeps only id, email and name, dropping tierExpirationDate.
     */
    fun asSigningUser() = BaseUser(
        id,
        email,
        name
    )

    fun isKeyshieldTier(): Boolean {
        return tier == Tier.Platinum || tier == Tier.Diamond
    }

    fun isPaidTier(): Boolean {
        return tier == Tier.Gold || tier == Tier.Platinum || tier == Tier.Diamond
    }

    fun isReturningUser(): Boolean {

        // Takes the yyyy-MM-dd prefix, so "2020-05-01T10:00Z" gives 2020-05-01; a createdAt
        // shorter than ten characters throws.
        val date = createdAt.substring(0, 10)

        // An account created today is not counted as returning.
        return LocalDate.parse(date, ISODateTimeFormat.date()).isBefore(LocalDate.now())
    }
}
