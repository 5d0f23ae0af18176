/*
 * Lists the row layouts a list can use, each paired with the number stored in preferences.
 */
package code.name.tingzaobaocom.fragments

import code.name.tingzaobaocom.R

/**
 * The item layouts a list can use; id is what the preferences keep.
 */
enum class GridStyle(val id: Int, val layoutResId: Int) {
    /**
     * Ids run 0 to 5 in declaration order.
     */
    LIST(0, R.layout.item_list),
    LIST_BANNER(1, R.layout.item_list_banner),
    GRID(2, R.layout.item_grid),
    GRID_COLOR(3, R.layout.item_grid_color),
    GRID_CARD(4, R.layout.item_grid_card),
    GRID_NO_TEXT(5, R.layout.item_grid_without_text)
}
