/*
 * Back action that, when invoked, pops the top destination off the given navigation back stack.
 */
package casa.keys.vault.ui.components.transactions

import androidx.navigation.NavController

internal class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
