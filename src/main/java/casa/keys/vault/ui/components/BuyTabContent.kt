/*
 * Builds the Buy tab: a scaffolded screen with a title bar, a swipe-to-refresh body, a row of
 * chart period buttons and a tappable ACH status pill. State flows one way, from
 * BuyBitcoinViewModel.uiState into the composables. User actions go back out in two ways: a
 * refresh dispatches an action on the view model, and taps launch other activities.
 * handleBuyBitcoinClick picks exactly one destination from several uiState flags, checked in a
 * fixed priority order. Two small mapping functions turn an ACHStatusDigest into the string and
 * colour resources the pill shows.
 */
package casa.keys.vault.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Badge
import androidx.compose.material.BadgedBox
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.BuyBitcoinACHInfoActivity
import casa.keys.vault.activity.BuyBitcoinACHStatusActivity
import casa.keys.vault.activity.BuyBitcoinAmountActivity
import casa.keys.vault.activity.BuyBitcoinLimitReachedActivity
import casa.keys.vault.activity.BuyBitcoinNoDestinationActivity
import casa.keys.vault.activity.BuyBitcoinTxHistoryActivity
import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.White
import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import casa.keys.vault.viewmodel.observeLifecycle
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

@Composable
fun BuyTabContent(
    buyBitcoinViewModel: BuyBitcoinViewModel
) {
    // This sits in the composable body, so it runs again on every recomposition of BuyTabContent,
    // each time with the current lifecycle owner's lifecycle.
    buyBitcoinViewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)

    // The padding the Scaffold gives its content is passed down so the body is laid out below the
    // top bar. A pull-to-refresh does not use a separate refresh call; it re-dispatches the
    // buy-open action. The spinner stays visible for as long as uiState.isRefreshing stays true.
    Scaffold (
        topBar = { TopBarBuyScreen(buyBitcoinViewModel.uiState.isNotificationBadgeVisible) },
        content = { padding ->
            SwipeRefresh(
                state = rememberSwipeRefreshState(isRefreshing = buyBitcoinViewModel.uiState.isRefreshing),
                onRefresh = { buyBitcoinViewModel.dispatchBuyBitcoinOpenAction() }) {
                // The scrollable body reads the same view model, so refreshed uiState shows up
                // here without extra wiring.
                BuyTabScrollableContent(padding, buyBitcoinViewModel)
            }
        }
    )
}

/**
 * If the context cannot be resolved to an activity, the click does nothing at all. Otherwise the
 * branches of the when are checked top to bottom and only the first true one runs. The blocking
 * checks therefore take priority over the normal amount screen.
 */
fun handleBuyBitcoinClick(context: Context, buyBitcoinViewModel: BuyBitcoinViewModel) {
    context.getActivity()?.let { activity ->
        val overLimit = buyBitcoinViewModel.uiState.overLimit
        val isBuyBitcoinEnabled = buyBitcoinViewModel.uiState.isBuyBitcoinEnabled
        // Example of the ordering: with purchases disabled and overLimit also set, the user sees
        // only the disabled dialog and never the limit screen. With purchases enabled, overLimit
        // null, no wallet groups and no account, the no-destination screen wins over the ACH info
        // screen.
        when {
            !isBuyBitcoinEnabled -> {
                // The title is an empty string, so the dialog carries only the message, the icon
                // and a single positive button.
                activity.alertDialog(
                    message = context.getString(R.string.bitcoin_purchases_disabled),
                    title = "",
                    positiveButtonText = R.string.got_it,
                    image = R.drawable.ic_error_thin_icon
                )
            }
            // The non-null overLimit value is handed on unchanged to the limit-reached screen's
            // intent factory.
            overLimit != null -> {
                activity.startActivity(
                    BuyBitcoinLimitReachedActivity.intent(
                        activity,
                        overLimit
                    )
                )
            }
            // This is checked before any account state, so a user with no destination wallet is
            // stopped here even when an account exists.
            buyBitcoinViewModel.uiState.isOkWalletGroupsEmpty -> {
                activity.startActivity<BuyBitcoinNoDestinationActivity>()
            }
            // A missing account sends the user to the info screen. The approval check below only
            // runs once an account is present.
            buyBitcoinViewModel.uiState.isWyreAccNull -> {
                activity.startActivity<BuyBitcoinACHInfoActivity>()
            }
            // An account exists but is not approved: the status screen opens with showCancel set
            // to true, the same intent the status pill builds.
            buyBitcoinViewModel.uiState.isWyreAccStatusNotApproved -> {
                activity.startActivity(
                    BuyBitcoinACHStatusActivity.intent(
                        context = activity,
                        showCancel = true
                    )
                )
            }
            else -> {
                // Only this normal path, where no check blocked the purchase, launches through
                // horizStartActivity instead of plain startActivity.
                activity.horizStartActivity(
                    activity.intentFor<BuyBitcoinAmountActivity>()
                )
            }
        }
    }
}

