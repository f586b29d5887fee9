@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package casa.keys.vault.activity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rememberBoxMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import casa.keys.vault.ui.navigation.Navigation
import casa.keys.vault.viewmodel.MainViewModel
import unnamed.BottomNavigationRoute

/**
 * Body of the main Scaffold: a Box holding the loading dialog, the navigation graph and the excess
 * funds panel.
 */
internal class MainScreenContent(private val viewModel: MainViewModel,
    private val mainActivity: MainActivity,
    private val animateBottomBarVisibility: MutableState<Boolean>,
    private val bottomBarVisible: MutableState<Boolean>,
    private val navController: NavHostController,
    ) : Function3<PaddingValues, Composer, Int, Unit> {

    @OptIn(InternalComposeApi::class)
    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        // dirty collects the change bits, with bits 1 to 3 belonging to paddingValues.
        var dirty = changed
        // When the caller gave no verdict for paddingValues, it is compared here: 4 means changed,
        // 2 means same.
        if (changed and 14 == 0) {
            dirty = dirty or if (composer.changed(paddingValues)) 4 else 2
        }

        // Skips only when the masked bits equal 18 and skipping is allowed. An unchanged
        // paddingValues supplies the 2 in that 18.
        if (dirty and 91 != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1457969791,
                    changed,
                    -1,
                    "casa.keys.vault.activity.MainActivity.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:237)"
                )
            }

            val modifier: Modifier = Modifier.padding(paddingValues)
            // Box layout over the padded content
            composer.startReplaceableGroup(733328855)
            sourceInformation(composer, "C(Box)P(2,1,3)70@3267L67,71@3339L130:Box.kt#2w3rfo")
            // Top-start alignment without propagating min constraints.
            val measurePolicy: MeasurePolicy = rememberBoxMeasurePolicy(Alignment.TopStart, false, composer, 0)
            composer.startReplaceableGroup(-1323940314)
            sourceInformation(composer, "C(Layout)P(!1,2)74@2915L7,75@2970L7,76@3029L7,77@3041L460:Layout.kt#80mrfh")
            sourceInformationMarkerStart(
                composer,
                2023513938,
                "C:CompositionLocal.kt#9igjgp"
            )
            // CompositionLocals are read before the node is emitted so they can be set on it
            // below.
            val density: Density = composer.consume(LocalDensity)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                2023513938,
                "C:CompositionLocal.kt#9igjgp"
            )
            val layoutDirection: LayoutDirection = composer.consume(LocalLayoutDirection)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                2023513938,
                "C:CompositionLocal.kt#9igjgp"
            )
            val viewConfiguration: ViewConfiguration = composer.consume(LocalViewConfiguration)
            sourceInformationMarkerEnd(composer)
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            val materializer: Function3<SkippableUpdater<ComposeUiNode>, Composer, Int, Unit> = materializerOf(modifier)
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }

            composer.startReusableNode()
            // A node is created only while inserting; later passes reuse the existing one.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }

            composer.disableReusing()
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(density, ComposeUiNode.SetDensity)
            updater.set(layoutDirection, ComposeUiNode.SetLayoutDirection)
            updater.set(viewConfiguration, ComposeUiNode.SetViewConfiguration)
            composer.enableReusing()
            materializer.invoke(
                SkippableUpdater(composer),
                composer,
                0
            )
            // Every group opened from here is closed in reverse order at the end. Adding or
            // dropping a single start or end unbalances the slot table.
            composer.startReplaceableGroup(2058660585)
            composer.startReplaceableGroup(-2137368960)
            sourceInformation(composer, "C72@3384L9:Box.kt#2w3rfo")
            val boxScope: BoxScope = BoxScopeInstance
            composer.startReplaceableGroup(-1827351383)
            // Block the screen with a spinner until the user is loaded
            if (viewModel.user.value == null) {
                // Because the dismiss action is a no-op, the spinner stays until the user is
                // loaded.
                Dialog(
                    DialogDismissAction,
                    null,
                    composableLambda(
                        composer,
                        820951353,
                        true,
                        LoadingSpinnerContent(boxScope)
                    ),
                    composer,
                    390,
                    2
                )
            }

            composer.endReplaceableGroup()
            // Saved across configuration changes, so the pay key step runs once per saved state
            // rather than on each recomposition.
            val hasBeenGenerated: MutableState<Boolean> = rememberSaveable(
                arrayOf<Any>(),
                null,
                null,
                HasPayBeenGeneratedState,
                composer,
                3080,
                6
            )
            // The flag is set before the call, so later compositions never call it again while
            // this state lives.
            if (!hasBeenGenerated.value) {
                hasBeenGenerated.value = true
                mainActivity.genPayKeyIfNotSetup()
            }

            composer.startReplaceableGroup(-1827350757)
            // With no user yet, the Pay route is used.
            val route: String = if (viewModel.user.value == null) {
                BottomNavigationRoute.Pay.route
            } else {
                // The start destination is captured once and later changes to it are ignored. This
                // group exists only while a user is present, so losing the user drops it, and the
                // next user re-reads startDestination.
                composer.startReplaceableGroup(-492369756)
                sourceInformation(composer, "C(remember):Composables.kt#9igjgp")
                var remembered: Any? = composer.rememberedValue()
                if (remembered == Composer.Empty) {
                    remembered = viewModel.startDestination
                    composer.updateRememberedValue(remembered)
                }

                composer.endReplaceableGroup()
                remembered as String
            }
            composer.endReplaceableGroup()
            // Hide the bottom bar while the excess funds dialog is shown
            if (mainActivity.shouldShowExcessFundsDialog.value) {
                // Nothing here turns the bar back on when the flag clears.
                animateBottomBarVisibility.value = false
                bottomBarVisible.value = false
            }

            // Navigation gets the route chosen above and shares the bar states with the bottom bar
            // slot.
            Navigation(navController, bottomBarVisible, animateBottomBarVisibility, route, composer, 8)
            val showExcessFundsDialog: Boolean = mainActivity.shouldShowExcessFundsDialog.value
            val enterTransition: EnterTransition = slideInVertically(initialOffsetY = SlideInOffset)
            val exitTransition: ExitTransition = slideOutVertically(targetOffsetY = SlideOutOffset)
            // The panel sits at the bottom centre of the box and, as a later child, is drawn over
            // the navigation content.
            AnimatedVisibility(
                showExcessFundsDialog,
                with(boxScope) {
                    Modifier.align(Alignment.BottomCenter)
                },
                enterTransition,
                exitTransition,
                null,
                composableLambda(
                    composer,
                    -16482849,
                    true,
                    ExcessFundsDialogContent(
                        mainActivity,
                        bottomBarVisible,
                        animateBottomBarVisibility
                    )
                ),
                composer,
                200064,
                16
            )
            // Closes, in order, the two inner groups, the layout node, the Layout group and the
            // Box group.
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped compositions keep the previous content, including the remembered route.
            composer.skipToGroupEnd()
        }
    }
}
