package casa.keys.vault

/**
 * Services needed for working with some machine.
 */
interface Machine {
  /**
   * Return whether the current system is locked.
   */
  val isLocked: Boolean
}