/**
 * Zero padding stands in for the Scaffold's content padding when the body is rendered on its own.
 */
private fun dummyPadding() = PaddingValues(0.dp)

/**
 * Renders only the scrollable body inside the app theme, backed by a freshly constructed view
 * model rather than one tied to a screen.
 */
@Composable
fun BuyScreenPreview() {
    CasaTheme {
        BuyTabScrollableContent(
            dummyPadding(),
            BuyBitcoinViewModel()
        )
    }
}

/**
 * The selection lives in local remembered state, not in the view model. The highlighted button
 * survives recomposition, but the caller is told about changes only through selectGraphButton. The
 * week button starts selected. Each click sets exactly one flag to true.
 */
@Composable
internal fun GraphButtonRow(
    modifier: Modifier,
    selectGraphButton: (BuyBitcoinViewModel.Period) -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // The initial true here must match whatever period the caller's chart shows first.
        // Otherwise the highlight and the data disagree until the first tap.
        val weekButtonSelected = remember { mutableStateOf(true) }
        val monthButtonSelected = remember { mutableStateOf(false) }
        val yearButtonSelected = remember { mutableStateOf(false) }
        val allButtonSelected = remember { mutableStateOf(false) }
        
        // The four flags are grouped so a click can clear all of them in one loop before setting
        // its own flag.
        val graphButtons = listOf(weekButtonSelected, monthButtonSelected, yearButtonSelected, allButtonSelected)

        // Five spacers of equal weight 1 surround the four fixed-width buttons, so the leftover
        // width is split into equal gaps. For example, 100dp of spare width gives 20dp per gap.
        Spacer(modifier = Modifier.weight(1f))

        GraphButton(
            stringRes = R.string.buy_screen_graph_1w,
            selected = weekButtonSelected.value,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .clickable {
                    // The callback runs before the local flags change, so the caller learns of the
                    // new period even if the same button is tapped again.
                    selectGraphButton.invoke(BuyBitcoinViewModel.Period.OneWeek)

                    // Clearing every flag first keeps the rule that only one button is
                    // highlighted. Setting the clicked flag alone would leave the old one selected
                    // too.
                    graphButtons.forEach { graphButton ->
                        graphButton.value = false
                    }
                    weekButtonSelected.value = true
                }
        )

        Spacer(modifier = Modifier.weight(1f))

        GraphButton(
            stringRes = R.string.buy_screen_graph_1m,
            selected = monthButtonSelected.value,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .clickable {
                    selectGraphButton.invoke(BuyBitcoinViewModel.Period.OneMonth)

                    graphButtons.forEach { graphButton ->
                        graphButton.value = false
                    }
                    monthButtonSelected.value = true
                }
        )

        Spacer(modifier = Modifier.weight(1f))

        GraphButton(
            stringRes = R.string.buy_screen_graph_1y,
            selected = yearButtonSelected.value,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .clickable {
                    selectGraphButton.invoke(BuyBitcoinViewModel.Period.OneYear)

                    graphButtons.forEach { graphButton ->
                        graphButton.value = false
                    }
                    yearButtonSelected.value = true
                }
        )

        Spacer(modifier = Modifier.weight(1f))

        GraphButton(
            stringRes = R.string.buy_screen_graph_all,
            selected = allButtonSelected.value,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .clickable {
                    selectGraphButton.invoke(BuyBitcoinViewModel.Period.All)

                    graphButtons.forEach { graphButton ->
                        graphButton.value = false
                    }
                    allButtonSelected.value = true
                }
        )

        Spacer(modifier = Modifier.weight(1f))
    }
}

