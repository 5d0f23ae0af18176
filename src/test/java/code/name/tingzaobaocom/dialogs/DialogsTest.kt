/*
 * Robolectric tests for the dialogs opened at start and from a row menu: the version check and
 * update prompt, adding to a new or existing playlist, and the three share choices, including the
 * story screen. Row menus are driven through a bare ArticleAdapter over two sample articles. The
 * resulting AlertDialog is read from the fragment manager, and database results are polled rather
 * than read once.
 */
package code.name.tingzaobaocom.dialogs

import adapter.ArticleAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.activities.ShareInstagramStory
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.util.VersionCheckUtil
import code.name.tingzaobaocom.util.VersionData
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update, add-to-playlist and share dialogs, opened from the start and from a row's menu. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    private val app get() = App.instance!!
    private val songs = (1..2).map { OnlineArticle(id = it.toLong(), title = "早报$it", url = "http://n/$it.html", artistName = "要闻") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times, idling the looper and sleeping 10 ms between checks, so a condition
     * gets about five seconds plus idle time.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) { idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads a playlist's song titles on Dispatchers.IO, in the order the DAO returns them.
     */
    private fun songsOf(name: String) =
        runBlocking(Dispatchers.IO) { RetroDatabase.getInstance(app).playlistDao().songsOf(name).map { it.title } }

    // Picks a row's menu item and returns the dialog it opens.
    private fun menu(activity: MainActivity, itemId: Int, song: OnlineArticle): AlertDialog {
        // Inflating the row menu into an unshown PopupMenu gives a real MenuItem for the id
        // without opening a popup.
        val item = PopupMenu(activity, activity.window.decorView).apply { inflate(R.menu.menu_item_song) }.menu.findItem(itemId)
        // The adapter must report the item as handled, and after the looper runs, its dialog is
        // found under the tag SONG_MENU.
        assertTrue(ArticleAdapter(activity, songs).onMenuItemClick(item, song, 0))
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("SONG_MENU") as DialogFragment).dialog as AlertDialog
    }

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /**
     * Clicks row i through its view, then idles so the dialogs or intents that follow can appear.
     */
    private fun AlertDialog.pick(i: Int) { listView.performItemClick(listView.adapter.getView(i, null, listView), i, i.toLong()); idle() }

    /**
     * Version code 2 must count as newer than the running app; codes 1 and 0 must not.
     */
    @Test fun versionComparison() {
        assertTrue(VersionCheckUtil.isNewer(app, VersionData(2, "2.0", "", "")))
        assertFalse(VersionCheckUtil.isNewer(app, VersionData(1, "1.0", "", "")))
        assertFalse(VersionCheckUtil.isNewer(app, VersionData(0, "0.9", "", "")))
    }

    /**
     * Serves a version reply with code 2 from a local HttpServer and points service_domain at that
     * server. The startup dialog must show the reply's message, and its positive button must open
     * the download url.
     */
    @Test fun newerVersionAtStartOffersTheDownload() {
        // A service domain offering version 2 (the stand-in offers 1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/version.php") { ex ->
                val body = """{"versionCode":2,"versionName":"2.0","message":"新功能","downloadUrl":"http://dl/app.apk"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The domain job is joined before service_domain is written, and the activity is built
        // only after the commit, so its startup check sees the local server.
        runBlocking { app.domainJob.join() }
        DomainManager.prefs.edit().putString("service_domain", "http://127.0.0.1:${server.address.port}").commit()
        val activity = start()
        // The update dialog follows a network call, so the test polls until the latest dialog is a
        // showing AlertDialog.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("新功能", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button must start ACTION_VIEW with the reply's downloadUrl as its data.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://dl/app.apk", view.action to view.dataString)
        server.stop(0)
    }

    /**
     * Creates 晨读 through the new-playlist entry, adds 早报2 through the existing entry, then
     * confirms a blank name, which must raise a toast.
     */
    @Test fun playlistsNewExistingAndEmptyName() {
        val activity = start()
        val add = menu(activity, R.id.action_add_to_playlist, songs[0])
        assertEquals(activity.getString(R.string.new_playlist), add.items()[0])
        add.pick(0)
        // Picking the new-playlist entry opens a second dialog, tagged Dialog, that holds the name
        // field.
        val create = (activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment).dialog as AlertDialog
        create.findViewById<EditText>(R.id.playlistName)!!.setText("晨读")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { songsOf("晨读") == listOf("早报1") }

        val existing = menu(activity, R.id.action_add_to_playlist, songs[1])
        // Existing playlists follow the new-playlist entry, so 晨读 is found by name rather than by
        // a fixed index.
        existing.pick(existing.items().indexOf("晨读"))
        waitFor { songsOf("晨读") == listOf("早报1", "早报2") }

        menu(activity, R.id.action_add_to_playlist, songs[1]).pick(0)
        val empty = (activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment).dialog as AlertDialog
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.playlist_name_empty), ShadowToast.getTextOfLatestToast())
        // Exactly one 晨读 must exist, showing the second add reused the playlist instead of
        // creating another.
        assertEquals(1, runBlocking(Dispatchers.IO) { RetroDatabase.getInstance(app).playlistDao().playlists().count { it.playlistName == "晨读" } })
    }

    /**
     * Share item 0 sends text containing the url, item 1 sends "title - artistName", and item 2
     * opens ShareInstagramStory. A dialog built with no article starts nothing.
     */
    @Test fun shareSongAsTextAndStory() {
        val activity = start()
        val shadow = shadowOf(activity)
        menu(activity, R.id.action_share, songs[0]).pick(0)
        // Share intents come wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        assertTrue(shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://n/1.html"))
        menu(activity, R.id.action_share, songs[0]).pick(1)
        assertEquals("早报1 - 要闻", shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        menu(activity, R.id.action_share, songs[0]).pick(2)
        val storyIntent = shadow.nextStartedActivity
        assertEquals(ShareInstagramStory::class.java.name, storyIntent.component!!.className)
        // With an empty Bundle the dialog has no article, so picking its first row must start no
        // activity.
        SongShareDialog().apply { arguments = Bundle() }.show(activity.supportFragmentManager, "S"); idle()
        ((activity.supportFragmentManager.findFragmentByTag("S") as DialogFragment).dialog as AlertDialog).pick(0)
        assertNull(shadow.nextStartedActivity)

        // The captured intent is replayed into a new ShareInstagramStory. Its card must show the
        // title, and its share button must wrap an ADD_TO_STORY intent in a chooser.
        val story = Robolectric.buildActivity(ShareInstagramStory::class.java, storyIntent).setup().get()
        assertTrue(story.findViewById<TextView>(R.id.storyCard).text.contains("早报1"))
        story.findViewById<android.view.View>(R.id.shareButton).performClick()
        val chooser = shadowOf(story).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }
}
