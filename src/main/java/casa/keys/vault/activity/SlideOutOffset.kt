/*
 * Offset equal to full height, so the dialog slides down out of view.
 */
package casa.keys.vault.activity

internal object SlideOutOffset : Function1<Int, Int> {
   override fun invoke(it: Int): Int {
      return it
   }
}
