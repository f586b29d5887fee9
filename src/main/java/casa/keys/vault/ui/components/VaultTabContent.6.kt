package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.theme.casaColors

// Pill-shaped badge with a membership-expired message; tapping it opens the settings drawer.
@Composable
fun AccountExpiredPill(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast needs this composable to sit inside MainActivity: any other host, or a null result,
    // throws when the pill is composed.
    val activity = context.getActivity() as MainActivity
    // The caller's modifier is chained last, so it can't override the fixed 20.dp height, the
    // clip, the colour or the click that come before it.
    Box(
        modifier = Modifier
            .height(20.dp)
            .wrapContentWidth()
            .clip(shape = RoundedCornerShape(percent = 50))
            .background(color = MaterialTheme.casaColors.pinkRedError)
            .clickable { activity.showSettingsDrawer() }
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // fillMaxHeight stretches the row to the 20.dp box so that CenterVertically centres the
        // text within the pill.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The pill is 50.dp wider than the text, with 28.dp before it and 22.dp after it.
            Spacer(modifier = Modifier.width(28.dp))
            Text(
                text = stringResource(id = R.string.membership_expired),
                color = MaterialTheme.colors.onSurface,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h1
            )
            Spacer(modifier = Modifier.width(22.dp))
        }
    }
}
