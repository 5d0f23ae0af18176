/*
 * Gives toolbar screens a shared base and a way to read a toolbar's colour, falling back to the
 * theme colour when the background holds none.
 */
package activities

import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.R
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable

/**
 * Adds nothing to AppCompatActivity itself; only the companion helper is used from here.
 */
abstract class ToolbarActivity : AppCompatActivity() {
    companion object {
        /** The toolbar's background colour, or the theme's colorPrimarySurface when it has none. */
        @JvmStatic
        fun getToolbarColor(toolbar: Toolbar): Int = when (val background = toolbar.background) {
            is ColorDrawable -> background.color
            // MaterialToolbar turns a colour background into a MaterialShapeDrawable.
            is MaterialShapeDrawable -> background.fillColor?.defaultColor
            else -> null
        } ?: MaterialColors.getColor(toolbar, R.attr.colorPrimarySurface)
    }
}
