/*
 * Abstract Reducer subtype that adds no members of its own.
 */
package casa.keys.vault.redux

abstract class ExternalStateReducer : Reducer()