@Preview
@Composable
fun GraphButtonRowPreview() {
    // Shows the row on the dark background with a no-op callback, so taps only change the
    // highlight.
    GraphButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.dark_bg))
            .wrapContentSize(Alignment.Center),
        selectGraphButton = {}
    )
}

/**
 * Each button is a fixed 60 by 39 dp pill. RoundedCornerShape(50) means 50 percent corners, which
 * gives fully rounded ends. The caller's modifier is chained after the clip and background with
 * then, so a clickable passed in has its ripple clipped to the pill shape.
 */
@Composable
fun GraphButton(
    stringRes: Int,
    selected: Boolean,
    modifier: Modifier
) {

    // Only a selected button gets a filled background. Unselected buttons are transparent and show
    // the parent's background.
    val customModifier = Modifier
        .height(39.dp)
        .width(60.dp)
        .clip(RoundedCornerShape(50))
        .background(if (selected) MaterialTheme.casaColors.onBackground else Color.Transparent)
        .then(modifier)

    Box(
        modifier = customModifier,
        contentAlignment = Alignment.TopStart
    ) {

        // The text colour flips with selection: dark_bg text on the filled pill, white text on the
        // transparent one, so the label stays readable in both states. The box aligns to TopStart
        // and the text fills it, so the 10 dp top padding sets the label's vertical position.
        Text(
            text = stringResource(id = stringRes),
            style = MaterialTheme.typography.h1,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            color = if (selected) colorResource(id = R.color.dark_bg) else White,
            modifier = Modifier
                .wrapContentSize(Alignment.Center)
                .fillMaxSize()
                .padding(0.dp, 10.dp, 0.dp, 0.dp)
        )
    }

}

@Preview
@Composable
fun GraphButtonPreview() {
    // The clickable here is empty, so the preview shows only the selected style.
    GraphButton(stringRes = R.string.buy_screen_graph_1w, selected = true, modifier = Modifier.clickable {  })
}

/**
 * The row holds the title and an info icon that opens the transaction history. A small dot badge
 * appears on the icon only when isNotificationBadgeVisible is true.
 */
@Composable
fun TopBarBuyScreen(isNotificationBadgeVisible: Boolean) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentSize(Alignment.Center)
            .background(MaterialTheme.casaColors.background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // The free width is split 1.4 to 1 around the title. For example, 120 dp of free width
        // gives 70 dp before the title and 50 dp after it.
        Spacer(modifier = Modifier.weight(1.4f))

        Text(
            text = stringResource(id = R.string.buy_title),
            style = MaterialTheme.typography.h1,
            fontSize = 27.sp,
            color = White,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(0.dp, 15.dp, 0.dp, 0.dp)
        )

        Spacer(modifier = Modifier.weight(1f))

        // When the flag is false, the badge lambda emits nothing, so BadgedBox draws just the
        // icon.
        BadgedBox(
            badge = {
                if (isNotificationBadgeVisible) {
                    Badge(
                        modifier = Modifier
                            .size(15.dp)
                            .clip(RoundedCornerShape(50)),
                        backgroundColor = colorResource(id = R.color.grey_dot)
                    )
                }
            },
            content = {
                Icon(
                    painterResource(id = R.drawable.rounded_info_icon_svg),
                    contentDescription = "RoundedInfoIcon",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .size(30.dp)
                        .clickable {
                            // If the context is not an activity, getActivity yields null and the
                            // tap is ignored.
                            context.getActivity()?.startActivity<BuyBitcoinTxHistoryActivity>()
                        }
                )
            },
            modifier = Modifier.padding(0.dp, 15.dp, 25.dp, 0.dp)
        )

    }
}

@Preview
@Composable
fun ShowTopBarBuyScreen() {
    TopBarBuyScreen(isNotificationBadgeVisible = true)
}

