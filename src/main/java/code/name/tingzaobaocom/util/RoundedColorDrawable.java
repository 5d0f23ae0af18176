/*
 * The corner radius is 4 dp in pixels, so at density 3 it is 12 px.
 */
package code.name.tingzaobaocom.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Fills its bounds with one colour, with slightly rounded corners.
 */
public final class RoundedColorDrawable extends GradientDrawable {
    public RoundedColorDrawable(Context context, int color) {
        setColor(color);
        setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
    }
}
