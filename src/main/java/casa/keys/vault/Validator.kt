/*
 * Checks strings against a loose email pattern and treats null as invalid.
 */
package casa.keys.vault

val emailRegex = ".+@.+\\..+".toRegex()

fun emailIsValid(string: String?): Boolean = string?.matches(emailRegex) ?: false
