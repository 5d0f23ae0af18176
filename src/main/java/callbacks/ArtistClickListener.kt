/*
 * Handles clicks on the rankings screen; only mode 0 does anything.
 */
package callbacks

import android.view.View
import code.name.tingzaobaocom.fragments.artists.ArtistsFragment

/**
 * Clicks on the rankings screen, chosen by mode: 0 is the retry button, which loads the selected
 * ranking again (and the rankings first while there are none, e.g. before the domain config came).
 */
class ArtistClickListener(private val fragment: ArtistsFragment, private val mode: Int, private val view: View) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any other mode ignores the click.
        if (mode != 0) return
        // Rankings are fetched and the tabs rebuilt only while the list is empty; otherwise just
        // the selected ranking reloads.
        if (fragment.rankings.isEmpty()) {
            fragment.rankings = fragment.rankingRepository.getRankings()
            fragment.setupTabs(view)
        }
        fragment.showRanking(fragment.selectedTab)
    }
}
