package code.name.tingzaobaocom.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class AccentIcon extends AppCompatImageView {
    public AccentIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, -1);

        r5.f_2.f("context", context);

        // The tint is set once in the constructor, and the same color applies to every view state.
        setImageTintList(ColorStateList.valueOf(android.support.v4.media.a_2.a(context)));
    }
}
