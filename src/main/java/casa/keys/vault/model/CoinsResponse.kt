/*
 * Carries a single count, which defaults to zero when none is supplied.
 */
package casa.keys.vault.model

data class CoinsResponse(val count: Int = 0)
