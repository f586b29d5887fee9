/*
 * Opens the sweep-funds screen by building an intent with no extras and starting it through the
 * horizontal transition helper.
 */
package casa.keys.vault.controller

import casa.keys.vault.activity.SweepFundsActivity
import casa.keys.vault.ui.horizStartActivity
import org.jetbrains.anko.internals.AnkoInternals

internal class SweepFundsLauncher(

    private val settingsView: SettingsView

) : () -> Unit {

    override fun invoke() = settingsView.activity.horizStartActivity(
        AnkoInternals.createIntent(settingsView.activity, SweepFundsActivity::class.java, arrayOf())
    )
}
