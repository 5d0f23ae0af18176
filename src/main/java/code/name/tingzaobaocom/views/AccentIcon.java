/*
 * Image view that tints its drawable with the theme's colorAccent when it is created, or black if
 * the attribute does not resolve.
 */
package code.name.tingzaobaocom.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class AccentIcon extends AppCompatImageView {
    public AccentIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, -1);

        // The tint is read only here, so a later theme change or setImageTintList call is not
        // undone.
        setImageTintList(ColorStateList.valueOf(com.google.android.material.color.MaterialColors.getColor(context, code.name.tingzaobaocom.R.attr.colorAccent, android.graphics.Color.BLACK)));
    }
}
