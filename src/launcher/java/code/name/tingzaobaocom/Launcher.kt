/*
 * Starts the app in a Robolectric test and prints the texts each screen shows, for looking at the
 * app without a device. launch builds MainActivity through its whole start-up, prints the first
 * screen, then selects each tab named in the launch.tabs system property. printScreen does the
 * waiting: it runs the paused main looper and real time in small steps until the visible texts
 * stop changing. visibleTexts walks the view tree in layout order and keeps only shown, non-blank
 * TextView texts.
 */
package code.name.tingzaobaocom

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import code.name.tingzaobaocom.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here: launches MainActivity, lets it load, and prints
 * the texts the screen shows. -Dlaunch.tabs=artists,readingHistory also selects those bottom tabs in
 * turn, as a user would, printing each screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        // setup() takes the activity through create, start, post-create and resume, so the bottom
        // navigation and first fragment exist before anything is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        printScreen(activity, "news")
        // An unset property gives an empty string and no tabs; "artists, readingHistory" gives two
        // names, trimmed below.
        val tabs = System.getProperty("launch.tabs").orEmpty().split(',').filter { it.isNotBlank() }
        for (tab in tabs) {
            // Tab names are resource id names, resolved at run time so the property can name any
            // menu item.
            val id = activity.resources.getIdentifier(tab.trim(), "id", activity.packageName)
            activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
            printScreen(activity, tab.trim())
        }
    }

    /** Runs the main looper until what the screen shows stays the same for a while, then prints it. */
    private fun printScreen(activity: MainActivity, name: String) {
        var shown = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2_000) {
            // idleFor moves the paused main looper's clock 100 ms and runs what falls due; the
            // real sleep lets background loads on other threads progress meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = mutableListOf<String>().also { visibleTexts(activity.window.decorView, it) }
            // Each change restarts the 2-second quiet window; the 20-second end caps the wait, so
            // a screen still changing at 20 s is printed as last seen.
            if (now != shown) {
                shown = now
                stableSince = System.currentTimeMillis()
            }
        }
        println("==== screen: $name ====")
        shown.forEach { println(it) }
    }

    private fun visibleTexts(view: View, out: MutableList<String>) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) visibleTexts(view.getChildAt(i), out)
    }
}
