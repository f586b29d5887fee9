/*
 * Draws a Compose bottom navigation bar whose tabs navigate through a NavController and each carry
 * a colored badge dot. BottomNavigationBar reads two shared MutableState flags to decide whether
 * the bar shows and whether it fades, then hands off to BottomNavContent. BottomNavContent renders
 * one item per list entry, highlights the entry whose route matches the current back-stack
 * destination, and drops clicks while the app tour is showing or within the debounce window.
 * AlertBadge paints each item's badge.
 */
package casa.keys.vault.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.BadgedBox
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import casa.keys.vault.ui.components.text.CasaBoldText
import casa.keys.vault.ui.components.util.debounceClicks
import casa.keys.vault.ui.theme.Black
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.Red02
import casa.keys.vault.viewmodel.BottomNavigationItemUiState
import casa.keys.vault.viewmodel.tour.AppTourViewModel

@Composable
fun BottomNavigationBar(
    navController: NavController,
    items: List<BottomNavigationItemUiState>,
    bottomBarVisible: MutableState<Boolean>,
    animateVisibility: MutableState<Boolean>,
) {
    if (animateVisibility.value) {
        // The background color follows visibility: it animates toward transparent when the bar is
        // shown and toward backgroundVariant when it is hidden, so during the 300 ms fade-out the
        // bar's background tints while its content fades.
        val backgroundAlpha = animateColorAsState(
            targetValue = if (bottomBarVisible.value) {
                Color.Transparent
            } else {
                MaterialTheme.casaColors.backgroundVariant
            },
            animationSpec = tween(durationMillis = 300),
        )
        // Enter uses a 0 ms tween, so showing is instant and only hiding is animated.
        AnimatedVisibility(
            visible = bottomBarVisible.value,
            enter = fadeIn(
                tween(
                    durationMillis = 0,
                ),
                initialAlpha = 0.0f,
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = 300,
                ),
                targetAlpha = 0.0f,
            ),
        ) {
            BottomNavContent(navController, items, backgroundAlpha.value)
        }
    } else {
        // Without animation the bar simply appears or disappears with the flag and keeps the
        // default transparent background.
        if (bottomBarVisible.value) {
            BottomNavContent(navController, items)
        }
    }
}

@Composable
private fun BottomNavContent(
    controller: NavController,
    list: List<BottomNavigationItemUiState>,
    backgroundColor: Color = Color.Transparent,
) {
    BottomNavigation(
        modifier = Modifier
            .height(56.dp),
        backgroundColor = backgroundColor,
        contentColor = MaterialTheme.casaColors.bottomNavigationIcon,
    ) {
        // Reading the back stack as state recomposes the bar on every navigation, so the highlight
        // also follows back presses and not only tab clicks.
        val currentRoute = controller.currentBackStackEntryAsState().value?.destination?.route
        // Remembered across recompositions, and the one state is passed to every item's
        // debounceClicks call with a 500 ms window.
        val lastClickTimeMillis: MutableState<Long> = remember { mutableStateOf(-1L) }
        list.forEach { item ->
            val selected = currentRoute == item.navigationItem.route
            BottomNavigationItem(
                selected = selected,
                onClick = {
                    val isNotShowingTour = !AppTourViewModel.isShowingTour
                    if (isNotShowingTour) {
                        debounceClicks(lastClickTimeMillis, 500) {
                            controller.navigate(item.navigationItem.route) {
                                // Popping to the start destination with saveState keeps the stack
                                // at the start screen plus one tab and saves the tab being left.
                                // restoreState brings that tab's saved state back when it is
                                // chosen again. launchSingleTop stops reselecting the current tab
                                // from stacking a second copy. If the graph has no start route, no
                                // pop happens.
                                controller.graph.startDestinationRoute?.let { screenRoute ->
                                    popUpTo(screenRoute) {
                                        saveState = true
                                    }
                                }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                },
                icon = {
                    BadgedBox(
                        badge = {
                            AlertBadge(
                                item.stateColor,
                                modifier = Modifier.padding(item.badgePadding),
                            )
                        },
                    ) {
                        // The title doubles as the accessibility description of the icon.
                        Icon(
                            painter = painterResource(item.navigationItem.icon),
                            contentDescription = item.navigationItem.title,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                },
                label = {
                    CasaBoldText(
                        item.navigationItem.title.toUpperCase(Locale.current),
                        fontSize = 9.sp,
                        lineHeight = 11.95.sp,
                        letterSpacing = 1.75.sp,
                    )
                },
                alwaysShowLabel = true,
                selectedContentColor = MaterialTheme.colors.onSecondary,
                unselectedContentColor = MaterialTheme.colors.onSecondary.copy(alpha = 0.5f),
            )
        }
    }
}

@Composable
fun AlertBadge(color: Color, modifier: Modifier = Modifier) {
    // The draw lambda is remembered with the color as its key, so it is rebuilt only when the
    // badge color changes.
    Canvas(
        modifier = Modifier
            .size(14.dp)
            .then(modifier),
        onDraw = remember(key1 = color) {
            {
                // A transparent badge color also makes the ring transparent, so nothing is drawn.
                // Any other color gets a black ring.
                val innerColor = if (color == Color.Transparent) {
                    Color.Transparent
                } else {
                    Black
                }

                // A 2 dp stroke at radius 4 dp covers 3 to 5 dp from the center. The filled 4 dp
                // circle drawn next covers the inner half, which leaves a 1 dp black rim around a
                // dot 10 dp wide, inside the 14 dp canvas.
                drawCircle(
                    color = innerColor,
                    radius = 4.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx()),
                )

                drawCircle(
                    color = color,
                    radius = 4.dp.toPx(),
                )
            }
        },
    )
}

@Preview
@Composable
fun AlertBadgePreview() {
    // Previews the badge with a red fill and its black rim.
    AlertBadge(Red02)
}
