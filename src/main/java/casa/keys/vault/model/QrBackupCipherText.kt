/*
 * Pairs a device group id with a string-to-string map of devices.
 */
package casa.keys.vault.model

data class QrBackupCipherText (
    val deviceGroupId: String,
    val devices: Map<String, String>
    )
