/*
 * Pairs security questions with optional answers; questionSet collapses duplicate question texts.
 */
package casa.keys.vault.model

data class SecurityQA(val question: String, var answer: String? = null, val id: String? = null)

val List<SecurityQA>.questionSet: Set<String> get() = map { it.question }.toSet()
