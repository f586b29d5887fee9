/*
 * Callbacks the sub-account bottom sheet calls, one per button.
 */
package casa.keys.vault.ui

interface EditSubAccountBottomSheetDelegate {
    fun onEdit()
    fun onViewArchivedAccounts()
    fun onAddSubAccount()
    fun onToggleSubAccountActive()
}
