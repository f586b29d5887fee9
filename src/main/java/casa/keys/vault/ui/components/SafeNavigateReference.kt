package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.NavigationRoute
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Bound reference to `safeNavigate` on a [NavController], using the default for its last parameter.
 */
internal class SafeNavigateReference(
    navController: Any,
) : AdaptedFunctionReference(
    1,
    navController,
    Class.forName("casa.keys.vault.ui.components.util.ComposableUtilsKt"),
    "safeNavigate",
    "safeNavigate(Landroidx/navigation/NavController;Lcasa/keys/vault/ui/navigation/NavigationRoute;Ljava/lang/String;)V",
    1,
), Function1<NavigationRoute, Unit> {
    /**
     * The receiver is typed Any, so this cast throws if the object passed in is not a
     * NavController. The String parameter in the signature is left to its default.
     */
    override fun invoke(route: NavigationRoute) = (receiver as NavController).safeNavigate(route)
}
