package casa.keys.vault.ui

import androidx.compose.runtime.SnapshotMutationPolicy

/**
 * A mutation policy that uses structural ([Any.equals]) equality and logs values that are not equivalent.
 */
object LoggingStructuralEqualityPolicy : SnapshotMutationPolicy<Any?> {
  /**
   * Compose treats equal values as no change. Only unequal pairs are logged, at debug level.
   */
  override fun equivalent(a: Any?, b: Any?): Boolean {
    val equals = a == b
    if (!equals) {
      logger.debug("Not Equivalent: $a != $b")
    }
    return equals
  }

  override fun toString(): String = "LoggingStructuralEqualityPolicy"
}
