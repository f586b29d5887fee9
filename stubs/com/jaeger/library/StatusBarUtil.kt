// Stand-in for com.jaeger.library.StatusBarUtil (StatusBarUtil, not served by any registry): sets the status bar on the Activity's window.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object StatusBarUtil {
    private const val DEFAULT_STATUS_BAR_ALPHA = 112

    /** The status bar in [color], darkened by the library's default alpha. */
    fun setColor(activity: Activity, color: Int) = setColor(activity, color, DEFAULT_STATUS_BAR_ALPHA)

    /** The status bar in exactly [color]. */
    fun setColorNoTranslucent(activity: Activity, color: Int) = setColor(activity, color, 0)

    /** A transparent status bar that the content is laid out under, the content's root keeping clear of it. */
    fun setTransparent(activity: Activity) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        for (i in 0 until content.childCount) {
            (content.getChildAt(i) as? ViewGroup)?.apply {
                fitsSystemWindows = true
                clipToPadding = true
            }
        }
    }

    /** Dark status bar icons, for a light status bar. */
    fun setLightMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /** Light status bar icons, for a dark status bar. */
    fun setDarkMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    private fun setColor(activity: Activity, color: Int, alpha: Int) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = darken(color, alpha)
    }

    /** Each channel of [color] scaled by 1 - alpha/255; alpha 0 leaves it as is. */
    private fun darken(color: Int, alpha: Int): Int {
        if (alpha == 0) return color
        val a = 1 - alpha / 255f
        return Color.rgb(
            (Color.red(color) * a + 0.5).toInt(),
            (Color.green(color) * a + 0.5).toInt(),
            (Color.blue(color) * a + 0.5).toInt()
        )
    }
}
