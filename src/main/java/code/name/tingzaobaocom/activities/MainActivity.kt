/*
 * Hosts the app's screens: the navigation graph, the bottom tabs and a now-playing sheet. onCreate
 * applies the theme, inflates the layout, hides the sheet and ties tab picks to navigation so
 * every tab sits directly above the news start screen. playQueue is what the list adapters call on
 * a tap: it starts MusicService with the queue and position, puts a cover page per song in the
 * pager and collapses the sheet into view. The pager then follows MusicService.playingPosition
 * while the activity lives.
 */
package code.name.tingzaobaocom.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.viewpager.widget.ViewPager
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.adapter.album.AlbumCoverPagerAdapter
import code.name.tingzaobaocom.model.Song
import code.name.tingzaobaocom.util.VersionCheckUtil
import code.name.tingzaobaocom.util.theme.themeOf
import code.name.tingzaobaocom.service.MusicService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The launcher: hosts the navigation graph, the bottom navigation between news, rankings and
 * reading history, and the now-playing sheet.
 */
class MainActivity : AppCompatActivity() {

    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
        private set

    /**
     * Looked up on every access, so it is only valid after setContentView has created the host
     * fragment.
     */
    val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so views inflated afterwards use it.
        setTheme(themeOf(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        VersionCheckUtil.checkForUpdate(this)
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.nowPlayingSheet))
        // The sheet stays hidden until playQueue is first called.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // The observer is tied to this activity's lifecycle and stops with it; the pager must
        // already have an adapter for the page to change.
        MusicService.playingPosition.observe(this) { findViewById<ViewPager>(R.id.albumCoverPager).currentItem = it }
        // Each tab replaces the screen above the news start destination.
        val tabOptions = NavOptions.Builder().setPopUpTo(R.id.albums, false).setLaunchSingleTop(true).build()
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { item ->
            navController.navigate(item.itemId, null, tabOptions)
            // Returning true marks the picked item as selected.
            true
        }
    }

    // Each screen titles its own toolbar: the activity's title is not written over it at start.
    override fun onTitleChanged(title: CharSequence?, color: Int) {}

    /**
     * Falls back to the default handling when the nav graph has nothing to go up to.
     */
    override fun onSupportNavigateUp(): Boolean = navController.navigateUp() || super.onSupportNavigateUp()

    /** Plays songs from position and shows them in the now-playing sheet. */
    fun playQueue(songs: List<Song>, position: Int) {
        // The list is copied into an ArrayList, which is Serializable, so the queue can travel in
        // the intent.
        startService(Intent(this, MusicService::class.java)
            .putExtra(MusicService.EXTRA_QUEUE, ArrayList(songs))
            .putExtra(MusicService.EXTRA_POSITION, position))
        val pager = findViewById<ViewPager>(R.id.albumCoverPager)
        // A new adapter per queue, so the pages always match the songs just sent to the service.
        pager.adapter = AlbumCoverPagerAdapter(supportFragmentManager, songs)
        pager.currentItem = position
        // The sheet is made visible before its state changes so the collapsed sheet shows at once.
        findViewById<View>(R.id.nowPlayingSheet).visibility = View.VISIBLE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }
}
