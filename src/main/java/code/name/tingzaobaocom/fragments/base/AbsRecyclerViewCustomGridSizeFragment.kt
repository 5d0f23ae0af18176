/*
 * Base of the grid list screens. onViewCreated binds the shared layout and sets the toolbar title
 * and empty message from the subclass. It then calls onPreparePage, creates the adapter, builds
 * the layout manager, attaches the adapter and finally calls onReadyToDisplay, so subclasses can
 * rely on that order. The grid size is the subclass's stored value for the current orientation,
 * and setGridSize stores a new one and rebuilds the layout manager. The binding lives only between
 * onViewCreated and onDestroyView.
 */
package code.name.tingzaobaocom.fragments.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.databinding.FragmentMainRecyclerBinding
import code.name.tingzaobaocom.util.ArticleCache
import code.name.tingzaobaocom.views.insets.InsetsRecyclerView

/**
 * A list screen with a toolbar, tabs, progress and an empty state, whose grid size (per
 * orientation) and item style come from the subclass and the preferences.
 */
abstract class AbsRecyclerViewCustomGridSizeFragment<A : RecyclerView.Adapter<*>, LM : RecyclerView.LayoutManager> :
    AbsMainActivityFragment(R.layout.fragment_main_recycler) {

    var binding: FragmentMainRecyclerBinding? = null
    var adapter: A? = null

    /**
     * Throws once onDestroyView has cleared binding.
     */
    val recyclerView: InsetsRecyclerView
        get() = binding!!.recyclerView

    /**
     * Read anew on each access, so after a rotation the next layout manager built takes the other
     * orientation's stored size.
     */
    val gridSize: Int
        get() = if (isLandscape()) getGridSizeLandscape() else getGridSizePortrait()

    @get:LayoutRes
    val gridStyleLayoutRes: Int
        get() = ArticleCache.currentGridStyle().layoutResId

    abstract fun createLayoutManager(): LM
    abstract fun createAdapter(): A
    @StringRes abstract fun getEmptyMessageRes(): Int
    abstract fun getGridSizePortrait(): Int
    abstract fun getGridSizeLandscape(): Int
    @LayoutRes abstract fun getItemLayoutRes(): Int
    @StringRes abstract fun getTitleRes(): Int
    abstract fun isGridSizeEnabled(): Boolean
    abstract fun onPreparePage()
    abstract fun onReadyToDisplay()
    abstract fun saveGridSizeLandscape(size: Int)
    abstract fun saveGridSizePortrait(size: Int)

    fun isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Keeps the size for the current orientation and applies it to a grid.
    fun setGridSize(size: Int) {
        // The size is stored only for the orientation now shown; the other orientation keeps its
        // own.
        if (isLandscape()) saveGridSizeLandscape(size) else saveGridSizePortrait(size)
        setupLayoutManager()
        // Rebuilds the options menu so it can reflect the new size.
        requireActivity().invalidateOptionsMenu()
    }

    fun setupLayoutManager() {
        val layoutManager = createLayoutManager()
        // Only a GridLayoutManager takes the span count; any other manager ignores gridSize.
        if (layoutManager is GridLayoutManager) layoutManager.spanCount = gridSize
        recyclerView.layoutManager = layoutManager
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentMainRecyclerBinding.bind(view)
        this.binding = binding
        mainActivity.setSupportActionBar(binding.toolbar)
        binding.toolbar.setTitle(getTitleRes())
        binding.emptyMessage.setText(getEmptyMessageRes())
        onPreparePage()
        adapter = createAdapter()
        setupLayoutManager()
        recyclerView.adapter = adapter
        onReadyToDisplay()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the views aren't held past their lifetime, since the fragment itself may
        // outlive them.
        binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_settings) {
            // Settings opens with the same fade as the other screens.
            findNavController().navigate(R.id.settings, null, navOptions)
            true
        } else super.onOptionsItemSelected(item)
}
