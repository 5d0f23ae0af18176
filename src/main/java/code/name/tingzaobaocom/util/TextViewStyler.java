/*
 * Styles a TextView as a label: it applies LabelPadding, then a RoundedColorDrawable background in
 * the given color, then the text color. It can be passed wherever an androidx Consumer of TextView
 * is expected.
 */
package code.name.tingzaobaocom.util;

import android.content.Context;
import android.widget.TextView;

public final class TextViewStyler implements androidx.core.util.Consumer<TextView> {

    public final Context context;
    public final int backgroundColor;
    public final int textColor;

    public TextViewStyler(int backgroundColor, int textColor, Context context) {
        this.context = context;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public final void accept(TextView textView) {
        LabelPadding.INSTANCE.accept(textView);
        textView.setBackground(new RoundedColorDrawable(context, backgroundColor));
        textView.setTextColor(textColor);
    }
}
