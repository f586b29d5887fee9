package casa.keys.vault.jobs

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.AppTest
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.util.appState
import org.robolectric.shadows.ShadowDialog

/** Jobs run from a logged-in user, some with the mobile key set up as the app sets it up. */
abstract class JobTest : AppTest() {
    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    protected val state: CasaReduxState get() = Dispatcher.instance!!.appState!!

    protected inline fun <reified T : Any> supplied(): T = context.dependencySupplier.supply(null, T::class.java)

    protected fun dialogText(id: Int = R.id.message) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    /** Logs [email] in and sets up the phone keyset's mobile key; returns the keyset's id once its wallet is loaded. */
    protected fun withMobileKey(email: String = "user${System.nanoTime()}@example.com"): String {
        loggedIn(email)
        settle { state.phoneDeviceGroupId != null }
        val groupId = state.phoneDeviceGroupId!!
        succeeded(SetupMobileKeyAction(groupId))
        settle { state.walletGroups.orEmpty().any { it.deviceGroupId == groupId } }
        return groupId
    }

    protected fun mobileDeviceId(groupId: String) = state.deviceGroupFromId(groupId)!!.devices.first { it.locationType == "a" }.id!!

    protected fun walletGroupId(groupId: String) = state.walletGroups!!.first { it.deviceGroupId == groupId }.id
}
