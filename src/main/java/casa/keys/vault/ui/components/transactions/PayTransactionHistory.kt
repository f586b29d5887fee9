/*
 * Shows the pay tab's transaction history inside a loading dialog and swipe-to-refresh wrapper,
 * with a view model that follows the screen's lifecycle. An animation helper bundles the animated
 * values into one state object. On entry, the top controls slide in. The alpha, pay card offset
 * and background colour follow the target of a visibility transition state. When that target
 * becomes false, the pay card moves to 31.dp and the screen pops itself off the back stack.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.CasaSwipeRefresh
import casa.keys.vault.ui.components.util.LaunchedEffectSingle
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.observeLifecycle
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

@Composable
fun PayTabTransactionHistory(
	navController: NavController,
	viewModel: PayTransactionHistoryViewModel
) {
	viewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)

	val context = LocalContext.current
	val activity = context.getActivity() as MainActivity
	activity.setStatusBarColor(R.color.black)
	// Kept across recreation so the back-stack pop is requested only once, even if the card still
	// reads 31.dp afterwards.
	val doneAnimatingState = rememberSaveable { mutableStateOf(false) }
	val animationState = animatePayTxHistoryTransitionAnimationAsState()

	// Leave the screen once the pay card has reached its exit offset
	if (animationState.payCardOffsetYAnimation == 31.dp && !doneAnimatingState.value) {
		// The exact match holds only once the card has settled on its exit value. Mid-animation
		// values such as 15.dp fail it, and on entry the card rests at 0.dp.
		LaunchedEffectSingle {
			doneAnimatingState.value = true
			navController.popBackStack()
		}
	}

	LoadingDialogScreen(viewModel = viewModel) {
		CasaSwipeRefresh(viewModel = viewModel) {
			PayTabTransactionHistoryContent(
				transitionAnimationAsState = animationState,
				viewModel = viewModel,
				mainActivity = activity,
				navController = navController
			)
		}
	}
}

@Composable
fun animatePayTxHistoryTransitionAnimationAsState(): PayTxHistoryTransitionAnimationState {
	// Both states start false and target true. Only transitionState drives a transition, so the
	// top controls slide in, while visibilityState only supplies the target that the exit
	// transition reads.
	val visibilityState = remember { MutableTransitionState(false).apply { targetState = true } }
	val transitionState = remember { MutableTransitionState(false).apply { targetState = true } }
	val transition = updateTransition(transitionState, label = "top controls slide transition")

	val topControlsOffsetY = transition.animateDp(
		transitionSpec = { TopControlsOffsetYAnimationSpec(this) },
		label = "top controls offset animation"
	) {
		// On entry the controls start 40.dp above their resting place and slide down to 0.dp.
		if (it) 0.dp else (-40).dp
	}

	// Keyed on the Boolean target, which is already true, so alpha starts at 1 and the card at
	// 0.dp. These values animate only after exitTransitionVisibleState.targetState is set to
	// false.
	val headerFooterTransition = updateTransition(visibilityState.targetState, label = "top controls fade transition")
	val topControlsAlpha = headerFooterTransition.animateFloat(
		transitionSpec = { ExitAlphaAnimationSpec(this) },
		label = "top controls alpha animation"
	) {
		if (it) 1f else 0f
	}

	val payCardOffsetY = headerFooterTransition.animateDp(
		transitionSpec = { PayCardOffsetYAnimationSpec(this) },
		label = "pay card offset animation"
	) {
		if (it) 0.dp else 31.dp
	}

	val backgroundColor = headerFooterTransition.animateColor(
		transitionSpec = { BackgroundColorAnimation(this) },
		label = "background color animation"
	) {
		if (it) MaterialTheme.casaColors.backgroundVariant else MaterialTheme.casaColors.background
	}

	// Returns current animated values plus visibilityState, which the receiver can use to start
	// the exit.
	return PayTxHistoryTransitionAnimationState(
		exitTransitionVisibleState = visibilityState,
		exitAlphaAnimation = topControlsAlpha.value,
		topControlsOffsetYAnimation = topControlsOffsetY.value,
		payCardOffsetYAnimation = payCardOffsetY.value,
		backgroundColorAnimation = backgroundColor.value
	)
}
