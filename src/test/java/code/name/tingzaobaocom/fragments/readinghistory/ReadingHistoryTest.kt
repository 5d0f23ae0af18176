/*
 * Exercises the reading-history screen from app start: it checks the list, the count, the search
 * filter, the empty states, row removal and the clear dialog, and then the order and the 300-row
 * cap. Rows come either from opening an article through the nav controller or from inserting them
 * directly through the DAO. Database calls go through onDb, and UI waits go through idleUntil,
 * which advances the main looper and treats exceptions as not ready. start must run first: it
 * waits for the domain job, builds MainActivity and empties the table.
 */
package code.name.tingzaobaocom.fragments.readinghistory

import adapter.ArticleAdapter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.util.ItemSwipeCallback
import code.name.tingzaobaocom.views.AccentIcon
import com.google.android.material.bottomnavigation.BottomNavigationView
import dao.ReadingHistoryEntity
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.Executors

/** The reading history screen from the app's start, over the app's Room database. */
@RunWith(RobolectricTestRunner::class)
class ReadingHistoryTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    private lateinit var activity: MainActivity
    /**
     * Resolved through activity on each use, so it is only valid after start.
     */
    private val dao get() = RetroDatabase.getInstance(activity).readingHistoryDao()

    /**
     * Up to 200 rounds of 50 ms looper time plus a 20 ms sleep, about 14 s in all before the test
     * fails.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    // Room refuses the main thread.
    private fun <T> onDb(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T>(block).get()

    /**
     * The cast throws while another destination is on top; idleUntil treats that as not ready yet.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment as ReadingHistoryDetailsFragment
    private fun <T : View> find(id: Int) = screen().requireView().findViewById<T>(id)
    private fun adapter() = find<RecyclerView>(R.id.recyclerView).adapter as ArticleAdapter
    /**
     * Reads the adapter's data set rather than laid-out rows, so it reflects filtering even before
     * layout.
     */
    private fun shown() = adapter().dataSet.map { it.title }

    // Row at position, laid out by the list.
    private fun row(position: Int): RecyclerView.ViewHolder {
        val list = find<RecyclerView>(R.id.recyclerView)
        // Without a measure and layout pass, findViewHolderForAdapterPosition returns null and the
        // !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    private fun start() {
        runBlocking { App.instance!!.domainJob.join() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        onDb { dao.deleteAll() } // the database outlives one test's App
    }

    private fun openHistory() {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.readingHistory
        idleUntil("history screen") { screen().isResumed }
    }

    @Test
    fun openedArticleAppearsFiltersAndIsRemoved() {
        start()
        // Opening the detail screen with a source of 要闻 is what writes the first history row.
        activity.navController.navigate(R.id.articleDetail, bundleOf("extra_article_url" to "${StubServer.baseUrl}/a/1.html",
            "extra_article_title" to "北方多地迎来今冬首场降雪", "extra_source_fragment" to "要闻"))
        idleUntil("article recorded") { onDb { dao.query(androidx.sqlite.db.SimpleSQLiteQuery("SELECT * FROM ReadingHistoryEntity")) }.size == 1 }
        onDb {
            // The blank source and the older timestamps put these rows after the recorded article,
            // whose time is the current wall-clock time.
            dao.insert(ReadingHistoryEntity("u2", "无来源文章", "", 2000L))
            dao.insert(ReadingHistoryEntity("u3", "第三篇", "财经", 1000L))
        }
        openHistory()
        idleUntil("three rows") { shown() == listOf("北方多地迎来今冬首场降雪", "无来源文章", "第三篇") }
        assertEquals("共 3 篇", find<TextView>(R.id.countText).text.toString())
        // Each row's text starts with the source name and " · ", and a blank source is shown as
        // 未知来源.
        assertTrue(row(0).itemView.findViewById<TextView>(R.id.text).text.startsWith("要闻 · "))
        assertTrue(row(1).itemView.findViewById<TextView>(R.id.text).text.startsWith("未知来源 · "))

        // Typing into the same text filters by title or by the (fallback) source name.
        val search = find<EditText>(R.id.searchView)
        search.text.append("未知")
        idleUntil("source match") { shown() == listOf("无来源文章") }
        // Replaces the whole query, so only the title filter applies.
        search.text.replace(0, search.text.length, "北方")
        idleUntil("title match") { shown() == listOf("北方多地迎来今冬首场降雪") }
        // "北方zz" matches nothing, which brings up the empty view with its search-specific text.
        search.text.append("zz")
        idleUntil("no match") { shown().isEmpty() && find<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals("没有找到相关文章", find<TextView>(R.id.emptyText).text.toString())
        find<View>(R.id.clearText).performClick()
        idleUntil("all again") { shown().size == 3 && find<View>(R.id.empty).visibility == View.GONE }
        assertEquals(View.GONE, find<View>(R.id.clearText).visibility)

        // The row menu removes by text_id, and so does a swipe.
        val adapter = adapter()
        // onMenuItemClick returns true for the remove action; position 1 is 无来源文章 (u2).
        assertTrue(adapter.onMenuItemClick(RoboMenuItem(R.id.action_remove), adapter.dataSet[1], 1))
        idleUntil("menu removal") { shown() == listOf("北方多地迎来今冬首场降雪", "第三篇") }
        // Swiping row 0 removes the recorded article, which leaves u3 as the only row in the
        // database.
        ItemSwipeCallback(screen()).onSwiped(row(0), ItemTouchHelper.START)
        idleUntil("swipe removal") { shown() == listOf("第三篇") }
        assertEquals(listOf("u3"), onDb { dao.query(androidx.sqlite.db.SimpleSQLiteQuery("SELECT * FROM ReadingHistoryEntity")) }.map { it.text_id })

        // Clear asks first, then empties the table; with nothing left it asks nothing.
        assertTrue(screen().onOptionsItemSelected(RoboMenuItem(R.id.action_clear)))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming empties the table, and the empty text switches to the message for no history.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("emptied") { shown().isEmpty() && find<TextView>(R.id.emptyText).text.toString() == "暂无阅读记录" }
        val icon = find<LinearLayout>(R.id.empty).getChildAt(0) as AccentIcon
        // The empty-state icon is tinted with this fixed color.
        assertEquals(0xFFD84315.toInt(), icon.imageTintList!!.defaultColor)
        screen().onOptionsItemSelected(RoboMenuItem(R.id.action_clear))
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the earlier one, so clearing an empty history opens no new
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun newestThreeHundredFirstAndRereadKeepsOneEntry() {
        start()
        onDb {
            // 305 rows with times 0 to 304000 ms. Re-inserting u0 at 999000 gives it the newest
            // time while it stays one row, as the count shows.
            for (i in 0 until 305) dao.insert(ReadingHistoryEntity("u$i", "t$i", "s", i * 1000L))
            dao.insert(ReadingHistoryEntity("u0", "t0", "s", 999_000L)) // read again: newest, still one entry
        }
        openHistory()
        idleUntil("300 rows") { shown().size == 300 }
        // Newest first and capped at 300: t0, then t304 down to t6 (299 rows), which drops t1 to
        // t5.
        assertEquals(listOf("t0") + (304 downTo 6).map { "t$it" }, shown())
        assertEquals("共 300 篇", find<TextView>(R.id.countText).text.toString())
    }
}
