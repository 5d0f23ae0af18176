/*
 * Plays a queue of songs as speech. onStartCommand takes the queue and start position from the
 * intent and calls playCurrent. playCurrent publishes the position, records the song in the
 * reading history, turns its text into an audio file on the IO dispatcher and plays that file. The
 * player's completion starts the next song. Each playCurrent cancels the previous job and releases
 * the previous player first, so only one song plays at a time.
 */
package code.name.tingzaobaocom.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.model.OnlineArticle
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.network.OnlineNewsService
import code.name.tingzaobaocom.network.TTSApiService
import dao.ReadingHistoryEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the queue aloud: the current song's text becomes speech (TTSApiService) played by a
 * MediaPlayer, and the next song starts when it ends.
 */
class MusicService : Service() {
    /**
     * Main dispatcher, so player setup and playingPosition updates run on the main thread;
     * SupervisorJob keeps one failed song from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val tts by lazy { TTSApiService(this) }
    var player: MediaPlayer? = null
        private set
    private var job: Job? = null
    var queue: List<Song> = emptyList()
        private set
    var position = 0
        private set
    val currentSong: Song? get() = queue.getOrNull(position)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val songs = intent?.getSerializableExtra(EXTRA_QUEUE) as? ArrayList<Song>
        // An intent without a queue leaves the current playback as it is.
        if (songs != null) {
            queue = songs
            position = intent.getIntExtra(EXTRA_POSITION, 0)
            playCurrent()
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    // Records the current song in the reading history, then fetches its speech and plays it.
    private fun playCurrent() {
        // A position outside the queue gives null, and nothing plays.
        val song = currentSong ?: return
        playingPosition.value = position
        // A news-list article's source is its category (albumName); one replayed from the reading
        // history (albumId -1) keeps its source.
        val source = if (song.albumId == -1L) song.artistName else song.albumName ?: song.artistName
        // Cancelled before the release so that an older fetch still running can't go on to start
        // its own player.
        job?.cancel()
        player?.release()
        player = null
        job = scope.launch {
            // Anything other than a File from getAudioStream ends this song without playing, and
            // the queue does not advance.
            val audio = withContext(Dispatchers.IO) {
                RetroDatabase.getInstance(this@MusicService).readingHistoryDao()
                    .insert(ReadingHistoryEntity(song.data, song.title, source, System.currentTimeMillis()))
                // tts is built first: it loads AppConfig, which OnlineNewsService reads.
                val speech = tts
                speech.getAudioStream(textOf(song))
            } as? File ?: return@launch
            player = MediaPlayer().apply {
                setDataSource(audio.path)
                // Advances only while a next song exists: with 3 songs at position 2, 3 < 3 fails
                // and playback stops with position left at 2.
                setOnCompletionListener { if (position + 1 < queue.size) { position++; playCurrent() } }
                // prepare loads the file synchronously, so start can follow it directly.
                prepare()
                start()
            }
        }
    }

    // An article is read as its title and its text from the site; anything else by its title.
    private suspend fun textOf(song: Song): String {
        if (song !is OnlineArticle) return song.title
        // A missing or non-JSON result, or one without content, reads as empty.
        val content = (OnlineNewsService().fetchArticleDetails(song.url) as? JSONObject)?.optString("content").orEmpty()
        return if (content.isBlank()) song.title else "${song.title}\n$content"
    }

    override fun onDestroy() {
        // Cancels any fetch still running before the player is released.
        scope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_QUEUE = "extra_queue"
        const val EXTRA_POSITION = "extra_position"

        /** The queue position now playing, which the now-playing sheet follows. */
        val playingPosition = MutableLiveData<Int>()
    }
}
