/*
 * Passes importStr and result up to KeyBackupAction and adds group and device ids; result stays
 * mutable.
 */
package casa.keys.vault.redux.impl.action

data class VerifyKeyBackupAction(
		val importStr: String,
		val currentDeviceGroupId: String,
		val deviceId: String,
		var result: KeyBackupAction.Result? = null
) : KeyBackupAction(importStr, result)
