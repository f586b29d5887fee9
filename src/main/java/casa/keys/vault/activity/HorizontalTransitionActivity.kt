/*
 * Base for activities that, on finishing, replace the default exit animation with a slide-in-left,
 * slide-out-right transition.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import com.github.browep.dsdi.DependencySupplier

@DependencySupplier.HasInjectees
abstract class HorizontalTransitionActivity : BaseActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
