/*
 * Derives buy-bitcoin and ACH onboarding state from CasaReduxState through extension functions.
 * These cover limit checks against remaining weekly and yearly allowances, the list of KYC action
 * items with a one-value status digest, pending-purchase queries over the tx history, and
 * abandonment and popup checks backed by values stored in Repository. overAchLimit reads its
 * amounts through achLimits, and hasAbandonedKycProcess depends on achStatusDigest, so changes to
 * either affect both. Most functions fall back to a neutral result (null, false, Empty or Open)
 * when the send-wyre account or related state is absent.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UserShownUSOnlyBuyPopupAction
import casa.keys.vault.safeLet
import casa.keys.vault.util.logger
import org.joda.time.DateTime

// Fields that are part of the users personal details and can
// be collected in one step.
private val PERSONAL_DETAIL_FIELDS = listOf(
        ACHField.IndividualResidenceAddress,
        ACHField.IndividualSsn,
        ACHField.IndividualCellphoneNumber,
        ACHField.IndividualEmail,
        ACHField.IndividualDateOfBirth,
        ACHField.IndividualLegalName
)

/**
 * Yearly is tested before weekly, so YEARLY wins when both are exceeded. Example: yearlyRemaining
 * 500, weeklyRemaining 100, min 20, proposed 150 gives 350 and passes yearly, then 100 - 150 < 0
 * gives WEEKLY. With no limits loaded the result is null, the same as "not over".
 */
fun CasaReduxState.overDebitCardLimit(
        minBuyAmountUsd: Double,
        proposedAdditionalBuyAmount: Double = 0.0
): BuyBitcoinLimitType? {
    val sendWyreLimits = sendWyreLimits ?: return null
    return when {
        sendWyreLimits.yearlyRemaining - proposedAdditionalBuyAmount < 0.0 ||
                sendWyreLimits.yearlyRemaining < minBuyAmountUsd ->
            BuyBitcoinLimitType.YEARLY
        sendWyreLimits.weeklyRemaining - proposedAdditionalBuyAmount < 0.0 ||
                sendWyreLimits.weeklyRemaining < minBuyAmountUsd ->
            BuyBitcoinLimitType.WEEKLY
        else ->
            null
    }
}

fun CasaReduxState.overAchLimit(
        repository: Repository,
        minBuyAmountUsd: Double,
        proposedAdditionalBuyAmount: Double = 0.0
): BuyBitcoinLimitType? {
    val limits = achLimits(repository)
    return safeLet(limits.weekly, limits.yearly) { weekly, yearly ->
        when {
            // Same priority as the debit card check: yearly first, then weekly, on the remaining
            // amounts converted to Double.
            yearly.toDouble() - proposedAdditionalBuyAmount < 0.0 || yearly.toDouble() < minBuyAmountUsd ->
                BuyBitcoinLimitType.YEARLY
            weekly.toDouble() - proposedAdditionalBuyAmount < 0.0 || weekly.toDouble() < minBuyAmountUsd ->
                BuyBitcoinLimitType.WEEKLY
            else -> null
        }
    }
}

/**
 * Builds action items in a fixed order: personal details, government ID, source of funds, proof of
 * address, then the optional ACH form. Any exception collapses the result to Open with no items,
 * so a missing required record or an unknown account status hides every item.
 */
