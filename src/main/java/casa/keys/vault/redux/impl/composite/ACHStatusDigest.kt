/*
 * Five summary states, from Empty through DocumentNeeded, with no attached data.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHStatusDigest {
    Empty,
    Pending,
    InProgress,
    AttentionNeeded,
    DocumentNeeded
}
