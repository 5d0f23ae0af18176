/*
 * Three callbacks a list owner implements to set which drags and swipes are allowed and to act on
 * a move or a swipe.
 */
package code.name.tingzaobaocom.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Owner of a list that ItemSwipeCallback hands its drag and swipe decisions to.
 */
public interface ItemSwipeDelegate {
    int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

    boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
}
