package L5;

import android.widget.TextView;

import androidx.core.util.Consumer;

/**
 * Base style of a coloured label: padding so the text clears the edges of its background.
 */
public final class i_2 implements Consumer<TextView> {
    public static final Consumer<TextView> a = new i_2();

    @Override
    public void accept(TextView textView) {
        float density = textView.getResources().getDisplayMetrics().density;
        int horizontal = (int) (8 * density);
        int vertical = (int) (2 * density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
    }
}
