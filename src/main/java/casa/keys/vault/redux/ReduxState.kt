/*
 * Open base type for redux states; it carries no data itself.
 */
package casa.keys.vault.redux

open class ReduxState
