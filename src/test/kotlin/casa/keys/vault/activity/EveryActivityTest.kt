/*
 * Builds and sets up every activity that the installed package declares under the two package
 * prefixes. It fails only for failures that point at something absent: a class, method, field,
 * resource, layout, theme, supplier binding or manifest entry. Other exceptions an activity throws
 * are ignored. Crashes on other threads are caught by a temporary default handler and counted
 * against the activity being built at the time.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.view.InflateException
import android.view.View
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Every Activity the manifest declares can be made without a missing class, resource or theme. */
class EveryActivityTest : AppTest() {
    private val missing = listOf(
        NoClassDefFoundError::class, ClassNotFoundException::class, Resources.NotFoundException::class,
        InflateException::class, NoSuchMethodError::class, NoSuchFieldError::class,
    )

    /**
     * Walks the cause chain from the outer failure inward and returns the first link that matches.
     * For a ClassCastException, it loads the class named before " cannot" in the message, and that
     * link counts only if the class is a View; a message naming no loadable class counts as no
     * match.
     */
    private fun missingPiece(failure: Throwable): Throwable? = generateSequence(failure) { it.cause }.firstOrNull { e ->
        missing.any { it.isInstance(e) } ||
            // a theme, a binding of the app's supplier or a manifest entry that isn't there
            e is IllegalStateException && e.message.orEmpty().contains("Theme.AppCompat") ||
            e is IllegalArgumentException && e.message.orEmpty().startsWith("could not supply") ||
            e is IllegalStateException && e.message.orEmpty().contains("AndroidManifest.xml") ||
            e is ClassCastException && runCatching {
                View::class.java.isAssignableFrom(Class.forName(e.message.orEmpty().substringBefore(" cannot")))
            }.getOrDefault(false)
    }

    @Test
    fun everyActivityStartsWithItsClassesAndResources() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        loggedIn()
        // a crash in the background is recorded for the activity that caused it, not ended with the process
        var background: Throwable? = null
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> background = e }
        val activities = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.filter { it.startsWith("casa.keys.vault.") || it.startsWith("casa.keymaster.") }
        val failures = activities.mapNotNull { name ->
            background = null
            val failure = runCatching {
                @Suppress("UNCHECKED_CAST") val type = Class.forName(name) as Class<Activity>
                Robolectric.buildActivity(type, Intent(context, type)).setup()
                // Gives posted and background work time to run, so a crash there lands in
                // background before the check on the next line.
                settleFor(100)
                background?.let { throw it }
            }.exceptionOrNull() ?: return@mapNotNull null
            missingPiece(failure)?.let { "$name: $it" }
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        assertTrue("${activities.size} activities, failing:\n" + failures.joinToString("\n"), failures.isEmpty())
    }
}
