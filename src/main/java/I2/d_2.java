package I2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Fills its bounds with one colour, with slightly rounded corners.
 */
public final class d_2 extends GradientDrawable {
    public d_2(Context context, int color) {
        setColor(color);
        setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
    }
}