fun CasaReduxState.achStatus(): Pair<ACHAccountStatus, List<ACHActionItem>> {
    val account = sendWyreAccount ?: return ACHAccountStatus.Open to listOf()

    return try {
        // first throws when the account status string matches no enum str, which lands in the
        // catch below.
        val status = ACHAccountStatus.values().first { it.str == account.status }
        val actionItems = mutableListOf<ACHActionItem>()

        //
        // Personal Profile
        //
        val personalDetails = account.profileFields.filter { it.achField in PERSONAL_DETAIL_FIELDS }
        // Personal fields are grouped into one item whose status is the most urgent one present:
        // Open over Rejected over Pending, otherwise Approved. An empty group also yields
        // Approved, and the notes of all fields are concatenated.
        actionItems += ACHActionItem(
                fields = PERSONAL_DETAIL_FIELDS,
                achFieldStatus = when {
                    personalDetails.any { it.statusEnum == ACHFieldStatus.Open } -> ACHFieldStatus.Open
                    personalDetails.any { it.statusEnum == ACHFieldStatus.Rejected } -> ACHFieldStatus.Rejected
                    personalDetails.any { it.statusEnum == ACHFieldStatus.Pending } -> ACHFieldStatus.Pending
                    else -> ACHFieldStatus.Approved
                },
                achFieldType = ACHFieldType.STRING,
                note = personalDetails.mapNotNull { it.note }
        )

        //
        // Government ID
        //
        account.profileFields.first {
            it.achField == ACHField.IndividualGovernmentId
        }.also { record ->
            actionItems += ACHActionItem(
                    fields = listOf(ACHField.IndividualGovernmentId),
                    achFieldStatus = record.statusEnum,
                    achFieldType = ACHFieldType.DOCUMENT,
                    note = if (record.statusEnum == ACHFieldStatus.Rejected) {
                        /**
                         * The government ID note is only surfaced while the record is Rejected.
                         */
                        record.note?.let { listOf(it) }
                    } else {
                        null
                    }
            )
        }

        //
        // Source of funds
        //
        account.profileFields.first {
            it.achField == ACHField.IndividualSourceOfFunds
        }.also { record ->
            val statusEnum = if (record.statusEnum == ACHFieldStatus.Approved && record.note == null && (record.value == null || (record.value is List<*> && record.value.isEmpty()))) {
                ACHFieldStatus.Open
            } else {
                record.statusEnum
            }
            actionItems += ACHActionItem(
                    fields = listOf(ACHField.IndividualSourceOfFunds),
                    achFieldStatus = statusEnum,
                    achFieldType = ACHFieldType.PAYMENT_METHOD,
                    note = record.note?.let {
                        // This exact note text is dropped from display; any change in wording
                        // upstream would stop the match.
                        if (it == "Payment method not yet submitted") {
                            null
                        } else {
                            listOf(it)
                        }
                    }
            )
        }

        //
        // Proof of address
        //
        account.profileFields.first {
            it.achField == ACHField.IndividualProofOfAddress
        }.also { record ->
            val displayNote = record.note
            // && binds tighter than ||, so the note test applies only to Pending. Approved records
            // and Pending records without a visible note produce no item.
            if (record.statusEnum == ACHFieldStatus.Open ||
                    record.statusEnum == ACHFieldStatus.Rejected ||
                    record.statusEnum == ACHFieldStatus.Pending && !displayNote.isNullOrBlank()
            ) {
                actionItems += ACHActionItem(
                        fields = listOf(ACHField.IndividualProofOfAddress),
                        achFieldStatus = record.statusEnum,
                        achFieldType = ACHFieldType.DOCUMENT,
                        note = displayNote?.let { listOf(it) }
                )
            }
        }

        //
        // ACH Authorization form
        //
        account.profileFields.firstOrNull {
            // Unlike the other records, the ACH form may be absent (firstOrNull), and a Rejected
            // form is left out of the list entirely.
            it.achField == ACHField.IndividualAchAuthorizationForm
        }?.also { record ->
            if (record.statusEnum == ACHFieldStatus.Rejected) return@also

            // Notes starting with the generic request text are hidden by prefix match; other notes
            // pass through.
            val displayNote = if (record.note == null || record.note?.startsWith("Please submit an ACH form for your bank account") == true) {
                null
            } else {
                record.note
            }
            actionItems += ACHActionItem(
                    fields = listOf(record.achField),
                    achFieldStatus = record.statusEnum,
                    achFieldType = ACHFieldType.DOCUMENT,
                    note = displayNote?.let { listOf(it) }
            )
        }

        status to actionItems
    } catch (ex: Exception) {
        logger.error(ex.safeMessage, ex)
        ACHAccountStatus.Open to listOf()
    }
}

/**
 * Needs both an Approved source-of-funds field and a funding token. first throws if the field is
 * missing, and this function does not catch it.
 */
