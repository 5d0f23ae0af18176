/*
 * Observer that forwards a Boolean loading flag to the rankings screen's setLoading.
 */
package listeners

import androidx.lifecycle.Observer
import code.name.tingzaobaocom.fragments.artists.ArtistsFragment

/**
 * The adapter's callbacks to the rankings screen, chosen by mode: 2 follows the adapter's loading
 * state with the screen's progress.
 */
class AdapterCallback(private val fragment: ArtistsFragment, private val mode: Int) : Observer<Boolean> {
    override fun onChanged(loading: Boolean?) {
        // A null value is passed as false, which stops the progress.
        if (mode == 2) fragment.setLoading(loading == true)
    }
}
