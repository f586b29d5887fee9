/*
 * Shows a device's stored seed phrase one word per page in a pager that can't be swiped, so only
 * the continue and back buttons move it. On the last word, continue opens the confirmation screen.
 * The phrase is read from SafeStore under a key built from the device id in the launch intent. If
 * it is missing or isn't 12 words, an error dialog is shown instead of the pager. A page-change
 * callback keeps the back button's visibility and the word counter in step with the current page,
 * and onStart returns the pager to the first word.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import casa.keys.vault.R
import casa.keys.vault.SafeStore
import casa.keys.vault.seedPhraseKey
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.unknownErrorDialog

import javax.inject.Inject

import kotlin.math.max
import kotlin.math.min

import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory

class SeedExportWordListActivity : HorizontalTransitionActivity() {

  companion object {

    val logger = LoggerFactory.getLogger(SeedExportWordListActivity::class.java)

    /**
     * The device id travels as the "device_id" extra, which deviceId reads back.
     */
    fun intent(context: Context, deviceId: String): Intent =
      context.intentFor<SeedExportWordListActivity>("device_id" to deviceId)
  }

  @Inject lateinit var safeStore: SafeStore

  /**
   * Lazy, so it is first read in onCreate; the cast fails if the extra is absent.
   */
  val deviceId by lazy { intent.extras?.get("device_id") as String }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Fills safeStore, so it has to run before the seed lookup below.
    inject()

    setContentView(R.layout.activity_seed_export_word_list)
    setStatusBarColor(R.color.black)

    val pager = findViewById<ViewPager2>(R.id.viewpager)
    // Splits on single spaces, so doubled spaces give empty entries and the phrase then fails the
    // 12-word check.
    val seed = safeStore.get(seedPhraseKey(deviceId))?.split(" ")

    // A stored seed phrase must consist of exactly 12 words
    if (seed == null || seed.size != 12) {
      unknownErrorDialog()
    } else {
      pager.adapter = ViewAdapter(seed)
      // With swiping off, page changes come only from the button handlers.
      pager.isUserInputEnabled = false
      val seedPhaseCountView = findViewById<TextView>(R.id.tv_word_count)
      val wordList = seed

      pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
          findViewById<TextView>(casa.keymaster.R.id.btn_go_back).visibility = if (position > 0) View.VISIBLE else View.INVISIBLE

          // Example: on page index 4 of a 12-word phrase the template receives "5" and "12".
          seedPhaseCountView.text = getString(R.string.seed_phrase_count_template,
              (position + 1).toString(),
              wordList.size.toString())
        }
      })

      onClick(casa.keymaster.R.id.btn_continue) {
        // On the last index (11 for 12 words), continue leaves for the confirmation screen instead
        // of paging.
        if (pager.currentItem == seed.size - 1)
          horizStartActivity(SeedExportWordConfirmActivity.intent(this@SeedExportWordListActivity, deviceId))
        else
          pager.currentItem = min(pager.currentItem + 1, seed.size - 1)
      }
    }

    onClick(casa.keymaster.R.id.btn_go_back) {
      // Clamped at 0, so back on the first word keeps it in place.
      pager.currentItem = max(0, pager.currentItem - 1)
    }
  }

  override fun onStart() {
    super.onStart()
    // Runs each time the activity becomes visible, e.g. after coming back from the confirmation
    // screen, so paging restarts at the first word.
    findViewById<ViewPager2>(R.id.viewpager).currentItem = 0
  }

  /**
   * One page per word; the text is set only if the inflated item view is a TextView.
   */
  inner class ViewAdapter(val wordList: List<String>) : RecyclerView.Adapter<VH>() {

    override fun onBindViewHolder(holder: VH, position: Int) {
      (holder.itemView as? TextView)?.text = wordList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_seed_export_word,
            parent, false))

    override fun getItemCount() = wordList.size

  }

  class VH(itemView: View): RecyclerView.ViewHolder(itemView)

}
