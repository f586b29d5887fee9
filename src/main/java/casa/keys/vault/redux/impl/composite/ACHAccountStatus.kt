/*
 * Account statuses, each paired with its uppercase string form.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHAccountStatus(val str: String) {
    Open("OPEN"),
    Approved("APPROVED"),
    Pending("PENDING"),
    Closed("CLOSED");

}