/**
 * The whole pill is one tap target that opens the ACH status screen. Its top line shows the
 * digest's label and colour, with an optional warning icon before it. Its bottom line is a fixed
 * connect-bank prompt with a chevron.
 */
@Composable
fun StatusPill(
    isAchIconVisible: Boolean,
    achStatusDigest: ACHStatusDigest
) {

    val currentContext = LocalContext.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentSize(Alignment.Center),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // This opens the same status intent, with showCancel set to true, as the not-approved
        // branch of handleBuyBitcoinClick.
        Box (
            modifier = Modifier
                .height(61.dp)
                .width(220.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(White.copy(0.1f))
                .clickable {
                    // The intent is built from currentContext, not from the resolved activity, and
                    // nothing happens when no activity is found.
                    currentContext.getActivity()?.let { activity ->
                        activity.startActivity(
                            BuyBitcoinACHStatusActivity.intent(
                            context = currentContext,
                            showCancel = true
                        )
                        )
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {

            Column (
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(0.dp, 8.dp, 0.dp, 0.dp)
                        .wrapContentSize(Alignment.Center),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The error-tinted exclamation icon is added only on request. Without it the
                    // label starts at the row's centred position on its own.
                    if (isAchIconVisible) {
                        Icon(
                            painterResource(id = R.drawable.ic_white_exclamation),
                            contentDescription = "achStatusIcon",
                            modifier = Modifier
                                .size(14.dp)
                                .padding(0.dp, 2.dp, 4.dp, 0.dp),
                            tint = MaterialTheme.casaColors.error
                        )
                    }

                    // The label and its colour come from two separate mappings of the same digest,
                    // so a new digest value needs a case in both to look right.
                    Text(
                        text = stringResource(id = getAchStatusStringResId(achStatusDigest)),
                        color = colorResource(id = getAchStatusStringColorResId(achStatusDigest)),
                        fontSize = 12.sp,
                        style = MaterialTheme.typography.h1
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(0.dp,8.dp,0.dp,0.dp)
                        .wrapContentSize(Alignment.Center),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(id = R.string.buy_screen_connect_bank),
                        color = White,
                        fontSize = 12.sp
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // Scaling by 0.5 horizontally and 1 vertically draws the chevron at half width
                    // inside its 10 dp height.
                    Icon(
                        painterResource(id = R.drawable.ic_chevron),
                        contentDescription = "rightChevronIcon",
                        modifier = Modifier
                            .height(10.dp)
                            .align(Alignment.CenterVertically)
                            .scale(.5f, 1f),
                        tint = White
                    )

                }

            }

        }

    }

}

@Preview
@Composable
fun StatusPillPreview() {
    // Pending gets its own label but no colour case, so this preview shows it in white.
    StatusPill(isAchIconVisible = true, achStatusDigest = ACHStatusDigest.Pending)
}

/**
 * Only four digest values have their own label. Any other value falls to the else branch and maps
 * to R.string.empty_string.
 */
fun getAchStatusStringResId(achStatusDigest: ACHStatusDigest): Int {
    return when(achStatusDigest) {
        ACHStatusDigest.Pending -> {
            R.string.pending_caps
        }
        ACHStatusDigest.AttentionNeeded -> {
            R.string.attention_needed_caps
        }
        ACHStatusDigest.InProgress -> {
            R.string.in_progress_caps
        }
        ACHStatusDigest.DocumentNeeded -> {
            R.string.documents_needed_caps
        }
        else -> {
            R.string.empty_string
        }
    }
}

/**
 * Pending has no case here and falls to the else branch, so it is shown in white while the three
 * listed states get their own colours.
 */
fun getAchStatusStringColorResId(achStatusDigest: ACHStatusDigest): Int {
    return when(achStatusDigest) {
        ACHStatusDigest.AttentionNeeded -> {
            R.color.medium_pink
        }
        ACHStatusDigest.InProgress -> {
            R.color.white_50p
        }
        ACHStatusDigest.DocumentNeeded -> {
            R.color.light_green
        }
        else -> {
            R.color.white
        }
    }
}
