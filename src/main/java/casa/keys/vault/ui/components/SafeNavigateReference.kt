package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.NavigationRoute

/**
 * Bound reference to `safeNavigate` on a [NavController], using the default for its last parameter.
 */
internal class SafeNavigateReference(
    private val navController: Any,
) : (NavigationRoute) -> Unit {
    /**
     * The receiver is typed Any, so this cast throws if the object passed in is not a
     * NavController. The String parameter is left to its default.
     */
    override fun invoke(route: NavigationRoute) = (navController as NavController).safeNavigate(route)
}
