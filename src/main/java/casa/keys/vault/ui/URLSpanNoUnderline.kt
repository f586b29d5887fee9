/*
 * A link span drawn without an underline that can also run an extra callback when tapped.
 */
package casa.keys.vault.ui

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View

internal class URLSpanNoUnderline(
  url: String,
  val onClickAction: (() -> Unit)? = null
) : URLSpan(url) {
  override fun updateDrawState(ds: TextPaint) {
    super.updateDrawState(ds)
    ds.isUnderlineText = false
  }

  override fun onClick(widget: View) {
    // The base class handles the link first, and the optional callback runs after it.
    super.onClick(widget)
    onClickAction?.invoke()
  }
}
