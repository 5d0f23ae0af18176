package code.name.tingzaobaocom.util;

import C0.o0_2;
import C0.x_2;

import android.view.View;

import androidx.core.view.L_2;
import androidx.recyclerview.widget.RecyclerView;

import code.name.tingzaobaocom.R;

/**
 * Swipe callback that moves the item and fades it by hand instead of using default drawing.
 */
public final class ItemSwipeCallback extends x_2 {

    public final i1.d_2 delegate;

    public ItemSwipeCallback(i1.d_2 delegate) {
        a = -1;
        this.delegate = delegate;
    }

    public final void e(RecyclerView recyclerView, o0_2 holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // With action state 1, alpha falls linearly with horizontal distance. For example, dX =
        // -540 on a 1080 px list gives alpha 0.5.
        if (actionState == 1) {
            holder.g.setAlpha(1.0f - Math.abs(dX) / recyclerView.getWidth());
        }

        View itemView = holder.g;
        // lift the active item above its siblings and remember its original elevation
        if (isCurrentlyActive && itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
            float originalElevation = L_2.e(itemView);
            float maxElevation = 0.0f;
            for (int i = 0, childCount = recyclerView.getChildCount(); i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != itemView && L_2.e(child) > maxElevation) {
                    maxElevation = L_2.e(child);
                }
            }
            // Sets elevation to one above the highest sibling. For example, siblings at 2 and 4
            // give 5.
            L_2.m(itemView, maxElevation + 1.0f);
            itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }

        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
    }
}
