/*
 * Turns a navigation controller into a plain callback that clears the back stack and opens the pay
 * screen.
 */
package casa.keys.vault.viewmodel.transactions

import androidx.navigation.NavController
import casa.keys.vault.ui.components.util.clearBackStackAndNavigateToPay

internal class NavigateToPayAction(
    private val navController: NavController
) : () -> Unit {

    override fun invoke() {
        navController.clearBackStackAndNavigateToPay()
    }
}
