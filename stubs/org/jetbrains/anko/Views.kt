// Stand-in for Anko's view helpers (org.jetbrains.anko, not served by any registry): find, findOptional and the view property setters.
package org.jetbrains.anko

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

private const val NO_GETTER = "Property does not have a getter"

inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id) as T

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<T>(id) as T

inline fun <reified T : View> Activity.findOptional(id: Int): T? = findViewById<View>(id) as? T

inline fun ViewGroup.forEachChild(action: (View) -> Unit) {
    for (i in 0 until childCount) action(getChildAt(i))
}

var TextView.textResource: Int
    /**
     * Calling a getter here throws UnsupportedOperationException, where Anko throws AnkoException;
     * Kotlin callers are stopped at compile time either way.
     */
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(v) = setText(v)

@JvmName("setTextResourceOf")
fun TextView.setTextResource(id: Int) = setText(id)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(v) = setTextColor(context.getColor(v))

var ImageView.imageResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(v) = setImageResource(v)

var View.backgroundResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(v) = setBackgroundResource(v)

var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }
