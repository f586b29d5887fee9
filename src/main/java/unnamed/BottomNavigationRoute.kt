/*
 * Defines a closed set of bottom-nav destinations, each pairing a route string handed to
 * NavigationRoute with a drawable resource id and a display title.
 */
package unnamed

import casa.keymaster.R
import casa.keys.vault.ui.navigation.NavigationRoute

sealed class BottomNavigationRoute(
  route: String,
  val icon: Int,
  val title: String
): NavigationRoute(route) {
  object Vault: BottomNavigationRoute(route = "vault", icon = R.drawable.vault_key_icon_bottom_nav, title = "Vault")
  object Pay: BottomNavigationRoute(route = "pay", icon = R.drawable.pay_icon_bottom_nav, title = "Pay")
  object Buy : BottomNavigationRoute(route = "buy", icon = R.drawable.ic_buy_bitcoin, title = "Buy")
  object Help: BottomNavigationRoute(route = "help", icon = R.drawable.help_icon_bottom_nav, title = "Help")
}
