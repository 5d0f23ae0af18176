package code.name.tingzaobaocom.fragments.artists

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.sqlite.db.SimpleSQLiteQuery
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.fragments.article.ArticleDetailFragment
import code.name.tingzaobaocom.fragments.ranking.RankingDetailFragment
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.util.RankingCache
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** From the app's start to the rankings, a ranking's previews, its detail and an article's detail, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class RankingsFlowTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    private lateinit var activity: MainActivity

    private fun idleUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    private fun screen(): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    // The first ranking row, laid out, and its preview titles.
    private fun row(): LinearLayout {
        val list = (screen() as ArtistsFragment).recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.getChildAt(0) as LinearLayout
    }

    private fun previews(): List<String> = (row().getChildAt(1) as LinearLayout).let { box ->
        (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
    }

    private fun articleShown(title: String, text: String) {
        idleUntil("article $title") {
            val view = (screen() as ArticleDetailFragment).requireView()
            view.findViewById<TextView>(R.id.article_title).text == title && view.findViewById<TextView>(R.id.article_text).text.contains(text)
        }
    }

    @Test
    fun startToRankingPreviewsToDetails() {
        runBlocking { App.instance!!.domainJob.join() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.artists
        idleUntil("rankings screen") { screen() is ArtistsFragment }
        val tabs = screen()!!.requireView().findViewById<TabLayout>(R.id.tabs)
        assertEquals(7, tabs.tabCount)
        assertEquals(listOf("热门排行榜", "中国排行榜"), (0..1).map { tabs.getTabAt(it)!!.text })

        // 热门排行榜 merges all six categories' lists, in category order, and caches them.
        idleUntil("hot previews") { previews().size == 15 }
        assertEquals("热门排行榜", (row().findViewById<TextView>(R.id.title)).text)
        assertEquals("北方多地迎来今冬首场降雪", previews().first())
        assertEquals(View.GONE, screen()!!.requireView().findViewById<View>(R.id.progress).visibility)
        assertEquals(15, RankingCache.getFreshArticles(activity, "热门排行榜").size)

        // A preview opens the article and records it in the reading history.
        (row().getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        idleUntil("article screen") { screen() is ArticleDetailFragment }
        articleShown("北方多地迎来今冬首场降雪", "气象部门提醒市民注意出行安全")
        val read = Executors.newSingleThreadExecutor().submit<List<dao.ReadingHistoryEntity>> {
            RetroDatabase.getInstance(activity).readingHistoryDao().query(SimpleSQLiteQuery("SELECT * FROM ReadingHistoryEntity"))
        }.get()
        assertEquals(listOf("北方多地迎来今冬首场降雪" to "排行榜"), read.map { it.articleTitle to it.source_name })
        assertTrue(read[0].text_id.endsWith("/a/202612/16001.html"))

        // Back on the rankings, another tab shows that ranking only; the grid style is kept and used.
        activity.onBackPressed()
        idleUntil("rankings again") { screen() is ArtistsFragment && previews().size == 15 }
        screen()!!.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idleUntil("中国 previews") { row().findViewById<TextView>(R.id.title).text == "中国排行榜" && previews().size == 4 }
        assertTrue((screen() as ArtistsFragment).onOptionsItemSelected(RoboMenuItem(R.id.action_grid_card)))
        assertEquals(4, ArticleCache.sharedPreferences.getInt("artist_grid_style_home", 0))
        idleUntil("card rows") { row().getChildAt(0) is MaterialCardView && previews().size == 4 }

        // The ranking opens its page's list; an article there opens its detail.
        row().performClick()
        idleUntil("ranking detail") { ((screen() as RankingDetailFragment).requireView().findViewById<ListView>(R.id.list).adapter?.count ?: 0) == 4 }
        val list = screen()!!.requireView().findViewById<ListView>(R.id.list)
        assertEquals("新一批高速铁路线路开通运营", list.adapter.getItem(1))
        list.performItemClick(null, 1, 1)
        idleUntil("article screen") { screen() is ArticleDetailFragment }
        articleShown("新一批高速铁路线路开通运营", "铁路部门表示")
    }
}
