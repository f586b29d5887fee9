/*
 * Applies a section's text resource and text colour resource to its header view, with both taken
 * directly from the section.
 */
package casa.keys.vault.activity

import android.widget.TextView
import casa.keys.vault.logic.DeviceStatusLogic.Section
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

internal val DeviceStatusActivity.SectionHeaderRenderer.renderHeader: (Section, TextView) -> Unit
    get() = { header: Section, rootView: TextView ->
        rootView.textResource = header.textResource
        rootView.textColorResource = header.textColorResource
    }
