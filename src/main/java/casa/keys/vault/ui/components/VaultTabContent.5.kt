package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.theme.white

/**
 * Part of the vault tab content: draws the account-expiring button, a rounded
 * tappable chip that shows the expiry message, a renew hint and a chevron, and
 * opens the settings drawer of the hosting main activity when tapped.
 */
@Composable
fun AccountExpiringButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast throws if the activity behind this context is not a MainActivity, so this button
    // can only be hosted inside that activity.
    val activity = context.getActivity() as MainActivity

    // Clip comes before background and clickable so the fill and the touch ripple both follow the
    // pill outline. RoundedCornerShape(50) means 50 percent, giving 30dp corners at this 60dp
    // height. The caller's modifier is appended last, so it applies inside the clickable area.
    Box(
        modifier = Modifier
            .height(60.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(white)
            .clickable(onClick = activity::showSettingsDrawer)
            .then(modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Content is inset unevenly: 28dp at the start, and 42dp at the end (a 10dp gap, the
            // 10dp icon and a 22dp spacer).
            Spacer(modifier = Modifier.width(28.dp))

            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.wrapContentWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.vault_your_membership_is_expiring),
                        color = MaterialTheme.colors.onSurface,
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.body1,
                    )
                }
                // With a wrapped width, centering only affects how wrapped lines sit relative to
                // each other. The column still aligns this text to the start.
                Text(
                    text = stringResource(id = R.string.vault_renew_today),
                    color = MaterialTheme.colors.onSurface,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.body1,
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            // Accessibility services read this description aloud.
            Icon(
                painter = painterResource(id = R.drawable.ic_chevron_right_icon),
                contentDescription = "right chev",
                modifier = Modifier
                    .height(10.dp)
                    .width(10.dp),
                tint = MaterialTheme.colors.onSurface,
            )

            Spacer(modifier = Modifier.width(22.dp))
        }
    }
}
