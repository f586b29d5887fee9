/*
 * Builds a large white button with black text and gray disabled text by passing preset Material
 * colors to CasaSolidButtonLarge.
 */
package casa.keys.vault.ui.components.buttons

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object CasaButtons {
	/**
	 * The caller's modifier is extended with fillMaxWidth(.9f), so the button takes 90% of the
	 * available width.
	 */
	@Composable
	fun LargeSolidWhite(
		text: String,
		modifier: Modifier = Modifier,
		enabled: Boolean = true,
		onClick: () -> Unit,
	) = CasaSolidButtonLarge(
		text,
		ButtonDefaults.textButtonColors(Color.White, Color.Black, Color.Gray),
		modifier.fillMaxWidth(.9f),
		enabled,
		onClick,
	)
}
