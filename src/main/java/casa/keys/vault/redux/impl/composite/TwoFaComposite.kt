/*
 * Classifies two-factor code input: exactly six digits is a paste, one digit is a keystroke entry,
 * other non-empty text such as "12345" or "a" is invalid, and empty text is empty.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.LoggerCompanion

object TwoFaComposite : LoggerCompanion(TwoFaComposite::class) {
    fun checkCodeEntryString(code: String) =
        when {
            code.length == 6 && code.all { it.isDigit() } -> CodeEntryStatus.VALID_PASTE
            code.length == 1 && code.all { it.isDigit() } -> CodeEntryStatus.VALID_ENTRY
            code.isNotEmpty() -> CodeEntryStatus.INVALID_ENTRY
            else -> CodeEntryStatus.EMPTY_ENTRY
        }

    enum class CodeEntryStatus {
        VALID_PASTE, INVALID_ENTRY, VALID_ENTRY, EMPTY_ENTRY
    }
}
