/*
 * Drives drag and swipe on RecyclerView rows, passing movement flags, moves and swipes to an
 * ItemSwipeDelegate. It draws the row itself: a swiped row fades, and the active row is raised
 * above its siblings. onChildDraw does not call super, so it sets the translation itself, and
 * clearView puts the alpha back.
 */
package code.name.tingzaobaocom.util;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import code.name.tingzaobaocom.R;

public final class ItemSwipeCallback extends ItemTouchHelper.Callback {

    public final ItemSwipeDelegate delegate;

    public ItemSwipeCallback(ItemSwipeDelegate delegate) {
        this.delegate = delegate;
    }

    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Action state 1 is swipe, and alpha falls linearly with distance: a dX of half the width
        // gives 0.5, and the full width gives 0.
        if (actionState == 1) {
            holder.itemView.setAlpha(1.0f - Math.abs(dX) / recyclerView.getWidth());
        }

        View itemView = holder.itemView;
        // lift the active item above its siblings and remember its original elevation
        if (isCurrentlyActive && itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
            // The tag check limits this lift to once per gesture, and the stored value is the
            // elevation to restore later.
            float originalElevation = ViewCompat.getElevation(itemView);
            float maxElevation = 0.0f;
            // The row goes one above the highest other child, so siblings at 2 and 4 put it at 5.
            for (int i = 0, childCount = recyclerView.getChildCount(); i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != itemView && ViewCompat.getElevation(child) > maxElevation) {
                    maxElevation = ViewCompat.getElevation(child);
                }
            }
            ViewCompat.setElevation(itemView, maxElevation + 1.0f);
            itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }

        // Without this the row would not follow the finger, because the default drawing is never
        // invoked.
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
    }

    // Undoes the fade, which the default clearView leaves on the recycled row.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        holder.itemView.setAlpha(1.0f);
    }

    /**
     * The three overrides below hold no logic and hand each decision to the delegate.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        return delegate.getMovementFlags(recyclerView, holder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
        return delegate.onMove(recyclerView, holder, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        delegate.onSwiped(holder, direction);
    }
}
