/*
 * Holds typed references to the views of fragment_main_recycler, found once so callers need not
 * repeat lookups.
 */
package code.name.tingzaobaocom.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.views.insets.InsetsRecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

/**
 * View binding of fragment_main_recycler.
 */
class FragmentMainRecyclerBinding(
    val root: View,
    val toolbar: MaterialToolbar,
    val tabs: TabLayout,
    val recyclerView: InsetsRecyclerView,
    val progress: ProgressBar,
    val empty: LinearLayout,
    val emptyMessage: TextView,
    val btnRetry: Button
) {
    companion object {
        /**
         * Looks up each view by id; the empty container uses the platform id android.R.id.empty,
         * not an app id, so the layout must use that id for it.
         */
        fun bind(view: View) = FragmentMainRecyclerBinding(
            view,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.tabs),
            view.findViewById(R.id.recyclerView),
            view.findViewById(R.id.progress),
            view.findViewById(android.R.id.empty),
            view.findViewById(R.id.empty_message),
            view.findViewById(R.id.btn_retry)
        )
    }
}
