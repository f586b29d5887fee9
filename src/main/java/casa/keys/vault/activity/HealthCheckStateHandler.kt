/*
 * Receives each new app state while a health check runs. Once the action is done, it asks the
 * state's device status composite whether the in-app review prompt is due. If it is due and the
 * activity already holds review info, it launches the review flow.
 */
package casa.keys.vault.activity

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite

internal class HealthCheckStateHandler(
        private val action: Action,
        private val statusActivity: DeviceStatusActivity
) : Function1<CasaReduxState, Unit> {
    override fun invoke(appState: CasaReduxState) {
        // if the health check was done, check to see if we should show the in-app review flow
        val should = if (action.isDone) {
            val composite = appState.composite()
            // A null composite yields false because of the == true comparison.
            composite?.deviceStatusComposite?.shouldShowInAppReviewPrompt() == true
        } else {
            false
        }
        if (should) {
            val info = statusActivity.inAppReviewInfo
            // Without prepared review info, the prompt is skipped without logging.
            if (info != null) {
                val activity = statusActivity
                DeviceStatusActivity.logger.info("requesting launch of in-app review flow")
                activity.manager.launchReviewFlow(activity, info).addOnCompleteListener { task1 ->
                    DeviceStatusActivity.logger.debug("review on complete")
                }
            }
        } else if (action.isDone) {
            DeviceStatusActivity.logger.debug("no need to show in-app review: numChecks=${appState.numTimesSuccessfulHealthChecks}")
        }
    }
}
