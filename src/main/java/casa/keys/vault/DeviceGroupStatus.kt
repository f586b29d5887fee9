package casa.keys.vault

import casa.keys.vault.model.DeviceGroup

/**
 * The current status of a device group.
 */
sealed class DeviceGroupStatus {
  object Restricted : DeviceGroupStatus()

  /**
   * UnRestricted does not extend DeviceGroupStatus; it only groups the names below, so no status
   * is ever of type UnRestricted.
   */
  sealed class UnRestricted {
    /**
     * Incomplete does extend DeviceGroupStatus, so one type check covers the setup, rotation and
     * empty states.
     */
    sealed class Incomplete : DeviceGroupStatus() {
      object SetupIncomplete : Incomplete()

      object KeyRotation : Incomplete()

      /**
       * The device group has no keys.
       */
      object Empty : Incomplete()
    }

    object OK : DeviceGroupStatus()

    object KeyMissing : DeviceGroupStatus()

    object TransferRequired : DeviceGroupStatus()

    object Hideable : DeviceGroupStatus()

    object KeysetAccessExpired : DeviceGroupStatus()

    object BackupMissing : DeviceGroupStatus()
  }

  /**
   * The status of a single key.
   */
  data class Key(val locationType: String,
                          val status: Status,
                          val deviceGroupPermission: DeviceGroup.Permission? = null,
                          /**
                           * Whether the key needs a health check.
                           */
                          val needsHealthCheck: Boolean = false) {
    /**
     * Per-key status, separate from the group status; Restricted here parallels the group-level
     * Restricted state.
     */
    enum class Status {
      SetupIncomplete,

      NotBackedUp,

      Compromised,

      KeyMismatch,

      NotSupported,

      Expired,

      Optional,

      Ok,

      /**
       * see [DeviceGroupStatus.Restricted]
       */
      Restricted
    }
  }
}
