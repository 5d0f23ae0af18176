/*
 * Base of the main activity's screens: mainActivity gives the host as MainActivity, navOptions
 * holds the fade animations that navigations pass, and onCreate turns on the options menu.
 */
package code.name.tingzaobaocom.fragments.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import code.name.tingzaobaocom.activities.MainActivity

/**
 * A screen of MainActivity: it has an options menu and navigates with a fade.
 */
abstract class AbsMainActivityFragment(@LayoutRes layout: Int) : Fragment(layout) {

    /**
     * Throws when the fragment is detached or hosted by any other activity.
     */
    val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    val navOptions: NavOptions = NavOptions.Builder()
        .setEnterAnim(android.R.anim.fade_in)
        .setExitAnim(android.R.anim.fade_out)
        .setPopEnterAnim(android.R.anim.fade_in)
        .setPopExitAnim(android.R.anim.fade_out)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }
}
