/*
 * Turns a tap on a key in a keyset into the next screen. onKeySelected checks whether the group is
 * restricted, then the key's status, its location type, review mode and the user's tier, and calls
 * one of the private transition helpers. Each helper builds an intent for its target activity.
 * Most helpers only act when the held activity is a BaseActivity, so with any other
 * ReduxBaseActivity they start nothing. Some screens are started for a result with a request code,
 * and their outcome comes back to the calling activity under that code.
 */
package casa.keys.vault.router

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.activity.AccountExpirationPromptActivity
import casa.keys.vault.activity.AssignKeyManagerActivity
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.FifthKeyIntroActivity
import casa.keys.vault.activity.InheritanceIntroSinglePartyActivity
import casa.keys.vault.activity.LinkNewDeviceChooserActivity
import casa.keys.vault.activity.MobileSetupActivity
import casa.keys.vault.activity.MultiSigSecurityReviewActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SelectPlanActivity
import casa.keys.vault.activity.SixthKeyIntroActivity
import casa.keys.vault.activity.SubaccountsInfoActivity
import casa.keys.vault.activity.TransferInfoActivity
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.appState

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import casa.keys.vault.REQUEST_CODE_LINK_NEW_DEVICE
import casa.keys.vault.REQUEST_CODE_LINK_NEW_INTRO
import casa.keys.vault.REQUEST_CODE_TRANSFER_FUNDS

@Deprecated("Delete for redesign")
class KeysetViewRouter(val activity: ReduxBaseActivity) {
    companion object : LoggerCompanion(KeysetViewRouter::class)

    /**
     * Restriction is checked before everything else: a restricted group goes to the plan screen
     * whatever the key is. A null key opens the security review. isReview only matters for keys
     * whose setup is incomplete: outside review those also go to the security review, and in
     * review they go to a setup screen chosen by location type. A key in any other status except
     * NotSupported opens the device status screen.
     */
    fun onKeySelected(deviceGroup: DeviceGroup, user: User, isReview: Boolean, key: DeviceGroupStatus.Key?, isSingleKey: Boolean = false) {
        /**
         * isRestricted is nullable, so only an explicit true routes to the upgrade; null and false
         * fall through.
         */
        if(deviceGroup.isRestricted == true){
            transitionToUpgrade()
        } else {
            if (key==null) {
                transitionToSecurityReview(deviceGroup, isSingleKey = isSingleKey)
            } else {
                when (key.status) {
                    DeviceGroupStatus.Key.Status.NotSupported -> transitionToUpgrade()
                    DeviceGroupStatus.Key.Status.SetupIncomplete -> {
                        // This when has no else, so an incomplete key whose location type matches
                        // none of the listed values starts no screen.
                        when (key.locationType) {
                            "a" -> if (!isReview) {
                                transitionToSecurityReview(deviceGroup)
                            } else {
                                transitionToMobileSetup(deviceGroup.id)
                            }
                            "e" -> if (!isReview) {
                                transitionToSecurityReview(deviceGroup)
                            } else {
                                // This is started for a result under the link-new-device code,
                                // unlike the device status path in the outer else branch, which
                                // passes no code.
                                transitionToDeviceStatus(deviceGroup.id, key.locationType, isSingleKey = isSingleKey, requestCode = REQUEST_CODE_LINK_NEW_DEVICE)
                            }
                            in listOf("b", "c", "d", "f", "g") -> if (!isReview) {
                                transitionToSecurityReview(deviceGroup)
                            } else {
                                val groupPermissions = deviceGroup.deviceGroupPermissions
                                // For a Diamond user on a group with this label, team setup is
                                // chosen unless the key has no permission and the group's
                                // permission list is null or empty. For example, a null key
                                // permission with an empty list goes to hardware setup, and a null
                                // key permission with one group permission goes to team setup. Any
                                // other tier or label always goes to hardware setup.
                                if(user.tier == User.Tier.Diamond && key.deviceGroupPermission != null && deviceGroup.label == "Key Shield") {
                                    transitionToTeamSetup(deviceGroup.id, key.locationType)
                                } else if(user.tier == User.Tier.Diamond && deviceGroup.label == "Key Shield" && groupPermissions.isNullOrEmpty()) {
                                    transitionToHWSetup(deviceGroup.id, key.locationType, null)
                                } else if(user.tier == User.Tier.Diamond && deviceGroup.label == "Key Shield") {
                                    transitionToTeamSetup(deviceGroup.id, key.locationType)
                                } else {
                                    transitionToHWSetup(deviceGroup.id, key.locationType, null)
                                }
                            }
                        }
                    }
                    else -> transitionToDeviceStatus(deviceGroup.id, key.locationType, isSingleKey = isSingleKey)
                }
            }
        }
    }

