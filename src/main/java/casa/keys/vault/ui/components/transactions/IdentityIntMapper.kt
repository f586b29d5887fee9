/*
 * Integer mapper that returns its argument unchanged, for callers expecting a mapping function.
 */
package casa.keys.vault.ui.components.transactions

val IdentityIntMapper: (Int) -> Int = { it }
