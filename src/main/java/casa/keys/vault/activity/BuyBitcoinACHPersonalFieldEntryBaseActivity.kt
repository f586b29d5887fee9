/*
 * Keeps a single SendWyrePersonalDetailsModel in the companion, so every personal-field screen
 * reads and fills the same details object.
 */
package casa.keys.vault.activity

import casa.keys.vault.model.SendWyrePersonalDetailsModel
import com.github.browep.dsdi.DependencySupplier

@DependencySupplier.HasInjectees
abstract class BuyBitcoinACHPersonalFieldEntryBaseActivity : ReduxHorizontalTransitionActivity() {
    companion object {
        const val DETAILS_MODEL = "DETAILS_MODEL"

        val detailsModel: SendWyrePersonalDetailsModel =
            SendWyrePersonalDetailsModel()
    }
}