    /**
     * Restricted groups and NotSupported keys both end here; the FROM_SETTINGS extra set to true
     * matches what onSelectSeePlans in UserAccountRouter sends.
     */
    fun transitionToUpgrade() {
        activity.startActivity(
            activity.intentFor<SelectPlanActivity>().putExtra("FROM_SETTINGS", true)
        )
    }

    fun transitionToAccountExpiration() {
        activity.startActivity<AccountExpirationPromptActivity>()
    }

    /**
     * Returns null without starting anything when the activity is not a BaseActivity, and Unit
     * otherwise; the sixth and fifth key variants below behave the same way.
     */
    fun transitionToInheritanceSetup(): Unit? =
        (activity as? BaseActivity)?.let {
            it.horizStartActivity(it.intentFor<InheritanceIntroSinglePartyActivity>())
        }

    fun transitionToSixthKeySetup(): Unit? =
        (activity as? BaseActivity)?.let {
            it.horizStartActivity(it.intentFor<SixthKeyIntroActivity>())
        }

    fun transitionToFifthKeySetup(): Unit? =
        (activity as? BaseActivity)?.let {
            it.horizStartActivity(it.intentFor<FifthKeyIntroActivity>())
        }

    /**
     * Opens the sub-account intro for the wallet group of the given account, from which a new
     * sub-account is created.
     */
    fun transitionToAddSubAccount(walletAccountId: String) {
        // Nothing opens when app state is null or the lookup finds no entry for this account.
        appState?.walletAccountOneToManyIds(walletAccountId)?.let {
            activity.horizStartActivity(SubaccountsInfoActivity.intent(activity, it.walletGroupId))
        }
    }

    fun transitionToTransferFunds(deviceGroupId: String) {
        // The transfer flow's outcome comes back to the calling activity under the transfer-funds
        // request code.
        activity.horizStartActivityForResult(TransferInfoActivity.intent(activity, deviceGroupId), REQUEST_CODE_TRANSFER_FUNDS)
    }

    /**
     * The same intent is built either way; a non-null request code makes it a start for a result,
     * and a null one makes it a plain start.
     */
    private fun transitionToDeviceStatus(deviceGroupId: String, locationType: String, isSingleKey: Boolean = false, requestCode: Int? = null) {
        (activity as? BaseActivity)?.let {
            if(requestCode != null)
                it.horizStartActivityForResult(DeviceStatusActivity.intent(it, locationType, deviceGroupId, isSingleKey = isSingleKey), requestCode)
            else
                it.horizStartActivity(DeviceStatusActivity.intent(it, locationType, deviceGroupId, isSingleKey = isSingleKey))
        }
    }

    /**
     * Shares the link-new-device request code with the review-mode device status path, so results
     * from both screens arrive under the same code.
     */
    private fun transitionToMobileSetup(deviceGroupId: String) {
        (activity as? BaseActivity)?.let {
            it.horizStartActivityForResult(
                MobileSetupActivity.intent(it, deviceGroupId),
                REQUEST_CODE_LINK_NEW_DEVICE
            )
        }
    }

    /**
     * The fourth intent argument is always false here, and both calls from onKeySelected pass null
     * for the signing pair; the result arrives under the link-new-intro code.
     */
    private fun transitionToHWSetup(deviceGroupId: String, locationType: String, signingUserIdAndEmail: Pair<String, String>?) {
        (activity as? BaseActivity)?.let {
            it.horizStartActivityForResult(
                LinkNewDeviceChooserActivity.intent(it, deviceGroupId, locationType, false, signingUserIdAndEmail),
                REQUEST_CODE_LINK_NEW_INTRO
            )
        }
    }

    /**
     * The review screen receives the group's label rather than its id. isSingleKey defaults to
     * false, and only the null-key path in onKeySelected passes the caller's value.
     */
    private fun transitionToSecurityReview(deviceGroup: DeviceGroup, isSingleKey: Boolean = false) {
        (activity as? BaseActivity)?.let {
            it.horizStartActivity(MultiSigSecurityReviewActivity.intent(it, deviceGroup.label,isSingleKey)
            )
        }
    }

    /**
     * Started as a plain start with no request code, unlike the hardware setup path.
     */
    private fun transitionToTeamSetup(deviceGroupId: String, locationType: String) {
        (activity as? BaseActivity)?.let {
            it.horizStartActivity(AssignKeyManagerActivity.intent(it, deviceGroupId, locationType)
            )
        }
    }
}
