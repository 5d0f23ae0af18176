/*
 * Sets the rankings screen's tab bar visibility when run, so it can be posted to a view or
 * handler.
 */
package callbacks

import android.view.View
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.artists.ArtistsFragment

/**
 * Shows or hides the rankings screen's tab bar.
 */
class ShowTabsRunnable(private val fragment: ArtistsFragment, private val showTabs: Boolean) : Runnable {
    override fun run() {
        // Does nothing once the fragment has no view or the view has no tabs.
        fragment.view?.findViewById<View>(R.id.tabs)?.visibility = if (showTabs) View.VISIBLE else View.GONE
    }
}
