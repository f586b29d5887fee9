/*
 * Names the two sides of a document: front and back.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHDocumentSubType {
    FRONT,
    BACK,
}
