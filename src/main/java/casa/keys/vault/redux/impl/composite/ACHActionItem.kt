/*
 * Bundles a list of fields with one status, one type and optional notes.
 */
package casa.keys.vault.redux.impl.composite

data class ACHActionItem(
    val fields: List<ACHField>,
    val achFieldStatus: ACHFieldStatus,
    val achFieldType: ACHFieldType,
    val note: List<String>? = null
)
