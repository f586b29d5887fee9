/*
 * Counts taps into the splash screen's shared counter and, from the seventh tap on, opens the
 * feature toggle screen on each further tap.
 */
package casa.keys.vault.activity

import android.view.View
import casa.keys.vault.ui.horizStartActivity
import org.jetbrains.anko.intentFor

/**
 * After 7 taps, opens the feature toggle screen
 */
internal class ControlTapListener(val activity: SplashActivity): (View)-> Unit {

    override fun invoke(it: View) {
        activity.controlTapCount+=1
        if (activity.controlTapCount >= 7) {
            activity.horizStartActivity(activity.intentFor<FeatureToggleActivity>())
        }
    }

}
