/*
 * Runs a four-page onboarding carousel in which each onNext call advances the base class's
 * currentIndex and fills the shared step layout through update. The primary and skip buttons both
 * go through onNext. The step after the last page sends analytics events and closes the screen.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import casa.keys.vault.Application
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import javax.inject.Inject
import org.jetbrains.anko.browse

class GoldWelcomeActivity : WelcomeCarouselBaseActivity() {

    override val layout: Int get() = R.layout.activity_welcome_gold_tour
    override val stepLayout: Int get() = R.layout.partial_gold_tour_screen
    override val totalTutorialPages: Int = 4
    override val bottomContentWeight = 4f

    @Inject
    lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills repository, which must happen before the save at the end of onCreate, since
        // reading an unset lateinit property throws.
        inject(this)

        onClick(casa.keymaster.R.id.btn_primary) {
            onNext()
        }

        findViewById<View>(R.id.btn_skip).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // Jumps to the end: the index becomes 4, and onNext then raises it to 5, which
                // takes the finishing branch.
                currentIndex = totalTutorialPages
                onNext()
            }
        }

        // Shows the first page at once rather than waiting for a click.
        onNext()

        // Marks the tour as seen as soon as it opens, whether or not the user finishes it.
        repository.save("shown_welcome", true)
    }

    private fun onNext() {
        currentIndex++

        when(currentIndex) {
            1 -> {
                update(R.drawable.ill_basicmulti_1, R.string.gold_tutorial_msg_2, R.drawable.ill_basicmulti_header_1, R.string.continue_titlecase)
            }
            2 -> {
                update(R.drawable.ill_basicmulti_3, R.string.gold_tutorial_msg_3, R.drawable.ill_basicmulti_header_0, R.string.continue_titlecase)
            }
            3 -> {
                update(R.drawable.ill_basicmulti_5, R.string.gold_tutorial_msg_4, R.drawable.ill_basicmulti_header_0, R.string.continue_titlecase)
            }
            4 -> {
                // The last page adds a secondary action that opens an external help page in the
                // browser.
                update(R.drawable.ill_basicmulti_4, R.string.gold_tutorial_msg_5, R.drawable.ill_basicmulti_header_0, R.string.continue_titlecase,
                    secondaryOnClick = View.OnClickListener { browse("https://support.vendor.example/hc/en-us/articles/7933771556621") },
                    secondaryTextResourceId = R.string.need_a_hardware_wallet
                )
            }
            5 -> {
                // End
                (application as Application).trackMixPanelEvent("Tour Finished")
                (application as Application).trackBranchEvent("user.tourFinished")
                finish()
            }
        }
    }

    companion object : LoggerCompanion(GoldWelcomeActivity::class)
}
