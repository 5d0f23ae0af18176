/*
 * Runnable meant to be posted to a view's queue. run() acts only for mode 1, and any other mode is
 * a no-op.
 */
package runnables

import code.name.tingzaobaocom.fragments.artists.ArtistsFragment

/**
 * Work posted to the rankings screen's view, chosen by mode: 1 shows the empty state.
 */
class PostRunnable(private val mode: Int, private val fragment: ArtistsFragment) : Runnable {
    override fun run() {
        if (mode == 1) fragment.showEmptyState()
    }
}
