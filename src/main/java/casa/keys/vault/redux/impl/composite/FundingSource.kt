/*
 * Two funding source kinds, DEBIT and BANK, carrying no data.
 */
package casa.keys.vault.redux.impl.composite

enum class FundingSource {
    DEBIT, BANK
}
