/*
 * Lists articles and starts playback of the whole list from a tapped row. setItems swaps the list
 * and redraws; onBindViewHolder puts each article's title and content into the row. The row layout
 * is given by the caller, but must contain title, text and image views.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.activities.MainActivity
import code.name.tingzaobaocom.model.OnlineArticle

/** One row per article: title and date. A tap plays the list from that article. */
class NewsAdapter(
    private val activity: FragmentActivity,
    private var dataSet: List<OnlineArticle>,
    @LayoutRes private val itemLayout: Int
) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    /**
     * Replaces the whole list and redraws all rows.
     */
    fun setItems(list: List<OnlineArticle>) {
        dataSet = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(itemLayout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = dataSet[position].title
        // The second line is the article's content field.
        holder.text.text = dataSet[position].content
    }

    override fun getItemCount() = dataSet.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)

        init {
            // Articles have no art in this list.
            view.findViewById<View>(R.id.image).visibility = View.GONE
            // The host must be MainActivity; the queue is the whole current list, started at this
            // row.
            view.setOnClickListener { (activity as MainActivity).playQueue(dataSet, bindingAdapterPosition) }
        }
    }
}
