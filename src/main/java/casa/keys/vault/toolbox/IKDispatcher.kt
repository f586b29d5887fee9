/*
 * Declares a marker interface with no members.
 */
package casa.keys.vault.toolbox

interface IKDispatcher
