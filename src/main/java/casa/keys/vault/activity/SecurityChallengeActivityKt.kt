@file:JvmName("SecurityChallengeActivityKt")

package casa.keys.vault.activity

import casa.keys.vault.R

/**
 * Any index other than 0 or 1, including negative ones, maps to the third-question label.
 */
fun indexToLabelRes(index: Int): Int {
  return when (index) {
    0 -> R.string.first_question_caps
    1 -> R.string.second_question_caps
    else -> R.string.third_questions_caps
  }
}
