/*
 * Builds its UserDidAction base by passing deviceGroupId to keysetQrCodePrompted.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.impl.composite.keysetQrCodePrompted

data class QrCodeBackupNaggedAction(
    val deviceGroupId: String
) : UserDidAction(keysetQrCodePrompted(deviceGroupId))
