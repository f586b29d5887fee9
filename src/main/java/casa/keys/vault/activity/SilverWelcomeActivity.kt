/*
 * Runs the Silver-tier welcome tour while a phone key is generated in the background. onCreate
 * finds the device group labelled "Phone", stores an account key for it and starts
 * MobileKeySetupLogic unless that group's device already has an xpub. The first button press shows
 * the second page at once, and later presses either wait behind a progress dialog or move on to
 * SilverWelcomeKeyBackupActivity. hasFinishedMobileKeyGeneration and dialog are shared between
 * onNext and the logic's transitionToSuccess callback, so whichever of the two happens last
 * triggers the move.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import casa.keys.vault.Application
import casa.keys.vault.DataStore
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.logic.MobileKeySetupLogic
import casa.keys.vault.newAccountKey
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import com.github.browep.dsdi.DependencySupplier
import org.jetbrains.anko.find
import org.jetbrains.anko.findOptional
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import javax.inject.Inject

@DependencySupplier.HasInjectees
class SilverWelcomeActivity : WelcomeCarouselBaseActivity(), MobileKeySetupLogic.Display {

    override val totalTutorialPages = 4

    lateinit var logic: MobileKeySetupLogic

    /**
     * Set either in onCreate when the xpub already exists or in transitionToSuccess, and stays
     * false if no Phone group is found.
     */
    private var hasFinishedMobileKeyGeneration = false

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var deviceOnlyDataStore: DataStore

    @Inject
    lateinit var logicFactory: MobileKeySetupLogic.Factory

    override val bottomContentWeight = 8f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the injected repository, data store and factory are used
        // below.
        inject()

        val page1 = layoutInflater.inflate(R.layout.partial_silver_tutorial_1, contentRoot, false)

        contentRoot.addView(page1)

        find<TextView>(casa.keymaster.R.id.btn_primary).textResource = R.string.show_me_around_titlecase
        onClick(casa.keymaster.R.id.btn_primary) { onNext() }

        appState?.deviceGroups?.firstOrNull { it.label == "Phone" }?.let {
            repository.save(newAccountKey(it.id), true)
            logic = logicFactory.get(it.id)

            val mobileDevice = it.devices.firstOrNull { it.locationType == "a" }

            // Generation starts only when the device with location type "a" has no xpub yet. If it
            // already has one, generation is treated as finished.
            if (mobileDevice?.xpub == null) {
                logic.start()
            } else {
                logger.warn("mobile device already ready: $mobileDevice")
                hasFinishedMobileKeyGeneration = true
            }
        } ?: run {
            logger.error("could not find device group for Phone")
        }

        deviceOnlyDataStore.getBoolean("backup_setup_prompted")
        // Marked as shown as soon as the tour opens, not when it finishes.
        repository.save("shown_welcome", true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a still-open progress dialog from outliving the activity.
        dialog?.dismiss()
        dialog = null
    }

    private fun onNext() {
        // The first press moves the index to 1 and shows page two, and any later press falls to
        // one of the other branches.
        currentIndex++

        // 1. We want to move to second page and we do that optimistically
        if (currentIndex == 1) {
            update(
                    imageResourceId = R.drawable.ill_welcome_silver_balance_card,
                    textResourceId = R.string.silver_welcome_msg_1,
                    headerResourceId = null,
                    buttonTextRes = R.string.got_it
            )
            findOptional<View>(R.id.tv_page_count)?.visibility = View.GONE
            // 2. We clicked on next, but we want to wait for the key generation before moving on to next screen
        } else if (!hasFinishedMobileKeyGeneration) {
            // A non-null dialog records that the user is waiting, which transitionToSuccess
            // checks.
            dialog = showProgress(this, getString(R.string.updating_ellipse))
            // 3. No useful network work to do anymore. We can finally move to next screen
        } else {
            goToNextActivity()
        }
    }

    private fun goToNextActivity() {
        (application as Application).trackMixPanelEvent("Tour Finished")
        (application as Application).trackBranchEvent("user.tourFinished")
        finish()
        startActivity<SilverWelcomeKeyBackupActivity>()
    }

    /**
     * Errors are only logged, and the completion flag stays false.
     */
    override fun showNetworkError() {
        logger.error("network error creating mobile key")
    }

    override fun showUnknownError() {
        logger.error("unknown error")
    }

    override fun transitionToSuccess() {
        hasFinishedMobileKeyGeneration = true
        (application as Application).trackMixPanelEvent("Mobile Key Set up")
        (application as Application).trackBranchEvent("device.mobileKeySetUp")
        logger.info("key created successfully")

        // Proceed only if the user has already pressed past page two; otherwise the next press
        // will proceed.
        if (dialog != null) {
            goToNextActivity()
        }
    }
}
