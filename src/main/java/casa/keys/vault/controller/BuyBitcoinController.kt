/*
 * Runs a Conductor screen for buying bitcoin. It shows a historical price graph for a chosen
 * period with its percentage change, an ACH account status badge, and a primary button that sends
 * the user to one of several activities depending on app state. onCreateView binds the views,
 * wires the period tabs and buttons, registers with the Dispatcher as an Observer, and dispatches
 * BuyBitcoinOpenAction to load data. render() rebuilds the screen from the current Dispatcher
 * state. It runs on attach, on activity resume and on every Observer update, and onDestroyView
 * removes the observer registration.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import casa.keys.vault.BuildConfig
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.BuyBitcoinACHInfoActivity
import casa.keys.vault.activity.BuyBitcoinACHStatusActivity
import casa.keys.vault.activity.BuyBitcoinAmountActivity
import casa.keys.vault.activity.BuyBitcoinLimitReachedActivity
import casa.keys.vault.activity.BuyBitcoinNoDestinationActivity
import casa.keys.vault.activity.BuyBitcoinTxHistoryActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BuyBitcoinOpenAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ACHAccountStatus
import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.redux.impl.composite.formatFiat
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.view.GraphView
import com.bluelinelabs.conductor.Controller
import java.text.DecimalFormat
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.max
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class BuyBitcoinController : Controller(), Observer {
  @Inject var repository: Repository? = null

  /**
   * days is the number of trailing entries render takes from the historical price list, plus one;
   * a list shorter than that is shown in full.
   */
  enum class Period(val days: Int) {
    OneWeek(8),
    OneMonth(32),
    OneYear(365),
    All(4000)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    // Injection happens before anything else in the view setup, so repository is filled by the
    // time the click handlers run.
    inflater.context?.inject(this)
    val lo = inflater.inflate(R.layout.controller_buy_bitcoin_home, container, false)
    graphView = lo.findViewById(R.id.graph_view)
    btnPrimary = lo.findViewById(casa.keymaster.R.id.btn_primary)
    btnAchStatus = lo.findViewById(R.id.btn_ach_status)
    tvAchStatus = lo.findViewById(R.id.tv_ach_status)
    ivAchStatus = lo.findViewById(R.id.icon)
    ivGreyDot = lo.findViewById(R.id.iv_grey_dot)
    vgSwipeRefreshLayout = lo.findViewById<SwipeRefreshLayout>(R.id.vg_swipe_refresh).apply {
      setOnRefreshListener {
        (activity as? ReduxBaseActivity)?.dispatchAndObserve(BuyBitcoinOpenAction()) {
          isRefreshing = false
        }
      }
    }
    // Registering here makes update() call render after each dispatch; onDestroyView must remove
    // it again.
    Dispatcher.instance?.addObserver(this)

    // init periods
    lo.findViewById<View>(periodsAndIds.first().first).isActivated = true
    selectedOption = periodsAndIds.first().second
    for ((id, period) in periodsAndIds) {
      lo.findViewById<View>(id).apply {
        // Each tab's tag holds its Period so render can activate the tab whose tag equals
        // selectedOption.
        tag = period
        setOnClickListener {
          selectedOption = period
          render()
        }
      }
    }

    // init primary btn
    btnPrimary?.setOnClickListener {
      // The button is deactivated when buying is disabled, so clicks on it do nothing.
      if(!it.isActivated) { return@setOnClickListener }
      (activity as? BaseActivity)?.let { a ->
        val state = Dispatcher.instance?.appState
        val overLimit = state?.composite()?.buyBitcoinComposite
          ?.overDebitCardLimit(BuildConfig.BUY_BITCOIN_MIN_USD, 0.0)
        // Only the first matching branch runs. The order is: purchases disabled, over the debit
        // card limit, no usable BTC wallet group, no account, account not approved, and finally
        // the amount screen.
        when {
          state?.buyBitcoinEnabled == false -> {
            a.alertDialog("", lo.context.getString(R.string.bitcoin_purchases_disabled), R.string.got_it)
          }
          // A non-null result from overDebitCardLimit is passed straight to the limit screen.
          overLimit != null -> {
            a.startActivity(BuyBitcoinLimitReachedActivity.intent(a, overLimit))
          }
          (!BuildConfig.DISABLE_BUY_BTC_MOBILE_KEY_CHECK &&
            state?.composite()?.keysetComposite
              ?.getOkWalletGroups(Coin.fromShortCode("BTC")!!)?.isEmpty() == true) -> {
            a.startActivity<BuyBitcoinNoDestinationActivity>()
          }
          state?.sendWyreAccount == null -> {
            activity?.startActivity<BuyBitcoinACHInfoActivity>()
          }
          (state?.sendWyreAccount?.status != ACHAccountStatus.Approved.str) -> {
            activity?.let {
              it.startActivity(BuyBitcoinACHStatusActivity.intent(it, true))
            }
          }
          else -> {
            a.horizStartActivity(a.intentFor<BuyBitcoinAmountActivity>())
          }
        }
      } ?: logger.error("activity was not BaseActivity: $activity")
    }

    // init show history button
    lo.findViewById<View>(R.id.iv_history).setOnClickListener {
      (activity as? BaseActivity)?.startActivity<BuyBitcoinTxHistoryActivity>()
    }

    // The banner shows only in builds where buying bitcoin is not enabled.
    lo.findViewById<View>(R.id.tv_enabled_banner).visibility =
      if (BuildConfig.BUY_BITCOIN_ENABLED) View.GONE else View.VISIBLE

    // This loads fresh data; the screen redraws through the Observer callback once state changes.
    Dispatcher.instance?.dispatch(BuyBitcoinOpenAction())

    // When there is no state or no flag yet, the button defaults to active.
    btnPrimary?.isActivated = Dispatcher.instance?.appState?.buyBitcoinEnabled ?: true
    btnAchStatus?.setOnClickListener {
      activity?.let { it.startActivity(BuyBitcoinACHStatusActivity.intent(it, true)) }
    }

    // swallow clicks
    lo.setOnClickListener { }

    return lo
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    render()
  }

  override fun onActivityResumed(activity: Activity) {
    super.onActivityResumed(activity)
    render()
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    Dispatcher.instance?.deleteObserver(this)
  }

  var graphView: GraphView? = null

  var btnPrimary: Button? = null
  var btnAchStatus: Button? = null
  var tvAchStatus: TextView? = null
  var ivAchStatus: ImageView? = null
  var ivGreyDot: ImageView? = null
  var vgSwipeRefreshLayout: SwipeRefreshLayout? = null

  private val periodsAndIds = listOf(
    R.id.tv_1week to Period.OneWeek,
    R.id.tv_1month to Period.OneMonth,
    R.id.tv_1year to Period.OneYear,
    R.id.tv_all to Period.All)
  var selectedOption: Period? = null

  companion object : LoggerCompanion(BuyBitcoinController::class) {
    /**
     * Formats with grouping separators and exactly two decimals, e.g. 1234.5 becomes "1,234.50".
     */
    val percentFormat = DecimalFormat("###,###,###,##0.00")
  }

  private fun render() {
    // The status block uses app state and all four status views as non-null values.
    safeLet(Dispatcher.instance?.appState, btnAchStatus, tvAchStatus, ivAchStatus, ivGreyDot) {
      appState,btn,tv,icon,greyDot ->
      (activity as? BaseActivity)?.setStatusBarColor(R.color.black)

      val bc = appState.composite()?.buyBitcoinComposite
      val ahd = bc?.achStatusDigest()

      // The whole container around the status button is hidden when KYC was abandoned or the
      // digest is null or Empty.
      btn.parent.let {
        (it as View).visibility =
          if (bc?.hasAbandonedKycProcess() == true ||
            ahd == null ||
            ahd == ACHStatusDigest.Empty) View.GONE else View.VISIBLE
      }

      tv.textResource = when (ahd) {
        ACHStatusDigest.AttentionNeeded -> R.string.attention_needed_caps
        ACHStatusDigest.DocumentNeeded -> R.string.documents_needed_caps
        ACHStatusDigest.InProgress -> R.string.in_progress_caps
        ACHStatusDigest.Pending -> R.string.pending_caps
        else -> R.string.empty_string
      }

      // This when is an expression with no else, so it lists null and every digest value; adding a
      // digest value needs a branch here.
      tv.textColorResource = when (ahd) {
        ACHStatusDigest.AttentionNeeded -> R.color.medium_pink
        ACHStatusDigest.DocumentNeeded -> R.color.light_green
        ACHStatusDigest.InProgress -> R.color.white_50p
        ACHStatusDigest.Pending -> R.color.white
        null -> R.color.white
        ACHStatusDigest.Empty -> R.color.white
      }

      icon.visibility =
        if (ahd == ACHStatusDigest.AttentionNeeded) View.VISIBLE else View.GONE

      // The grey dot appears only when the composite reports pending purchases; a missing
      // composite hides it.
      greyDot.visibility =
          if (appState.composite().let { it?.buyBitcoinComposite?.hasPendingBitcoinPurchases() } == true) {
            View.VISIBLE
          } else View.GONE
    }

    // render periods
    for ((id, _) in periodsAndIds) {
      // Only the tab whose tag matches selectedOption is activated, and all others are cleared.
      view?.findViewById<View>(id)?.let { btn ->
        btn.isActivated = btn.tag == selectedOption
      }
    }

    // render graph
    safeLet(Dispatcher.instance?.appState?.bitcoinHistoricalPrices, view, selectedOption) { fullData, v, period ->
      val startIndex = max(0, fullData.size - period.days - 1)
      val endIndex = fullData.size - 1

      val startPrice = fullData[startIndex]
      val endPrice = fullData[endIndex]

      val currentFiatPrice = Dispatcher.currencyComposite?.currentFiatPrice()
      val currentCurrency = Dispatcher.currencyComposite?.currentCurrency()

      val tvCurrentPrice = v.findViewById<TextView>(R.id.tv_current_price)
      tvCurrentPrice.text = safeLet(currentFiatPrice, currentCurrency) { price, fiat ->
        fiat.prefix + formatFiat(price)
      }

      v.findViewById<TextView>(R.id.tv_percent).let { tv ->
        val factor = 100
        // Computed as (start - end) / start, so a rise gives a negative value. Start 100 and end
        // 110 give -10, shown as "↑ 10.00%" in green. No change also shows the up arrow.
        val percent = (startPrice - endPrice) / startPrice * factor
        val percentFormatted = percentFormat.format(abs(percent))
        tv.apply {
          when {
            percent <= 0 -> {
              text = Html.fromHtml("&uarr; $percentFormatted" + "%")
              setTextColor(tv.resources.getColor(R.color.light_green))
            }
            else -> {
              text = Html.fromHtml("&darr; $percentFormatted" + "%")
              setTextColor(tv.resources.getColor(R.color.colorAccent))
            }
          }
        }
      }

      // subList's end bound is exclusive, so the animated data runs from startIndex through
      // endIndex - 1.
      graphView?.animate(fullData.subList(startIndex, endIndex))
    }
  }

  /**
   * Called by the Dispatcher after each change; the arguments are ignored and the whole screen is
   * re-rendered.
   */
  override fun update(o: Observable?, arg: Any?) {
    render()
  }
}
