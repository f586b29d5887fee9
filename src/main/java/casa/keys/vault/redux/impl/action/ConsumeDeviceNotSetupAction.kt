/*
 * Derives its UserDidAction constructor arguments from the device group id through
 * deviceGroupWasSeenAsNotSetup, along with a fixed false.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.deviceGroupWasSeenAsNotSetup

data class ConsumeDeviceNotSetupAction(
    val deviceGroupId: String
) : UserDidAction(deviceGroupWasSeenAsNotSetup(deviceGroupId), false)
