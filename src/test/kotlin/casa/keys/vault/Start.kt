package casa.keys.vault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import casa.keys.vault.activity.SplashActivity
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app from its launcher, SplashActivity, in its host, Robolectric, with the
 * stand-in server running; prints the texts of the screen it reaches, saves a screenshot to target/start.png and
 * prints the screen each of its buttons opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start : AppTest() {
    @Test
    fun start() {
        println("stand-in server at ${server.url}")
        launch<SplashActivity>()
        settleFor(3_000)
        val activity = resumed
        val root = activity.window.decorView
        println("screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        buttons(root).forEach { button ->
            button.performClick()
            println("  [${button.text}] opens ${shadowOf(activity).nextStartedActivity?.component?.shortClassName}")
        }
    }

    private fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }

    private fun buttons(view: View) = views(view).filterIsInstance<TextView>().filter { it.hasOnClickListeners() }
}
