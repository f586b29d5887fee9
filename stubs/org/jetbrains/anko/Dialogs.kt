// Stand-in for Anko's dialog helpers (org.jetbrains.anko, not served by any registry): alert with a custom view, toast, keyguardManager.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Toast

class AlertBuilder(val ctx: Context) {
    var customView: View? = null

    @JvmName("setCustomViewOf")
    fun setCustomView(view: View) {
        customView = view
    }

    fun show(): DialogInterface = AlertDialog.Builder(ctx).setView(customView).show()
}

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

val Context.keyguardManager: KeyguardManager
    get() = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
