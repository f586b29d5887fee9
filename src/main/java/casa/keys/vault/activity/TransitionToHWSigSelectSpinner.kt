package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import java.util.Observer
import kotlinx.coroutines.delay

/** [observer] is read only after the delay, so a later-assigned observer is removed. */
suspend fun DialogInterface.transitionToHWSigSelectSpinner(
    minimumAnimationTime: Long,
    action: Action,
    observer: () -> Observer?
) {
    // Zero or negative times skip the wait, so detaching and dismissing happen at once.
    if (minimumAnimationTime > 0) delay(minimumAnimationTime)
    action.deleteObserver(observer())
    this.dismiss()
}
