package ru.garnetix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.network.RetrofitManager
import ru.garnetix.migration.data.preferences.PreferencesImpl
import ru.garnetix.server.GarnetixServer
import java.io.File
import java.time.Duration

/**
 * Not a test: `mvn test -Plaunch [-Dlaunch.activity=...]` starts the server replacement, points
 * the app's server setting at it, starts the activity (StartActivity by default), runs the main
 * looper through the splash, prints the screen it lands on and writes a PNG of its window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchScreen {
    @Test fun launch() {
        val server = GarnetixServer()
        PreferencesImpl.getInstance().dns = server.start()
        // An activity started without the splash gets the clients the splash would have built.
        Api.updateDefault(PreferencesImpl.getInstance().dns)
        RetrofitManager.initClients()
        val name = System.getProperty("launch.activity") ?: "ru.garnetix.activity.StartActivity"
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls).setup()
        var activity: Activity = controller.get()
        // The splash opens the next activity: follow the started intents.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
            val next = shadowOf(activity).nextStartedActivity
            val target = next?.component?.className
            if (target != null) {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(target) as Class<out Activity>, next).setup().get()
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView

        println("=== screen: ${activity.javaClass.name}  title=\"${activity.title}\"  window ${decor.width}x${decor.height}px")
        dump(decor, 1)

        val dir = File(System.getProperty("launch.screenshotDir") ?: "target/screenshots").apply { mkdirs() }
        val png = File(dir, "${activity.javaClass.simpleName}.png")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${png.absolutePath}")
        server.shutdown()
    }

    private fun dump(v: View, depth: Int) {
        if (!v.isShown || !v.getGlobalVisibleRect(android.graphics.Rect())) return  // on screen only
        val id = if (v.id != View.NO_ID) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = if (v is TextView && v.text.isNotEmpty()) "  \"${v.text}\"" else ""
        if (text.isNotEmpty() || id.isNotEmpty())
            println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), if (text.isNotEmpty() || id.isNotEmpty()) depth + 1 else depth)
    }
}
