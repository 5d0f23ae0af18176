/*
 * In mode 1, a selection first stores the tab position on the screen and then shows that ranking.
 * Unselect and reselect do nothing, so tapping the current tab reloads nothing.
 */
package listeners

import code.name.tingzaobaocom.fragments.artists.ArtistsFragment
import com.google.android.material.tabs.TabLayout

/**
 * Tab listener of the rankings screen, chosen by mode: 1 shows the selected ranking.
 */
class TabSelectedListener(private val mode: Int, private val fragment: ArtistsFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (mode == 1) {
            fragment.selectedTab = tab.position
            fragment.showRanking(tab.position)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
