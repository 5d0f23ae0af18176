package i1;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Owner of a list that util.ItemSwipeCallback hands its drag and swipe decisions to.
 */
public interface d_2 {
    int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

    boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
}
