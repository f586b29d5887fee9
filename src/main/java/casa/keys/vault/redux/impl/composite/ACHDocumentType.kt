/*
 * Lists four identity document kinds, from government ID to passport.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHDocumentType {
    GOVT_ID,
    DRIVING_LICENSE,
    PASSPORT_CARD,
    PASSPORT
}
