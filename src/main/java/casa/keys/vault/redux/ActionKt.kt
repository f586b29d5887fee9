@file:JvmName("ActionKt")

package casa.keys.vault.redux

/**
 * True for every state except New.
 */
val Action.State.isSet get() = this !is Action.State.New
