package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class SafeStorePropChangeAction(val entries: List<Pair<String, String?>>) : Action() {
    // Only the first element of each pair is printed.
    override fun toString(): String {
        // For example, entries [("a","1"),("b","2")] prints as "SafeStorePropChangeAction(a, b)".
        return "${this::class.simpleName}(${entries.joinToString(", ") { it.first }})"
    }
}
