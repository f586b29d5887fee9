/*
 * Handles a fiat currency pick by dispatching a preferences update that changes only the currency.
 */
package casa.keys.vault.controller

import android.view.View
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.UserPreferences
import casa.keys.vault.redux.impl.action.UpdateUserPreferencesAction
import casa.keys.vault.redux.impl.composite.FiatCurrency

internal class FiatCurrencySelectionHandler(

    private val settingsView: SettingsView,

    private val view: View

) : (ReduxBaseActivity, FiatCurrency, UserPreferences) -> Unit {

    override fun invoke(
        activity: ReduxBaseActivity,
        fiatCurrency: FiatCurrency,
        userPreferences: UserPreferences
    ) {

        // The copy keeps every other preference field and stores the currency by its name.
        activity.actionProgress(UpdateUserPreferencesAction(userPreferences.copy(currency = fiatCurrency.name))) { _, action ->

            settingsView.updateFiatCurrencySelection(view)

            // isDone is the callback's result, telling actionProgress whether the action has
            // finished.
            action.isDone
        }
    }
}
