package casa.keys.vault.toolbox

import java.util.Observable

/** Inheriting from this means notifyObservers() will always cause observers to be notified. */
open class AlwaysChangedObservable : Observable() {
	/**
	 * Returning true means notifyObservers always notifies, even without setChanged().
	 */
	override fun hasChanged(): Boolean {
		return true
	}
}
