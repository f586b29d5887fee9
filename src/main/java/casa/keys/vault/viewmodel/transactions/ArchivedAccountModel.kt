package casa.keys.vault.viewmodel.transactions

/**
 * The model that represents an archived account.
 */
data class ArchivedAccountModel(
    /** The id of the [casa.keys.vault.model.WalletAccount] */
    val id: String,
    /** The formatted date that the account was archived */
    val date: String,
    /** The formatted balance for the account */
    val amount: String?
)
