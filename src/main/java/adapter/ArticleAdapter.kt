/*
 * Shows songs as rows and turns row taps into playback and menu taps into dialogs.
 * onBindViewHolder fills each row from dataSet, with getSongText as the override point for the
 * second line. Each ViewHolder wires its own tap and menu listeners and reads the row's position
 * when tapped, then hands the menu choice to onMenuItemClick, which opens an add-to-playlist or
 * share dialog. The hosting activity must be MainActivity, since taps call its playQueue.
 */
package adapter

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.dialogs.AddToPlaylistDialog
import code.name.tingzaobaocom.dialogs.SongShareDialog
import code.name.tingzaobaocom.model.Song

/**
 * Rows of songs: title and text. A tap plays the list from that row; the row's menu
 * (menu_item_song) goes to onMenuItemClick.
 */
open class ArticleAdapter(
    protected val activity: FragmentActivity,
    var dataSet: List<Song>
) : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {

    /**
     * Replaces the whole list and redraws every row; no item-level diff is made.
     */
    fun swapDataSet(dataSet: List<Song>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataSet.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_article, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = dataSet[position].title
        holder.text.text = getSongText(dataSet[position])
    }

    /**
     * Subclasses override this to show other text; by default the second line is the artist name.
     */
    protected open fun getSongText(song: Song): String = song.artistName

    // Returns true when the item was handled.
    open fun onMenuItemClick(item: MenuItem, song: Song, position: Int): Boolean {
        // Unknown menu ids return false straight from the function, so no dialog is built or
        // shown.
        val dialog = when (item.itemId) {
            // A one-element list under "extra_songs", the key and type AddToPlaylistDialog reads
            // back as List<Song>.
            R.id.action_add_to_playlist -> AddToPlaylistDialog().apply { arguments = bundleOf("extra_songs" to listOf(song)) }
            R.id.action_share -> SongShareDialog().apply { arguments = bundleOf("extra_song" to song) }
            else -> return false
        }
        // Shown on the activity's fragment manager, so the dialog is not tied to this adapter's
        // lifetime.
        dialog.show(activity.supportFragmentManager, "SONG_MENU")
        return true
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val text: TextView = itemView.findViewById(R.id.text)

        init {
            // Plays the whole current list starting at this row; the cast fails if the adapter is
            // hosted by another activity.
            itemView.setOnClickListener {
                (activity as MainActivity).playQueue(dataSet, bindingAdapterPosition)
            }
            itemView.findViewById<View>(R.id.menu).setOnClickListener { view ->
                val position = bindingAdapterPosition
                val popup = PopupMenu(activity, view)
                popup.inflate(R.menu.menu_item_song)
                popup.setOnMenuItemClickListener { onMenuItemClick(it, dataSet[position], position) }
                popup.show()
            }
        }
    }
}
