/*
 * Two named states a transaction can be in: created or signed.
 */
package casa.keys.vault

enum class IdempotentState {
  TxCreated,
  TxSigned
}
