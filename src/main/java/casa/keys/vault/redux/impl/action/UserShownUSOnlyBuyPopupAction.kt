/*
 * Sets a per-user UserDidAction flag with value true; userId 42 yields the flag
 * shown_us_only_buy_popup_42.
 */
package casa.keys.vault.redux.impl.action

class UserShownUSOnlyBuyPopupAction(userId: String) : UserDidAction(userShownUsOnlyBuyPopup(userId)) {
	
	companion object {
		fun userShownUsOnlyBuyPopup(userId: String) = "shown_us_only_buy_popup_$userId"
	}
	
}
