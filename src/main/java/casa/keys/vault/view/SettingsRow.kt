/*
 * Settings list row that inflates its own layout and sets itself up from XML attributes. A row
 * shows either a switch or a chevron, may also show a selected-value label, and can hide its
 * subtitle to centre the title on one line.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import casa.keys.vault.R

class SettingsRow(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    val title: TextView
    val subtitle: TextView
    val switch: SwitchCompat
    val fiatLabel: TextView
    private val chevron: ImageView

    init {
        // Adds the layout as children of this row, so the findViewById calls below can locate its
        // views.
        inflate(context, R.layout.settings_row_view, this)
        setBackgroundResource(R.drawable.bg_white_7_transparent_click)

        // These two IDs come from the casa.keymaster R class, not casa.keys.vault.R.
        title = findViewById(casa.keymaster.R.id.tv_title)
        subtitle = findViewById(casa.keymaster.R.id.tv_subtitle)
        switch = findViewById(R.id.switch_view)
        fiatLabel = findViewById(R.id.tv_selected_value)
        chevron = findViewById(R.id.chevron)

        // With no XML attributes, every child keeps the visibility set in its layout.
        attrs?.let {
            context.obtainStyledAttributes( attrs, R.styleable.SettingsRow, 0, 0).apply {
                title.text = getString(R.styleable.SettingsRow_title)
                subtitle.text = getString(R.styleable.SettingsRow_subtitle)
                val isSwitch = getBoolean(R.styleable.SettingsRow_isSwitch, false)
                // Switch and chevron are exclusive; isSwitch defaults to false, so the chevron
                // shows.
                switch.visibility = if(isSwitch) View.VISIBLE else View.GONE
                chevron.visibility = if(isSwitch) View.GONE else View.VISIBLE
                fiatLabel.visibility = if(getBoolean(R.styleable.SettingsRow_isFiat, false)) View.VISIBLE else View.GONE

                // Single-row mode hides the subtitle, centres the title vertically and adds a
                // bottom margin, then requests a layout so the new params apply.
                if (getBoolean(R.styleable.SettingsRow_singleRow, false)) {
                    subtitle.visibility = View.GONE
                    (title.layoutParams as RelativeLayout.LayoutParams).apply {
                        bottomMargin = this@SettingsRow.resources.getDimensionPixelSize(R.dimen.settings_screen_row_padding)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    requestLayout()
                }
                // Frees the TypedArray; its values must all be read before this line.
                recycle()
            }
        }
    }
}
