/*
 * Route base class whose concrete paths are a base prefix followed by one "/"-separated segment
 * per argument.
 */
package casa.keys.vault.ui.navigation

abstract class NavigationRoute(
    val route: String,
    private val baseRoute: String? = null,
) {

    fun constructRoute(arg: String): String {
        return constructRoute(listOf(arg))
    }

    fun constructRoute(args: List<String>): String {
        // For example, prefix "appTour" with args ["a","b"] gives "appTour/a/b", and empty args
        // give the prefix alone.
        var baseRoute = baseRoute ?: route
        args.forEach {
            baseRoute += "/$it"
        }
        return baseRoute
    }

}
