@file:JvmName("SecurityQAKt")

package casa.keys.vault.model

/**
 * Duplicate questions collapse into one entry, and answers and ids are ignored.
 */
val List<SecurityQA>.questionSet: Set<String> get() = map { it.question }.toSet()
