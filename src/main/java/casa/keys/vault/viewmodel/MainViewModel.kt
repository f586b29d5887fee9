/*
 * Supplies the main screen's user, its bottom navigation tabs with their alert colours, and the
 * starting route. After onCreate registers it with the dispatcher, every notification calls
 * update(), which runs updateUiState to reread the user and rebuild the three tab entries. The Pay
 * tab colour comes from the single-key device group. The Vault tab colour is picked from team
 * signing, multisig alerts and subscription alerts, in that order of precedence.
 */
package casa.keys.vault.viewmodel

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner

import casa.keys.vault.model.DeviceGroupType
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.KeysetAlertState
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.theme.getColor
import casa.keys.vault.util.accountExpirationComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite

import java.util.Observable

import unnamed.BottomNavigationRoute

/**
 * routeToBitcoinURI is checked by getStartDestination only after the email-confirmation case.
 */
class MainViewModel(var routeToBitcoinURI: Boolean = false) : BaseReduxViewModel() {
    /**
     * Seeded from app state at construction, so the value is there before the first notification
     * arrives; updateUiState refreshes it afterwards.
     */
    val user: MutableState<User?> = mutableStateOf(Dispatcher.instance?.appState?.user)
    var bottomNavItems: SnapshotStateList<BottomNavigationItemUiState> = mutableStateListOf()
        private set

    override fun onCreate(owner: LifecycleOwner) {
        // Registers this view model as an observer, so each dispatcher notification reaches
        // update() below.
        dispatcher?.addObserver(this)
        super.onCreate(owner)
    }

    override fun updateUiState() {
        user.value = Dispatcher.instance?.appState?.user
        val deviceGroupStates = Dispatcher.keysetComposite?.deviceGroupStates()
        val bottomNavItems = listOf(
            BottomNavigationItemUiState(
                BottomNavigationRoute.Pay,
                payTabAlertColor(deviceGroupStates)
            ),
            BottomNavigationItemUiState(
                BottomNavigationRoute.Vault,
                vaultTabAlertColor(deviceGroupStates),
                PaddingValues(
                    start = 0.dp, top = 6.dp, end = 10.dp, bottom = 0.dp)
            ),
            BottomNavigationItemUiState(BottomNavigationRoute.Help, Color.Transparent),
        )
        // Replacing the contents in place keeps the same snapshot list instance, so anything
        // reading bottomNavItems sees the change. The private setter stops callers from swapping
        // the list out.
        this.bottomNavItems.clear()
        this.bottomNavItems.addAll(bottomNavItems)
    }

    private fun payTabAlertColor(deviceGroupStates: List<DeviceGroupState>?): Color {
        // Only show single key alerts in the pay tab
        val singleKeyGroup = deviceGroupStates?.firstOrNull {
            it.deviceGroup.type == DeviceGroupType.SINGLE_KEY
        }
        
        val singleKeySecurityWarning = if (singleKeyGroup != null) {
            Dispatcher.keysetComposite?.getKeysetAlertState(singleKeyGroup)
        } else {
            null
        }
        
        return singleKeySecurityWarning?.let { getColor(it) } ?: Color.Transparent
    }

    private fun vaultTabAlertColor(deviceGroupStates: List<DeviceGroupState>?): Color {
        // Individual team member needs to sign an update? Show priority color and get out
        val appState = dispatcher?.appState
        if (appState != null) {
            // Keeps wallet groups for the app's coin whose userId differs from the current user's
            // id. If any of them has pending signature accounts, the team-signing colour wins over
            // every later check.
            val myPendingSigningWallets = appState.walletGroups?.filter {
                it.userId != appState.user?.id &&
                        it.coinType == appState.appCoin.shortCode
            }
            val hasPendingWalletsForMember = myPendingSigningWallets?.any {
                it.pendingSignatureWalletAccounts?.isNotEmpty() == true
            } ?: false
            if (hasPendingWalletsForMember) {
                return getColor(KeysetAlertState.TEAM_SIGNING_PRIORITY)
            }
        }

        // Security alerts for multisig keysets - aggregate from multisig devices only
        val multisigKeysetStates = deviceGroupStates?.filter { it.deviceGroup.type != DeviceGroupType.SINGLE_KEY }
        // Keeps the highest alert by the type's comparison order, and null states never replace
        // it. For example, with states null and HIGH_PRIORITY the result is HIGH_PRIORITY. An
        // empty or null list gives NO_ALERT.
        val multisigSecurityAlert = multisigKeysetStates?.fold(KeysetAlertState.NO_ALERT) { highest, groupState ->
            val state = Dispatcher.keysetComposite?.getKeysetAlertState(groupState)
            if (state?.let { it > highest } == true) state else highest
        } ?: KeysetAlertState.NO_ALERT

        // Always show priority security alert for multisig keysets
        if (multisigSecurityAlert == KeysetAlertState.HIGH_PRIORITY) {
            return getColor(multisigSecurityAlert)
        }

        // Check subscription expiration alerts
        val subscriptionAlert = Dispatcher.accountExpirationComposite?.keysetAlertStateForSubscriptionStatus() ?: KeysetAlertState.NO_ALERT
        // A subscription alert above NO_ALERT outranks any multisig alert below HIGH_PRIORITY.
        if (subscriptionAlert > KeysetAlertState.NO_ALERT) {
            return getColor(subscriptionAlert)
        }

        // Return multisig security alert (could be low priority)
        return getColor(multisigSecurityAlert)
    }

    fun getStartDestination() : String {
        // An unconfirmed email takes precedence over the Bitcoin URI. A null user or a null
        // verifiedEmail does not match, because the test is for false. Without either condition,
        // paid-tier users start on Vault and everyone else, including a null user, starts on Pay.
        return if (user.value?.verifiedEmail == false && Dispatcher.keysetComposite?.shouldShowEmailConfirmationPostRegister() == true) {
            DefaultRoute.RegisterConfirmEmailScreen.route
        } else if (routeToBitcoinURI) {
            DefaultRoute.URILoading.route
        } else {
            if (user.value?.isPaidTier() == true) BottomNavigationRoute.Vault.route else BottomNavigationRoute.Pay.route
        }
    }

    override fun update(observable: Observable?, arg: Any?) {
        // The observable and arg are ignored; every notification rebuilds all UI state.
        updateUiState()
    }
}
