/*
 * Plays an article from the news list and follows the now-playing sheet, then checks
 * TTSApiService's fetch and cache rules against a local HttpServer. The first test taps the first
 * news row and builds MusicService from the intent the activity started. It waits for playback,
 * checks the history row, then expands the sheet and compares the next article's text dialog with
 * stubs/articles.tsv. The second test counts server hits to show which answers are cached. @Before
 * makes every media file report one second of audio, which is what lets playback pass the first
 * article within the test's waits.
 */
package code.name.tingzaobaocom.listening

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.viewpager.widget.ViewPager
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.StubServer
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.adapter.album.AlbumCoverPagerAdapter.AlbumCoverFragment
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.network.TTSApiService
import code.name.tingzaobaocom.service.MusicService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Playing an article from the news list, the now-playing sheet, and the speech cache rules. */
@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    companion object {
        // Set before each test's App starts; another test class may have pointed it elsewhere.
        @BeforeClass @JvmStatic fun server() { StubServer.baseUrl }
    }

    @Before
    fun start() {
        // Waiting here keeps the app's own domain load from running during the test.
        runBlocking { App.instance!!.domainJob.join() }
        // Robolectric's player takes any file as 1 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Polls for up to 20 s, running pending main-looper tasks between checks; on timeout check()
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun tapArticlePlaysItAndCoverShowsContent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Layout is redone inside the wait because the news rows arrive asynchronously.
        waitFor {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 4000)
            recycler.childCount > 0
        }
        // The first row's title is used later to find the matching cover and service song.
        val title = recycler.getChildAt(0).findViewById<TextView>(R.id.title).text.toString()
        recycler.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The sheet shows the article's cover.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheetBehavior.state)
        // The cover pager holds several fragments, so the matching one is chosen by its song's
        // title.
        val cover = activity.supportFragmentManager.fragments.filterIsInstance<AlbumCoverFragment>()
            .first { it.song.title == title }
        assertEquals(title, cover.requireView().findViewById<TextView>(R.id.cover_title).text.toString())

        // The test stands in for the system starting the service.
        val service = Robolectric.buildService(MusicService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals(title, service.currentSong!!.title)
        waitFor { service.player?.isPlaying == true }
        // Runs the Room query on Dispatchers.IO, off the main thread.
        val history = runBlocking(Dispatchers.IO) {
            RetroDatabase.getInstance(activity).readingHistoryDao().query(SimpleSQLiteQuery("SELECT * FROM ReadingHistoryEntity"))
        }
        // A read from the news list records its category as the source.
        assertEquals(listOf("中国"), history.filter { it.articleTitle == title }.map { it.source_name })

        // A tap while collapsed does nothing; expanded it shows the article's text from the site.
        val image = cover.requireView().findViewById<ImageView>(R.id.player_image)
        image.performClick()
        // The real sleep and the idle give any delayed dialog a chance to appear before asserting
        // that none did.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // Expanded past the first article's end: the sheet follows the queue to the next one.
        activity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Two seconds of looper time outlasts the one-second track, so the service moves to
        // position 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { service.position == 1 }
        assertEquals(1, activity.findViewById<ViewPager>(R.id.albumCoverPager).currentItem)
        val next = service.currentSong!!.title
        activity.supportFragmentManager.fragments.filterIsInstance<AlbumCoverFragment>().first { it.song.title == next }
            .requireView().findViewById<ImageView>(R.id.player_image).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        // Each line of stubs/articles.tsv is tab-separated, with the title in column 2 and the
        // expected paragraph in column 5.
        val paragraph = File("stubs/articles.tsv").readLines().map { it.split("\t") }.first { it.getOrNull(2) == next }[5]
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains(paragraph))
        // The service was built by hand, so the test also ends it by hand.
        service.onDestroy()
    }

    @Test
    fun audioStreamBlankCacheAndFailure() {
        // Counts every request, so the asserts can tell a cache hit from a fetch.
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tts") { ex ->
            hits.incrementAndGet()
            val body = "RIFF-audio".toByteArray()
            // requestURI.query is decoded, so the Chinese text is compared as plain characters.
            ex.sendResponseHeaders(if (ex.requestURI.query == "text=失败") 500 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        DomainManager.prefs.edit().putString("tts_url", "http://127.0.0.1:${server.address.port}/tts").commit()
        // The created service is passed in as the Context the TTS client needs.
        val tts = TTSApiService(Robolectric.buildService(MusicService::class.java).create().get())
        runBlocking {
            // Blank text returns null without a request, since the hit count is still 1 after the
            // next fetch.
            assertNull(tts.getAudioStream("  "))
            val file = tts.getAudioStream("早上 好") as File
            assertEquals("RIFF-audio", file.readText())
            // The same text returns the same file from cache, with no second request.
            assertEquals(file, tts.getAudioStream("早上 好"))
            assertEquals(1, hits.get())
            // A failed answer is null and is not cached.
            assertNull(tts.getAudioStream("失败"))
            assertNull(tts.getAudioStream("失败"))
            // Each failed call reaches the server, so two failures plus the first fetch make 3
            // hits.
            assertEquals(3, hits.get())
            // No speech service configured, or one that cannot be reached.
            DomainManager.prefs.edit().remove("tts_url").commit()
            assertNull(tts.getAudioStream("晚上好"))
            server.stop(0)
            DomainManager.prefs.edit().putString("tts_url", "http://127.0.0.1:${server.address.port}/tts").commit()
            // With the server stopped, the request cannot connect and the call returns null rather
            // than throwing.
            assertNull(tts.getAudioStream("晚上好"))
        }
    }
}
