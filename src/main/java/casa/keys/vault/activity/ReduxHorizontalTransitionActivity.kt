/*
 * Activities of this type finish with a slide-in-left, slide-out-right transition while keeping
 * the inherited dispatcher observation and rendering.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import com.github.browep.dsdi.DependencySupplier
import java.util.Observer

@DependencySupplier.HasInjectees
abstract class ReduxHorizontalTransitionActivity: ReduxBaseActivity(), Observer {
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
