/*
 * Robolectric test that the main screen opens on the news tab and that the bottom navigation
 * reaches rankings, history and news again. The server URL is set before the class runs, so the
 * app's startup config fetch has a server to reach.
 */
package code.name.tingzaobaocom.activities

import android.os.Looper
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    @Test
    fun startsOnNewsAndReachesRankingsAndHistory() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the app's domain loading, then idles the main looper so queued navigation runs
        // before the destination is checked.
        runBlocking { App.instance!!.domainJob.join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.albums, activity.navController.currentDestination!!.id)
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        for (tab in listOf(R.id.artists, R.id.readingHistory, R.id.albums)) {
            bottomNavigation.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tab, activity.navController.currentDestination!!.id)
        }
    }
}
