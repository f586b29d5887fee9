/*
 * Acknowledges a signature; transactionId is untyped and may be null.
 */
package casa.keys.vault.model

data class SignatureAck(val transactionId: Any? = null)
