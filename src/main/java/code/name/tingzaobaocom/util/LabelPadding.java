/*
 * Sets 8 dp of horizontal and 2 dp of vertical padding, truncated to whole pixels and replacing
 * any padding already set; at density 2.75 that is 22 and 5 px.
 */
package code.name.tingzaobaocom.util;

import android.widget.TextView;

import androidx.core.util.Consumer;

/**
 * Base style of a coloured label: padding so the text clears the edges of its background.
 */
public final class LabelPadding implements Consumer<TextView> {
    public static final Consumer<TextView> INSTANCE = new LabelPadding();

    @Override
    public void accept(TextView textView) {
        float density = textView.getResources().getDisplayMetrics().density;
        int horizontal = (int) (8 * density);
        int vertical = (int) (2 * density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
    }
}