fun CasaReduxState.achHasValidPaymentMethod(): Boolean {
    val account = sendWyreAccount ?: return false
    val hasPM = account.sourceOfFundsToken() != null
    return account.profileFields.first {
        it.achField == ACHField.IndividualSourceOfFunds
    }.let {
        it.statusEnum == ACHFieldStatus.Approved && hasPM
    }
}


fun CasaReduxState.achStatusDigest(): ACHStatusDigest {
    val account = sendWyreAccount ?: return ACHStatusDigest.Empty

    // NOTE: the order of these checks is their priority; the first match wins.
    return when {
        // An approved account without a funding token still needs the user's attention.
        account.status == ACHAccountStatus.Approved.str -> if (account.sourceOfFundsToken() == null) {
            ACHStatusDigest.AttentionNeeded
        } else {
            ACHStatusDigest.Empty
        }
        account.status == ACHAccountStatus.Closed.str -> ACHStatusDigest.AttentionNeeded
        account.status == ACHAccountStatus.Pending.str -> ACHStatusDigest.Pending
        // Among Open accounts, any Rejected field outranks the document checks that follow.
        account.status == ACHAccountStatus.Open.str && account.profileFields.any { it.statusEnum == ACHFieldStatus.Rejected } -> ACHStatusDigest.AttentionNeeded
        account.status == ACHAccountStatus.Open.str && account.profileFields.any {
            it.achField == ACHField.IndividualGovernmentId && it.statusEnum == ACHFieldStatus.Open
        } -> ACHStatusDigest.AttentionNeeded
        // Example: Open account, government ID Approved, proof of address Open gives
        // DocumentNeeded. If the government ID is also Open, the earlier branch returns
        // AttentionNeeded.
        account.status == ACHAccountStatus.Open.str && account.profileFields.any {
            it.achField == ACHField.IndividualProofOfAddress && it.statusEnum == ACHFieldStatus.Open
        } -> ACHStatusDigest.DocumentNeeded
        account.status == ACHAccountStatus.Open.str && account.profileFields.any { it.statusEnum == ACHFieldStatus.Open } -> ACHStatusDigest.InProgress
        // Reached only when no field is Open, so a finished profile without a funding token asks
        // for attention. Status strings matching none of the branches fall to InProgress.
        account.status == ACHAccountStatus.Open.str && account.sourceOfFundsToken() == null -> ACHStatusDigest.AttentionNeeded
        else -> ACHStatusDigest.InProgress
    }
}

/**
 * Ignores both the state and the repository and always returns BANK.
 */
fun CasaReduxState.buyBitcoinDefaultPaymentMethod(repository: Repository): FundingSource {
    return FundingSource.BANK
}

/**
 * True only when an account exists and every field is Pending or Approved, meaning nothing is left
 * for the user to submit.
 */
fun CasaReduxState.noMoreUserActions(): Boolean {
    val account = sendWyreAccount ?: return false

    if (account.profileFields.any { it.statusEnum == ACHFieldStatus.Rejected }) return false
    if (account.profileFields.any { it.statusEnum == ACHFieldStatus.Open }) return false

    return true
}

/**
 * Key under which hasAbandonedKycProcess reads the per-user last access time.
 */
fun lastAccessedAchStatusKey(userId: String) = "last_accessed_kyc_status-$userId"

/**
 * Check if a user has abandoned / left unfinished KYC process
 */
fun CasaReduxState.hasAbandonedKycProcess(repository: Repository): Boolean {
    val account = sendWyreAccount ?: return false

    // Accounts created within the last seven days never count as abandoned.
    if (account.createdAt.plusDays(7).isAfterNow) return false

    val user = user ?: return false

    if (account.status == ACHAccountStatus.Approved.str) return false

    val achStatus = achStatusDigest()

    // Accounts already flagged as needing attention are not reported as abandoned.
    if (achStatus == ACHStatusDigest.AttentionNeeded) return false

    // With no stored access time the process is treated as abandoned.
    val lastAccessTime = repository.getNum(lastAccessedAchStatusKey(user.id)) ?: return true

    val lastAccess = try {
        // Interprets the stored number as epoch milliseconds; a conversion failure is logged and
        // reported as not abandoned.
        DateTime.now().withMillis(lastAccessTime.toLong())
    } catch (ex: Exception) {
        logger.error(ex.safeMessage, ex)
        return false
    }

    // Example: a last access ten days ago plus seven days is three days ago, which is before now,
    // so the result is true.
    return lastAccess.plusDays(7).isBeforeNow
}

