package casa.keys.vault

/**
 * Sealed, so a when expression over Name can cover both cases without an else.
 */
sealed class Name {
  /**
   * The name is explicitly formatted like <code>Foo Bar</code>.
   */
  data class ExplicitName(val str: String) : Name()

  /**
   * The name is like <code>swiss&#95;account&#95;0</code>.
   */
  data class ImplicitName(val str: String) : Name()
}
