/*
 * Field statuses with string forms; Rejected has a null str.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHFieldStatus(val str: String?) {
    Open("OPEN"),
    Pending("PENDING"),
    Approved("APPROVED"),
    Rejected(null)
}
