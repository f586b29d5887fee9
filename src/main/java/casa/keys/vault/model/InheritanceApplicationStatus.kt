/*
 * Holds one status string for an inheritance application, which may be null.
 */
package casa.keys.vault.model

data class InheritanceApplicationStatus(val status: String?)
