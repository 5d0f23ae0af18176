/*
 * Shows a text card for one song and offers it to a story app through a share chooser. onCreate
 * reads the Song passed under "extra_song", writes its title and artist into the card, and the
 * share button sends the card text and the song's data in an ADD_TO_STORY intent.
 */
package code.name.tingzaobaocom.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.util.theme.themeOf
import com.google.android.material.appbar.MaterialToolbar

/**
 * Shows the card of the song of "extra_song" and hands it on to the story app.
 */
class ShareInstagramStory : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(themeOf(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_instagram_story)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // The cast throws if the activity is started without a Song under "extra_song".
        val song = intent.getSerializableExtra("extra_song") as Song
        val card = findViewById<TextView>(R.id.storyCard)
        card.text = getString(R.string.story_card, song.title, song.artistName)
        findViewById<TextView>(R.id.shareButton).setOnClickListener {
            // The song's data is sent twice: appended to the text and as "content_url".
            val story = Intent("com.instagram.share.ADD_TO_STORY")
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "${card.text}\n${song.data}")
                .putExtra("content_url", song.data)
            // The chooser copes with no story app installed.
            startActivity(Intent.createChooser(story, getString(R.string.share_to_story)))
        }
    }
}
