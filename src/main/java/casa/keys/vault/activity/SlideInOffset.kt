/*
 * Offset equal to full height, so the dialog slides in from below.
 */
package casa.keys.vault.activity

internal object SlideInOffset : Function1<Int, Int> {
   override fun invoke(it: Int): Int {
      return it
   }
}
