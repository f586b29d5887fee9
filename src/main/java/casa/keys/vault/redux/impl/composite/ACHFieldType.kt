/*
 * Kinds of input a field takes, from plain strings to documents.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHFieldType {
    STRING,
    CELLPHONE,
    EMAIL,
    ADDRESS,
    DOCUMENT,
    DATE,
    PAYMENT_METHOD
}
