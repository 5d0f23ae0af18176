/*
 * Drives MainActivity under Robolectric from start-up through the rankings screen, an opened
 * article, the back step, a second tab, the grid-style option and a ranking's detail list, all
 * against StubServer's pages. until polls by advancing the main looper and sleeping in real time,
 * so that background loads can finish. view finds the shown destination inside the nav host, and
 * row lays out the RecyclerView so that its first child exists. Each step waits on visible state
 * rather than on a fixed delay.
 */
package code.name.tingzaobaocom.fragments.artists

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.sqlite.db.SimpleSQLiteQuery
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.util.ArticleCache
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import java.util.concurrent.Executors

/** From the app's start to a ranking's previews, its detail and an article's detail, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class RankingsFlowTest {
    companion object {
        /**
         * Reads StubServer.baseUrl once before any test in the class runs.
         */
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    private lateinit var activity: MainActivity

    /**
     * Runs up to 400 rounds of 50 ms looper time plus a 25 ms sleep. Any exception thrown by done
     * counts as not yet, so views that don't exist yet don't abort the wait.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The nav host's primary navigation fragment is the destination on screen; the !! checks throw
     * until it exists.
     */
    private fun view(): View = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    // The first ranking row, laid out; child 1 holds its preview titles.
    private fun row(): LinearLayout = view().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).run {
        // Measuring and laying out makes the RecyclerView create its children; the 8000 px height
        // leaves room for several rows.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
        getChildAt(0) as LinearLayout
    }

    private fun previews() = (row().getChildAt(1) as LinearLayout).let { box -> (0 until box.childCount).map { (box.getChildAt(it) as TextView).text } }

    private fun text(id: Int) = view().findViewById<TextView>(id).text.toString()

    @Test
    fun startToRankingPreviewsToDetails() {
        // Waiting for the domain job first keeps its configuration load from running during the
        // flow.
        runBlocking { App.instance!!.domainJob.join() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting this menu item navigates to the rankings screen.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.artists
        // One tab per ranking; 热门排行榜 previews all six categories in category order.
        until("hot previews") { previews().size == 15 }
        val tabs = view().findViewById<TabLayout>(R.id.tabs)
        // Seven tabs, in the order of the rankings, with 热门排行榜 first.
        assertEquals(listOf(7, "热门排行榜", "中国排行榜"), listOf(tabs.tabCount, tabs.getTabAt(0)!!.text, tabs.getTabAt(1)!!.text))
        assertEquals(listOf("热门排行榜", "北方多地迎来今冬首场降雪"), listOf(text(R.id.title), previews()[0]))
        assertEquals(View.GONE, view().findViewById<View>(R.id.progress).visibility)

        // A preview opens its article, which is recorded in the reading history.
        (row().getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        until("article") { text(R.id.article_title) == "北方多地迎来今冬首场降雪" && "气象部门提醒" in text(R.id.article_text) }
        // Room is queried on a worker thread because it rejects main-thread access.
        val read = Executors.newSingleThreadExecutor().submit<List<dao.ReadingHistoryEntity>> {
            RetroDatabase.getInstance(activity).readingHistoryDao().query(SimpleSQLiteQuery("SELECT * FROM ReadingHistoryEntity"))
        }.get().map { listOf(it.text_id, it.articleTitle, it.source_name) }
        // The reading history stores the article's full URL under the server base as text_id, with
        // 排行榜 as the source name.
        assertEquals(listOf(listOf("${StubServer.baseUrl}/a/202612/16001.html", "北方多地迎来今冬首场降雪", "排行榜")), read)

        // Back, another tab shows that ranking; a grid style is kept and used.
        activity.onBackPressed()
        until("rankings again") { previews().size == 15 }
        view().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // The 中国 ranking shows four previews, against fifteen for the hot ranking.
        until("中国 previews") { text(R.id.title) == "中国排行榜" && previews().size == 4 }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as ArtistsFragment
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_grid_card))
        // The grid-card option stores 4 under artist_grid_style_home in ArticleCache's
        // preferences.
        assertEquals(4, ArticleCache.sharedPreferences.getInt("artist_grid_style_home", 0))
        // In this grid style the row's first child becomes a MaterialCardView, while the four
        // previews stay.
        until("card rows") { row().getChildAt(0) is MaterialCardView && previews().size == 4 }

        // The ranking opens its page's list; an article there opens its detail.
        row().performClick()
        until("ranking detail") { view().findViewById<ListView>(R.id.list).adapter.count == 4 }
        // Position 1 opens the second article in the list.
        view().findViewById<ListView>(R.id.list).performItemClick(null, 1, 1)
        until("article") { text(R.id.article_title) == "新一批高速铁路线路开通运营" && "铁路部门表示" in text(R.id.article_text) }
    }
}
