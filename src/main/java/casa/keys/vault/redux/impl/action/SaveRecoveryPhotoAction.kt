/*
 * Authenticated data class holding a single file path for the recovery photo.
 */
package casa.keys.vault.redux.impl.action

data class SaveRecoveryPhotoAction(val filePath: String) : VaultAuthenticatedAction() {
}
