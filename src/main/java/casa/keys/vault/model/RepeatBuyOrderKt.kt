@file:JvmName("RepeatBuyOrderKt")

package casa.keys.vault.model

/**
 * Keeps the original order and returns an empty list when nothing is active.
 */
fun List<RepeatBuyOrder>.allActive(): List<RepeatBuyOrder> = filter{ it.active }