/**
 * Returns the buy bitcoin tx history, newest first, without UNCONFIRMED
 * transactions and without ACH transactions that have no status.
 */
fun CasaReduxState.buyBitcoinTxHistoryFiltered(): List<BuyBitcoinTx>? {
    val history = buyBitcoinTxHistory ?: return null
    // Sorting happens before filtering, and sortedByDescending is stable, so equal timestamps keep
    // their input order.
    return history.sortedByDescending { it.createdAt }
            .filter { it.status != "UNCONFIRMED" }
            .filter {
                if (it.paymentSource != "ACH") return@filter true
                // ACH entries with a null status are dropped; non-ACH entries survive whatever
                // their status, apart from UNCONFIRMED.
                it.paymentSource == "ACH" && it.status != null
            }
}

/**
 * Only ACH purchases with status PENDING count.
 */
fun CasaReduxState.hasPendingBitcoinPurchases(): Boolean {
    val history = buyBitcoinTxHistory ?: return false
    return history.any {
        it.paymentSource == "ACH" && it.status == "PENDING"
    }
}

fun CasaReduxState.hasPendingBitcoinPurchasesForWalletGroup(walletGroupId: String): Boolean {
    // If walletAccounts is null the result is false, even when the group object lists accounts of
    // its own.
    val accounts = walletAccounts
            ?.filter { it.walletGroupId == walletGroupId }
            ?.map { it.id }
            ?.toMutableList()
            ?: return false

    val walletGroup = walletGroups?.firstOrNull { it.id == walletGroupId }
    // Merges account IDs from both sources; duplicates do no harm to the membership test below.
    accounts += walletGroup?.walletAccounts?.map { it.id } ?: listOf()

    if (accounts.isEmpty()) return false

    val history = buyBitcoinTxHistory ?: return false
    return history.any {
        it.paymentSource == "ACH" &&
                it.status == "PENDING" &&
                it.walletAccountId in accounts
    }
}

fun CasaReduxState.hasPendingBitcoinPurchasesForWalletAccount(walletAccountId: String): Boolean {
    val history = buyBitcoinTxHistory ?: return false
    return history.any {
        it.paymentSource == "ACH" &&
                it.status == "PENDING" &&
                it.walletAccountId == walletAccountId
    }
}

/**
 * The entry under "168" is read as weekly and the one under "8760" as yearly, each for the current
 * currency. Missing limits or currency give an ACHLimits with both values null.
 */
fun CasaReduxState.achLimits(repository: Repository): ACHLimits {
    return safeLet(sendWyreAccountLimits, currentCurrency(this, repository)) { limits, currentCurrency ->
        ACHLimits(
                weekly = limits.ACH?.get("168")?.get(currentCurrency.name)?.availIn,
                yearly = limits.ACH?.get("8760")?.get(currentCurrency.name)?.availIn
        )
    } ?: ACHLimits(null, null)
}

/**
 * Determine if the user can create more repeat buy orders if they've hit
 * the limit
 */
fun CasaReduxState.hasMaximumRepeatBuyOrders(): Boolean =
        repeatBuyOrders.filter { it.active }.count() >= 3

/**
 * Whether the US-only buy info popup has not yet been shown to the current user.
 */
fun CasaReduxState.needsUSOnlyInfoPopup(repository: Repository): Boolean {
    // No user gives false; a stored value of null or false gives true, so the popup is due until
    // true is recorded for that user's key.
    return repository.getBoolean(
            UserShownUSOnlyBuyPopupAction.userShownUsOnlyBuyPopup(user?.id ?: return false)
    ) != true
}
