/*
 * Picks black when toolbarColor's luminance is above 0.5, else white. mutate keeps the tint off
 * drawables that other views share, and items without an icon are skipped.
 */
package code.name.tingzaobaocom.util

import android.graphics.Color
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.view.forEach

object ToolbarMenuTint {
    /** Tints the menu's icons and the overflow icon black on a light toolbarColor, white on a dark one. */
    @JvmStatic
    fun tint(toolbar: Toolbar, menu: Menu, toolbarColor: Int) {
        val color = if (ColorUtils.calculateLuminance(toolbarColor) > 0.5) Color.BLACK else Color.WHITE
        menu.forEach { it.icon?.mutate()?.setTint(color) }
        toolbar.overflowIcon?.mutate()?.setTint(color)
    }
}
